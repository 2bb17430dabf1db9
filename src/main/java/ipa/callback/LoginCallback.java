/*
 * Receives loginAsync's result on the UI thread; null when the login call threw.
 */
package ipa.callback;

import ipa.object.LoginResponse;

public interface LoginCallback {

    void onResult(LoginResponse response);
}
