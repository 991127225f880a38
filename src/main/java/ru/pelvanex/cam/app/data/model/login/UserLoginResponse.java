/*
 * Concrete LoginResponse that Gson can build for the registered-user login reply, because the
 * abstract base cannot be instantiated.
 */
package ru.pelvanex.cam.app.data.model.login;

public class UserLoginResponse extends LoginResponse {
}
