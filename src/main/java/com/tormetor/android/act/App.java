/*
 * Application subclass that builds the process-wide objects once in onCreate: analytics, the
 * FavoriteManager, the image loader and the InstagramApi. Activities reach them through
 * BaseActivity.getApp(), which casts getApplication() to this class. It also holds state that
 * activities share for the life of the process: the loaded non-follower list and a one-time shared
 * flag. Neither is persisted, so both reset when the process is killed.
 */
package com.tormetor.android.act;

import android.app.Application;

import com.tormetor.android.FavoriteManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.unfollowallapp.R;
import com.yandex.metrica.YandexMetrica;

import ipa.instagram.InstagramApi;
import ipa.object.User;

import java.util.List;

public class App extends Application {
    private InstagramApi instagram;
    private FavoriteManager favoriteManager;

    private boolean sharedOneTime = false;

    /**
     * Kept here rather than in an activity so the list survives activity recreation; null means
     * "not loaded", which makes MainActivity.loadFromCache fetch again.
     */
    private List<User> users;
    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetrica.activate(getApplicationContext(), "YOUR_APPMETRICA_API_KEY");
        favoriteManager = new FavoriteManager(getApplicationContext());
        YandexMetrica.enableActivityAutoTracking(this);
        initImageLoader();
        instagram = new InstagramApi(getApplicationContext());
    }

    public FavoriteManager getFavoriteManager(){
        return favoriteManager;
    }

    public InstagramApi getInstagram() {
        return instagram;
    }

    /**
     * ImageLoader must be initialised before any display call, hence in onCreate; the defaults
     * cache in memory and on disk and show ic_user while loading and on failure.
     */
    private void initImageLoader(){
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true)
                .showImageOnLoading(R.drawable.ic_user).showImageOnFail(R.drawable.ic_user).cacheInMemory(true)
                .considerExifParams(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(config);
    }

    public boolean isSharedOneTime() {
        return sharedOneTime;
    }

    public void setSharedOneTime(boolean sharedOneTime) {
        this.sharedOneTime = sharedOneTime;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
