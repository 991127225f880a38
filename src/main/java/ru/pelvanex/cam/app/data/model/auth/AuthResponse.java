/*
 * Base class for auth replies. Subclasses add their own fields, and Gson fills the shared error
 * field. isOk goes through getError, so a subclass that overrides getError also changes what
 * counts as success.
 */
package ru.pelvanex.cam.app.data.model.auth;

import com.google.gson.annotations.Expose;

import ru.pelvanex.cam.app.data.model.ErrorResponse;

/**
 * Shared reply of the auth calls that hand out no token. Success means that no error object was
 * parsed.
 */
public abstract class AuthResponse {
    @Expose private ErrorResponse error;

    public ErrorResponse getError() {
        return error;
    }

    public boolean isOk() {
        return getError() == null;
    }
}
