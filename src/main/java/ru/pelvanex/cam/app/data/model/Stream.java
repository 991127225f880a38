/*
 * Gson fills rtmp from the reply, and getRtmp returns it unchanged, or null if the reply had no
 * rtmp field.
 */
package ru.pelvanex.cam.app.data.model;

import com.google.gson.annotations.Expose;

/**
 * Reply of the streams call: the camera's live address without its scheme.
 */
public class Stream {
    @Expose private String rtmp;

    public String getRtmp() {
        return rtmp;
    }
}
