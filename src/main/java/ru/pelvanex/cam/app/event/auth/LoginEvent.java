/*
 * Empty AuthEvent subtype that marks a login.
 */
package ru.pelvanex.cam.app.event.auth;

public class LoginEvent extends AuthEvent {
}
