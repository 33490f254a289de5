/*
 * Splits a JDBC URL into host, port, path and database name by dropping the "jdbc:" prefix and
 * parsing the rest as a java.net.URI.
 */
package com.dorsadex.ml.statistics.utils;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcUrlParser {

    private String url;
    private final String dbHost;
    private final int dbPort;
    private final String dbPath;
    private String dbName;

    public JdbcUrlParser(String url) {
        this.url = url;
        String shortUrl;
        // Left in place, "jdbc" would be read as the URI scheme and the rest as opaque, leaving
        // host and path null.
        if (url.startsWith("jdbc:")) {
            shortUrl = url.substring(5);
        } else {
            shortUrl = url;
        }
        URI uri = URI.create(shortUrl);
        dbHost = uri.getHost();
        // URI.getPort gives -1 when the URL names no port.
        dbPort = uri.getPort();
        dbPath = uri.getPath();
        Matcher m = Pattern.compile("(\\w+)").matcher(dbPath == null ? "" : dbPath);
        if (m.find()) {
            dbName = m.group();
        } else {
            dbName = "";
        }
    }

    public String getUrl() {
        return url;
    }

    public String getDbHost() {
        return dbHost;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbPath() {
        return dbPath;
    }

    public String getDbName() {
        return dbName;
    }
}
