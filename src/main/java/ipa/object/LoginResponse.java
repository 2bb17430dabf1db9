/*
 * Login answer; LoginActivity treats a non-null logged_in_user as success.
 */
package ipa.object;

public class LoginResponse extends Response {

    private User logged_in_user;

    public User getLogged_in_user() {
        return logged_in_user;
    }
}
