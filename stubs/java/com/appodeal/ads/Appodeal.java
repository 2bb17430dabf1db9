package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Appodeal ad service, which can't be had here. It shows no ads and makes no
 * requests: it logs what it is asked, under the tag "Appodeal", and treats an ad type as loaded
 * once initialize was given it.
 */
public class Appodeal {
    private static final String TAG = "Appodeal";

    private static int initializedTypes;

    public static void confirm(int adTypes) {
        Log.i(TAG, "confirm " + adTypes);
    }

    /**
     * The activity and app key are ignored, while the real SDK needs the key to start.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
        initializedTypes |= adTypes;
        Log.i(TAG, "initialize " + adTypes);
    }

    public static UserSettings getUserSettings(Context context) {
        return new UserSettings();
    }

    public static boolean isLoaded(int adType) {
        // Every bit in adType must have gone through initialize; nothing is fetched.
        return (initializedTypes & adType) == adType;
    }

    /**
     * Returns true and logs "show N" when the type is loaded; otherwise logs "not loaded N".
     */
    public static boolean show(Activity activity, int adType) {
        boolean loaded = isLoaded(adType);
        Log.i(TAG, (loaded ? "show " : "not loaded ") + adType);
        return loaded;
    }
}
