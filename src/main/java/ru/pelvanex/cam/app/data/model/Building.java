/*
 * Read-only holder for a building's id and title, which Gson fills from the API's JSON through the
 * @Expose fields.
 */
package ru.pelvanex.cam.app.data.model;

import com.google.gson.annotations.Expose;

public class Building {
    @Expose private int id;
    @Expose private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
