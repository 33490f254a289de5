/*
 * Extends Spring's Liquibase bean to parse and cache the change log, applying the parameters and
 * contexts configured on the bean. setChangeLogParameters records the parameters for this class as
 * well as passing them to the base class. getDatabaseChangeLog parses once and then returns the
 * cached result. updateDatabaseChangeLog clears the cache and forces a fresh parse.
 */
package com.dorsadex.ml.statistics.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;

public class SpringLiquibaseMLStat extends SpringLiquibase {

    private Map<String, String> parametersMap;
    private DatabaseChangeLog databaseChangeLog;

    public DatabaseChangeLog getDatabaseChangeLog() throws LiquibaseException {
        // After the first successful parse, later parameter changes have no effect until
        // updateDatabaseChangeLog is called.
        if (databaseChangeLog != null) return databaseChangeLog;
        // The connection is opened only for parsing and closed by try-with-resources. Its
        // SQLException is rewrapped as a Liquibase DatabaseException.
        try (Connection c = getDataSource().getConnection()) {
            Liquibase liquibase = new Liquibase(getChangeLog(), createResourceOpener(), new JdbcConnection(c));
            liquibase.setIgnoreClasspathPrefix(isIgnoreClasspathPrefix());
            if (parametersMap != null) {
                for (Map.Entry<String, String> entry : parametersMap.entrySet()) {
                    liquibase.setChangeLogParameter(entry.getKey(), entry.getValue());
                }
            }
            // Parameters and contexts are set before getDatabaseChangeLog, so they are in place
            // while the file is read.
            liquibase.getChangeLogParameters().setContexts(new Contexts(getContexts()));
            databaseChangeLog = liquibase.getDatabaseChangeLog();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
        return databaseChangeLog;
    }

    public DatabaseChangeLog updateDatabaseChangeLog() throws LiquibaseException {
        databaseChangeLog = null;
        return getDatabaseChangeLog();
    }

    @Override
    public void setChangeLogParameters(Map<String, String> parameters) {
        this.parametersMap = parameters;
        // The base bean also receives the parameters, so its own update run still uses them.
        super.setChangeLogParameters(parameters);
    }
}
