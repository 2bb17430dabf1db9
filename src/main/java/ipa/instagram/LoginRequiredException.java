/*
 * Thrown by InstagramApi.get when a response body contains login_required, so the caller can ask
 * for a new login.
 */
package ipa.instagram;

public class LoginRequiredException extends Exception {
}
