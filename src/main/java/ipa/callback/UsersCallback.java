/*
 * Delivers getNonFollowers results on the UI thread; an expired session calls loginRequired
 * instead of onResult.
 */
package ipa.callback;

import ipa.object.UsersResponse;

public interface UsersCallback {

    void onResult(UsersResponse response);

    void loginRequired();
}
