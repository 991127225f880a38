/*
 * Gson model of one archive-links reply: the same recording as http, rtsp and m3u8 links, plus a
 * MetaData holding the previous and next UrlGroup link sets. Each field takes the JSON key of the
 * same name, and a key missing from the reply leaves its field null.
 */
package ru.pelvanex.cam.app.data.model.archive;

import com.google.gson.annotations.Expose;

import java.util.Locale;

public class ArchiveUrl {
    @Expose private String http;
    @Expose private String rtsp;
    @Expose private String m3u8;
    /**
     * Null when the reply has no metadata object, so check it before reading previous or next.
     */
    @Expose private MetaData metadata;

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

    public MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    /**
     * True for any non-empty http link. A reply without one leaves http null, which is false.
     */
    public boolean isHttp() {
        return this.http != null && !this.http.equals("");
    }

    @Override
    public String toString() {
        // metadata is left out, so only the three links of this recording are printed.
        return String.format(Locale.getDefault(), "[http: %s, rtsp: %s, m3u8: %s]", http, rtsp, m3u8);
    }
}
