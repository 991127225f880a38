/*
 * Three links to one recording, as http, rtsp and m3u8, that Gson fills from the previous or next
 * object of MetaData; unlike ArchiveUrl it has no isHttp check of its own.
 */
package ru.pelvanex.cam.app.data.model.archive;

import com.google.gson.annotations.Expose;

public class UrlGroup {
    @Expose private String http;
    @Expose private String rtsp;
    @Expose private String m3u8;

    public String getHttp() {
        return http;
    }

    public void setHttp(String http) {
        this.http = http;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }

    public String getM3u8() {
        return m3u8;
    }

    public void setM3u8(String m3u8) {
        this.m3u8 = m3u8;
    }
}
