/*
 * Holds an account's pk, names and picture address.
 */
package ipa.object;

/**
 * An account. Two User objects are equal when they have the same pk.
 */
public class User {

    private long pk;
    private String username;
    private String full_name;
    private String profile_pic_url;

    public long getPk() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    public String getFull_name() {
        return full_name;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    @Override
    public boolean equals(Object o) {
        // Only pk is compared, so copies from different pages or fetches are equal. hashCode uses
        // pk too, which keeps sets and maps consistent.
        return o instanceof User && ((User) o).pk == pk;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pk);
    }
}
