/*
 * Empty abstract base so that LoginEvent and LogoutEvent can be handled as one type.
 */
package ru.pelvanex.cam.app.event.auth;

abstract public class AuthEvent {
}
