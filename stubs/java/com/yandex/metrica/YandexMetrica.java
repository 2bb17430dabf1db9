package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppMetrica analytics service, which can't be had here. It sends nothing: it
 * logs each call under the tag "YandexMetrica".
 */
public class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    /**
     * The API key is neither checked nor kept, and reportEvent does not depend on activate.
     */
    public static void activate(Context context, String apiKey) {
        Log.i(TAG, "activate");
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking");
    }

    public static void reportEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }
}
