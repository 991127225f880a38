/*
 * Gson fills name next to the fields of LoginResponse; AppTestBase reads the id and API token from
 * this reply to store a session.
 */
package ru.pelvanex.cam.app.data.model.login;

import com.google.gson.annotations.Expose;

/**
 * Reply of auth/org_user/login. It adds the user's name to LoginResponse.
 */
public class OrgUserLoginResponse extends LoginResponse {
    @Expose private String name;

    public String getName() {
        return name;
    }
}
