/*
 * Shared shape of login replies: the user id, the api token and an optional error object. isOk and
 * toString both branch only on whether that error is present.
 */
package ru.pelvanex.cam.app.data.model.login;

import com.google.gson.annotations.Expose;

import java.util.Locale;

import ru.pelvanex.cam.app.data.model.ErrorResponse;

public abstract class LoginResponse {
    @Expose private int id;
    /**
     * Named after the JSON key, since Gson maps each field to the key with the same name.
     */
    @Expose private String api_token;
    @Expose private ErrorResponse error;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApiToken() {
        return api_token;
    }

    public void setApiToken(String apiToken) {
        this.api_token = apiToken;
    }

    public ErrorResponse getError() {
        return error;
    }

    public void setError(ErrorResponse error) {
        this.error = error;
    }

    /**
     * Only the error object is checked, so a reply with no error counts as ok even if api_token is
     * missing.
     */
    public boolean isOk() {
        return getError() == null;
    }

    @Override
    public String toString() {
        // The error part is appended only when present, which also keeps getError().toString()
        // away from null.
        return (getError() == null)?
                String.format(Locale.getDefault(), "[id: %d, api_token: %s]", getId(), getApiToken()):
                String.format(Locale.getDefault(), "[id: %d, api_token: %s, error: %s]", getId(), getApiToken(), getError().toString());
    }
}
