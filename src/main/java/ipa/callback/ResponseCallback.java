/*
 * Receives unfollowAsync's result on the UI thread; null when the request threw.
 */
package ipa.callback;

import ipa.object.Response;

public interface ResponseCallback {

    void onResult(Response response);
}
