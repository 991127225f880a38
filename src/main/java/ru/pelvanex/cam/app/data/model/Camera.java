/*
 * Mutable record of one camera. Gson writes the private fields directly, and the setters let code
 * such as DatabaseHelperTest build cameras by hand. Every accessor only passes its value through.
 * A camera whose JSON lacked a field therefore keeps Java's default: null for the strings, and
 * zero for id, archive_duration and both coordinates.
 */
package ru.pelvanex.cam.app.data.model;

import com.google.gson.annotations.Expose;

/**
 * One camera as the API sends it and DatabaseHelper stores it. The fields keep their JSON
 * spelling because Gson maps fields by their names.
 */
public class Camera {
    /**
     * DatabaseHelperTest relies on id as the key: storing a camera with an id that is already
     * stored updates that row instead of adding a second one.
     */
    @Expose private int id;
    @Expose private String title;
    @Expose private String subtitle;
    @Expose private int archive_duration;
    /**
     * A missing latitude or longitude reads back as 0.0, which is a valid coordinate, so callers
     * cannot tell it from a real zero.
     */
    @Expose private double latitude;
    @Expose private double longitude;
    @Expose private String marker;
    @Expose private String online_app;
    @Expose private String online_ip;
    @Expose private String archive_ip;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * The accessors use camelCase while the fields keep snake_case. Renaming a field changes its
     * JSON key but leaves these method names as they are.
     */
    public int getArchiveDuration() {
        return archive_duration;
    }

    public void setArchiveDuration(int archiveDuration) {
        this.archive_duration = archiveDuration;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getOnlineApp() {
        return online_app;
    }

    public void setOnlineApp(String onlineApp) {
        this.online_app = onlineApp;
    }

    public String getOnlineIp() {
        return online_ip;
    }

    public void setOnlineIp(String onlineIp) {
        this.online_ip = onlineIp;
    }

    public String getArchiveIp() {
        return archive_ip;
    }

    public void setArchiveIp(String archiveIp) {
        this.archive_ip = archiveIp;
    }
}
