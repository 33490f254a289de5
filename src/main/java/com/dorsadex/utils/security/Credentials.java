/*
 * Serializable pair of strings with value equality over both fields. Two instances with the same
 * user name and password are equal and hash alike.
 */
package com.dorsadex.utils.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * User name and password of a connection.
 */
public class Credentials implements Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String password;

    public Credentials() {}

    public Credentials(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Compares classes with getClass, so a subclass instance never equals a Credentials even when
     * the fields match. Null fields compare equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Credentials that = (Credentials) o;
        return Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects share a hash.
        return Objects.hash(username, password);
    }
}
