/*
 * Empty AuthEvent subtype that marks a logout.
 */
package ru.pelvanex.cam.app.event.auth;

public class LogoutEvent extends AuthEvent {
}
