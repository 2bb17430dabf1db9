/*
 * Stores one first-run flag in its own private preferences file, so it is independent of the
 * session and cookie stores. It reads true until setFirstRun writes a value, and commit writes it
 * synchronously.
 */
package ipa.instagram;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstRunStore {

    private Context context;

    public FirstRunStore(Context context)
    {
        this.context = context;
    }

    public boolean isFirstRun()
    {
        SharedPreferences settings = context.getSharedPreferences("ewfrgeegrgr", Context.MODE_PRIVATE);
        return settings.getBoolean("firstRun", true);
    }

    public void setFirstRun(boolean firstRun)
    {
        SharedPreferences settings = context.getSharedPreferences("ewfrgeegrgr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstRun", firstRun);
        editor.commit();
    }
}
