/*
 * Contract for checking whether a database table with the given name exists.
 */
package com.dorsadex.ml.statistics.service;

public interface DBService {
    boolean checkIfTableExists(String table);
}
