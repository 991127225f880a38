/*
 * Concrete reply type for the organization-user send_authcode and check calls; it adds nothing to
 * AuthResponse.
 */
package ru.pelvanex.cam.app.data.model.auth;

public class OrgUserAuthResponse extends AuthResponse {
}
