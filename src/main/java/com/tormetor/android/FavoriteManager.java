/*
 * Keeps a set of favorite user ids in a private SharedPreferences file and answers membership
 * checks from an in-memory copy. The copy is loaded the first time any method needs it. addUser
 * and removeUser change that copy and then write the whole set back with commit, so file and
 * memory match as long as every change goes through this class.
 */
package com.tormetor.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FavoriteManager {
    public static final String PREFS_NAME = "trhrt5";

    private Context context;
    /**
     * Lazily filled cache; null until getFavoriteUsers first runs.
     */
    private Set<String> favoriteUsers;

    public FavoriteManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads can't both see null and each load its own set, which would split
     * later additions between two objects.
     */
    private synchronized Set<String> getFavoriteUsers() {
        if(favoriteUsers == null) {
            favoriteUsers = loadUsers();
        }
        return favoriteUsers;
    }

    private Set<String> loadUsers() {
        SharedPreferences app_preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copies the returned set because SharedPreferences forbids modifying the set that
        // getStringSet returns; a missing key gives an empty set.
        return new HashSet<>(app_preferences.getStringSet("users", new HashSet<String>()));
    }

    public void addUser(long userId){
        SharedPreferences app_preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Ids are stored as decimal strings, so 42L becomes "42", and isFavorite converts the same
        // way before lookup.
        getFavoriteUsers().add(String.valueOf(userId));
        app_preferences.edit().putStringSet("users", getFavoriteUsers()).commit();
    }

    public void removeUser(long userId){
        SharedPreferences app_preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        getFavoriteUsers().remove(String.valueOf(userId));
        app_preferences.edit().putStringSet("users", getFavoriteUsers()).commit();
    }

    public boolean isFavorite(long userId){
        return getFavoriteUsers().contains(String.valueOf(userId));
    }


}
