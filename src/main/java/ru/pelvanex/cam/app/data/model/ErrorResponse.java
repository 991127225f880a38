/*
 * Gson fills code and message from the reply's error object, and toString is the only member that
 * reads them.
 */
package ru.pelvanex.cam.app.data.model;

import com.google.gson.annotations.Expose;

import java.util.Locale;

/**
 * The "error" object of an API reply.
 */
public class ErrorResponse {
    @Expose private int code;
    @Expose private String message;

    @Override
    public String toString() {
        // The default locale only affects how %d renders digits; a message that was never filled
        // prints as "null".
        return String.format(Locale.getDefault(), "[code: %d, message: %s]", code, message);
    }
}
