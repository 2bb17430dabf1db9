/*
 * A page of users plus the cursor for the next page; setUsers lets the list be replaced.
 */
package ipa.object;

import java.util.List;

/**
 * One page of users; next_max_id is null on the last page.
 */
public class UsersResponse extends Response {

    private List<User> users;
    private String next_max_id;

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public String getNext_max_id() {
        return next_max_id;
    }
}
