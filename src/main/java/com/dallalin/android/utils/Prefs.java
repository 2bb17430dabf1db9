/*
 * Keeps small app flags in the private preferences file named by NAME: whether a response was
 * sent, which numeric ids were pressed, and a rate-press counter. Every accessor reopens the same
 * file through the stored context, and every write uses commit, so the value is on disk when the
 * call returns. It also reports whether external storage is mounted and builds DallaLin folders
 * under the public Pictures and Movies directories.
 */
package com.dallalin.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Prefs {

    /**
     * One preferences file holds every key below, so the string form of a pressed id shares a
     * namespace with "responseSent" and "rateShowTimes".
     */
    private static final String NAME = "dallalin";
    private static final String RESPONSE_SENT = "responseSent";
    private Context context;

    public Prefs(Context context)
    {
        this.context = context;
    }

    /**
     * Only MEDIA_MOUNTED counts; a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and so
     * yields false, as do removed or unmounted states.
     */
    public static boolean hasWriteableSdcard()
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) return true;
        return false;
    }

    public boolean isResponseSent()
    {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(RESPONSE_SENT, false);
    }

    /**
     * The flag is only ever set to true here; nothing in this class resets it.
     */
    public void responseSent()
    {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(RESPONSE_SENT, true);
        editor.commit();
    }

    /**
     * The id is stored under its decimal string, so press(7) writes key "7" and isPressed(7) then
     * returns true; ids never pressed read as false.
     */
    public boolean isPressed(int id)
    {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(String.valueOf(id), false);
    }

    public void press(int id)
    {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(String.valueOf(id), true);
        editor.commit();
    }

    public int getRatePressedTimes()
    {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return settings.getInt("rateShowTimes", 0);
    }

    /**
     * Reads, adds one and writes back, e.g. a stored 2 becomes 3; a missing key starts from 0, so
     * the first call stores 1.
     */
    public void incRatePressedTimes()
    {
        int rateShowTimes = getRatePressedTimes();
        rateShowTimes++;
        setRatePressedTimes(rateShowTimes);
    }

    private void setRatePressedTimes(int times)
    {
        SharedPreferences settings = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rateShowTimes", times);
        editor.commit();
    }

    /**
     * mkdirs creates Pictures/DallaLin when missing and leaves an existing folder alone, so the
     * same absolute path comes back either way.
     */
    private String getStorageImageDir()
    {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path, "DallaLin");
        file.mkdirs();
        return file.getAbsolutePath();
    }

    private String getStorageVideoDir()
    {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File file = new File(path, "DallaLin");
        file.mkdirs();
        return file.getAbsolutePath();
    }


}
