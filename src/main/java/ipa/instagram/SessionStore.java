/*
 * Persists the login session across app restarts: token, user id and device uuid in the private
 * preferences file "prefs", and the cookie jar in the default shared preferences. The constructor
 * makes sure a uuid exists, so getUuid and getRankToken never return a missing uuid afterwards.
 * InstagramApi writes the token after requests, the user id and cookies after login, and reads the
 * cookies back when it is built; clear resets both files but keeps the uuid.
 */
package ipa.instagram;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import ipa.cookie.SerializableCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;

public class SessionStore {

    private Context context;

    /**
     * Same format as InstagramApi.generateUuid: 36 characters with dashes, 32 without.
     */
    public static String generateUuid(boolean dashed) {
        String uuid = UUID.randomUUID().toString();
        if (!dashed)
            uuid = uuid.replaceAll("-", "");
        return uuid;
    }


    /**
     * A uuid is created only when none is stored, so the same dashed uuid lasts until the app's
     * data is cleared.
     */
    public SessionStore(Context context)
    {
        this.context = context;
        if(getUuid() == null)
        {
            setUuid(generateUuid(true));
        }
    }

    /**
     * Both parts are needed: a token can be stored from any response that sets a csrftoken cookie,
     * even before login, while the user id is set only after a successful login.
     */
    public boolean isLoggedIn() {
        return getToken() != null &&
                getUserId() != 0;
    }

    public String getToken() {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return settings.getString("token", null);
    }

    /**
     * A missing key reads as 0, which isLoggedIn and getRankToken treat as not logged in; the
     * primitive is boxed on return.
     */
    public Long getUserId() {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return settings.getLong("userId", 0);
    }

    public String getUuid() {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return settings.getString("uuid", null);
    }

    /**
     * For user id 42 and uuid "u" the result is "42_u"; before login it is "0_" followed by the
     * uuid.
     */
    public String getRankToken() {
        return getUserId() + "_" + getUuid();
    }

    public void setToken(String token) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("token", token);
        editor.commit();
    }

    /**
     * The Long is unboxed for putLong, so passing null throws NullPointerException.
     */
    public void setUserId(Long userId) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("userId", userId);
        editor.commit();
    }

    public void setUuid(String uuid) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uuid", uuid);
        editor.commit();
    }

    /**
     * The uuid is kept, so the device identity sent on the next login stays the same.
     */
    public void clear() {
        setToken(null);
        setUserId(0L);
        clearCookies();
    }

    public void clearCookies()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // In Android, putting a null string removes the key, so loadCookies then falls back to its
        // default and returns null.
        editor.putString("cookies", null);
        editor.commit();
    }

    // Cookies are stored as a Base64-encoded serialized SerializableCookie array.
    public void saveCookies(List<Cookie> cookies)
    {
        // Each Cookie is wrapped in a SerializableCookie so the array can go through Java
        // serialization.
        SerializableCookie[] sCookies = new SerializableCookie[cookies.size()];
        for(int i=0; i<cookies.size(); i++)
        {
            sCookies[i] = new SerializableCookie(cookies.get(i));
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(sCookies);
            byte[] yourBytes = bos.toByteArray();
            out.close();
            bos.close();
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            Base64OutputStream os = new Base64OutputStream(boas, Base64.DEFAULT);
            os.write(yourBytes);
            os.close();
            boas.close();
            editor.putString("cookies", new String(boas.toByteArray()));
            // This write uses apply, so unlike the other setters it returns before the data
            // reaches disk.
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public List<Cookie> loadCookies()
    {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "{}" marks the absent case: its two bytes, like an empty string, make the
        // method return null without decoding.
        byte[] byteArray = settings.getString("cookies", "{}").getBytes();
        if(byteArray.length == 0 || byteArray.length == 2) return null;
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
        // Base64.DEFAULT inserts line breaks when saving, and the decoding stream accepts them.
        Base64InputStream base64Is = new Base64InputStream(bis, Base64.DEFAULT);
        List<Cookie> cookies = new ArrayList<Cookie>();
        try {
            ObjectInputStream in = new ObjectInputStream(base64Is);
            SerializableCookie[] sCookies = (SerializableCookie[])in.readObject();
            for(int i=0; i<sCookies.length; i++)
            {
                cookies.add(sCookies[i].getCookie());
            }
            return cookies;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Reached when the stored text cannot be decoded or deserialized, so callers treat
        // unreadable data the same as no cookies.
        return null;



    }
}
