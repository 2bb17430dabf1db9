/*
 * Shared base for the app's activities, built on LoginActivity. It reaches the Instagram client,
 * favorites and the shared flag through the App instance and adds helpers for store links, toasts
 * and ads. Because getApp casts getApplication(), every subclass depends on App being the
 * process's Application class.
 */
package com.tormetor.android.act;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.tormetor.android.FavoriteManager;
import com.unfollowallapp.R;

import ipa.instagram.InstagramApi;
import ipa.login.LoginActivity;

import java.util.Random;

public abstract class BaseActivity extends LoginActivity {
    /**
     * Not set here; MainActivity assigns it in onCreate, and it stays null in any subclass that
     * doesn't.
     */
    protected Prefs prefs;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public FavoriteManager getFavoriteManager(){
        return getApp().getFavoriteManager();
    }

    private String appName(){
        return getString(R.string.application_name);
    }

    @Override
    public InstagramApi getInstagram() {
        return getApp().getInstagram();
    }

    public boolean isShared(){
        return getApp().isSharedOneTime();
    }

    public void setShared(boolean shared){
        getApp().setSharedOneTime(shared);
    }


    /**
     * Tries the store app's market scheme first and falls back to the web page when no installed
     * activity handles that scheme.
     */
    protected void openMarket(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException exc) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * nextInt(8) returns 0..7, so one call in eight tries ad type 128 first and the other seven
     * try type 1 first, each with the other type as fallback. Returns true only when a loaded ad
     * was shown, false when neither type was loaded.
     */
    public boolean showAd(){
        if(new Random().nextInt(8) == 0) {
            if (Appodeal.isLoaded(128)) {
                Appodeal.show(this, 128);
                return true;
            } else if (Appodeal.isLoaded(1)) {
                Appodeal.show(this, 1);
                return true;
            }
        } else {
            if (Appodeal.isLoaded(1)) {
                Appodeal.show(this, 1);
                return true;
            } else if (Appodeal.isLoaded(128)) {
                Appodeal.show(this, 128);
                return true;
            }
        }
        return false;
    }

    /**
     * Throws ClassCastException unless the application class is App.
     */
    public App getApp() {
        return (App) getApplication();
    }

    /**
     * Posts to the UI thread so background threads, such as MainActivity's unfollow loop, can call
     * it; the application context keeps the toast from holding this activity.
     */
    @Override
    public void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public String appURL() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
