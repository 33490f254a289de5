/*
 * Holds database connection settings on top of the inherited username and password: a URL, a
 * connection cap defaulting to 30, and a service host and context path. The constructors chain
 * from fewest to most arguments, so each one that takes credentials ends in the superclass
 * credentials constructor. Unknown JSON properties are ignored when deserializing. Equality and
 * hashing cover the inherited state plus all four fields declared here.
 */
package com.dorsadex.utils.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Provides credential for database connection.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseProperties extends Credentials {
    private static final long serialVersionUID = 1400830812789494610L;

    private String url;
    /**
     * The default of 30 stays unless a setter, or the four-argument constructor with a non-null
     * value, replaces it.
     */
    private int maxConnections = 30;
    private String  serviceHost;
    private String  serviceContextPath;

    /**
     * Leaves every field here unset except maxConnections, which keeps 30.
     */
    public DatabaseProperties() {}

    public DatabaseProperties(final String username,
                              final String password) {
        super(username, password);
    }

    public DatabaseProperties(final String username,
                              final String password,
                              final String url) {
        this(username, password);
        this.url = url;
    }

    public DatabaseProperties(final String username,
                              final String password,
                              final String url,
                              final Integer maxConnections) {
        this(username, password, url);
        // A null maxConnections means keep the default, so (user, pass, url, null) yields 30.
        if (maxConnections != null) {
            this.maxConnections = maxConnections;
        }
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceHost() {
        return serviceHost;
    }

    public void setServiceHost(String serviceHost) {
        this.serviceHost = serviceHost;
    }

    public String getServiceContextPath() {
        return serviceContextPath;
    }

    public void setServiceContextPath(String serviceContextPath) {
        this.serviceContextPath = serviceContextPath;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Because classes are compared with getClass, a subclass instance never equals a plain
        // DatabaseProperties, even when every value matches.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        DatabaseProperties that = (DatabaseProperties) o;
        return maxConnections == that.maxConnections
                && Objects.equals(url, that.url)
                && Objects.equals(serviceHost, that.serviceHost)
                && Objects.equals(serviceContextPath, that.serviceContextPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), url, maxConnections, serviceHost, serviceContextPath);
    }
}
