/*
 * Helpers for building signed request bodies: Gson JSON, HMAC-SHA256 of that JSON as lowercase
 * hex, and UTF-8 URL encoding. Failures are printed rather than thrown, so hmacSha256 then returns
 * null and urlEncode returns its input unchanged.
 */
package ipa.instagram;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.security.Key;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {

    /**
     * Sent as ig_sig_key_version both in signed POST bodies and in the query of the paged GET
     * requests.
     */
    public static final String SIG_KEY_VERSION = "4";
    public static final String IG_SIG_KEY = "YOUR_IG_SIG_KEY";

    /**
     * Only null and "" count as blank; a string of spaces does not.
     */
    public static boolean isBlank(final String value) {
        if (value == null || value.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every byte becomes exactly two lowercase digits, with negatives printed unsigned, so {0x0f,
     * (byte) 0xa0} gives "0fa0" and a 32-byte SHA-256 digest gives 64 characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(buffer);
        for(byte b : bytes)
        {
            formatter.format("%02x", b);
        }
        return buffer.toString();
    }

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20".
     */
    public static String urlEncode(String value)
    {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Key and value go through getBytes with the platform default charset, so non-ASCII text is
     * signed in that charset's bytes.
     */
    public static String hmacSha256(String value, String key) {
        String type = "HmacSHA256";
        String result = null;
        try {
            Key secret = new SecretKeySpec(key.getBytes(), type);
            Mac mac = Mac.getInstance(secret.getAlgorithm());
            mac.init(secret);
            byte[] digest = mac.doFinal(value.getBytes());
            result = toHex(digest);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public static String toJson(Object o) {
        Gson gson = new Gson();
        return gson.toJson(o);
    }




}
