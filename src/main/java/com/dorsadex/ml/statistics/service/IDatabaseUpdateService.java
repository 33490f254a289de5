/*
 * Contract for updating the database, reporting the outcome as a boolean, and validating its
 * version.
 */
package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.exception.DatabaseVersionValidationException;

public interface IDatabaseUpdateService {

    boolean updateDB();

    void checkDBVersion() throws DatabaseVersionValidationException;
}
