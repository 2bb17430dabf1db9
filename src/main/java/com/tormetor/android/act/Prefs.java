/*
 * Typed getters and setters over two private SharedPreferences files, holding flags, counters and
 * timestamps. Every call reopens its file, and every setter writes synchronously with commit. Most
 * keys live in the file named by DOWNLOAD_DIR_NAME, which also names the picture and movie
 * subfolders; the notification time lives in a separate file. Constructing a Prefs writes the
 * current time as the last notification time when none is stored, so the first construction
 * changes stored data.
 */
package com.tormetor.android.act;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Prefs {

	private static final String RESPONSE_SENT = "responseSent";

	private Context context;
	public Prefs(Context c){
		context = c;

		// A missing key reads as 0, so this seeds the time once; later constructions see a nonzero
		// value and leave it.
		if(getLastNotificationTime() == 0){
			setLastNotificationTime(System.currentTimeMillis());
		}
	}

	/**
	 * Used both as the preferences file name and as the folder name under Pictures and Movies.
	 */
	private static final String DOWNLOAD_DIR_NAME = "InstgramClient";

	/**
	 * True only when external storage reports MEDIA_MOUNTED, that is, mounted with read and write
	 * access.
	 */
	public static boolean hasWriteableSdcard()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean isResponseSent() {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		return  shareprefs.getBoolean(RESPONSE_SENT, false);
	}

	public void responseSent() {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareprefs.edit();
		editor.putBoolean(RESPONSE_SENT,  true);
		editor.commit();
	}

	/**
	 * The key is the id in decimal, so press(7) stores true under "7" in the same file as the
	 * other keys here.
	 */
	public boolean isPressed(int id) {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		return  shareprefs.getBoolean(String.valueOf(id), false);
	}

	public void press(int id) {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareprefs.edit();
		editor.putBoolean(String.valueOf(id),  true);
		editor.commit();
	}

	/**
	 * Stored under "rateShowTimes"; MainActivity offers the feedback dialog only while this is
	 * below 1.
	 */
	public int getRatePressedTimes() {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		return  shareprefs.getInt("rateShowTimes", 0);
	}

	/**
	 * Reads then writes, so two calls racing on different threads can lose one increment.
	 */
	public void incRatePressedTimes() {
		setRatePressedTimes(getRatePressedTimes() + 1);
	}

	private void setRatePressedTimes(int times){
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareprefs.edit();
		editor.putInt("rateShowTimes", times);
		editor.commit();
	}

	/**
	 * Creates the folder under the public Pictures directory if needed and returns its absolute
	 * path whether or not it existed before.
	 */
	public String getStorageImageDir(){
		File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		imageDir = new File(imageDir, DOWNLOAD_DIR_NAME);
		imageDir.mkdirs();
		return imageDir.getAbsolutePath();
	}

	private String getStorageVideoDir(){
		File videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		videoDir = new File(videoDir, DOWNLOAD_DIR_NAME);
		videoDir.mkdirs();
		return videoDir.getAbsolutePath();
	}

	public int getUnfollowsCount() {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		return  shareprefs.getInt("unfollowsCount", 0);
	}

	public void setUnfollowsCount(int count) {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareprefs.edit();
		editor.putInt("unfollowsCount", count);
		editor.commit();
	}

	public long getLastLimitTime() {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		return shareprefs.getLong("lastLimitTime", 0l);
	}

	public void setLastLimitTime(long time) {
		SharedPreferences shareprefs = context.getSharedPreferences(DOWNLOAD_DIR_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareprefs.edit();
		editor.putLong("lastLimitTime", time);
		editor.commit();
	}

	/**
	 * Milliseconds since the stored limit time; with nothing stored the base is 0, so the result
	 * equals the current epoch time in milliseconds.
	 */
	public long timeFromLastLimit() {
		return System.currentTimeMillis() - getLastLimitTime();
	}


	public long getLastNotificationTime() {
		SharedPreferences shareprefs = context.getSharedPreferences("ergerg", Context.MODE_PRIVATE);
		return  shareprefs.getLong("lastNotifTime", 0);
	}

	public void setLastNotificationTime(long time) {
		SharedPreferences shareprefs = context.getSharedPreferences("ergerg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareprefs.edit();
		editor.putLong("lastNotifTime", time);
		editor.commit();
	}

}
