package com.appodeal.ads;

import android.util.Log;

/**
 * Stand-in for Appodeal's targeting settings: it only logs what it is given.
 */
public class UserSettings {
    /**
     * The interests are not stored anywhere.
     */
    public UserSettings setInterests(String interests) {
        Log.i("Appodeal", "interests " + interests);
        return this;
    }
}
