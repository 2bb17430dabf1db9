/*
 * Lets a cookie be kept through Java serialization, which calls the private writeObject and
 * readObject hooks below in place of default field writing.
 */
package ipa.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A cookie that survives Java serialization: its name, value, domain, path, expiry, version and
 * secure flag are written, and read back into a BasicClientCookie.
 */
public class SerializableCookie implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, since Cookie itself need not be serializable; the hooks carry its fields instead.
     */
    private transient Cookie cookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        return cookie;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getExpiryDate());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.isSecure());
    }

    /**
     * Reads in exactly the order that writeObject writes, so changing one side without the other
     * garbles saved cookies.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java evaluates arguments left to right, so the two reads give name then value, matching
        // BasicClientCookie's constructor. Attributes that were not written, such as the comment,
        // are lost, and the result is always a BasicClientCookie.
        BasicClientCookie restored = new BasicClientCookie((String) in.readObject(), (String) in.readObject());
        restored.setDomain((String) in.readObject());
        restored.setPath((String) in.readObject());
        restored.setExpiryDate((Date) in.readObject());
        restored.setVersion(in.readInt());
        restored.setSecure(in.readBoolean());
        cookie = restored;
    }
}
