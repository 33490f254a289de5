package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.exception.DatabaseVersionValidationException;
import com.dorsadex.ml.statistics.service.IDatabaseUpdateService;
import com.dorsadex.ml.statistics.utils.SpringLiquibaseMLStat;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps a change_log_history table next to the Liquibase databasechangelog table. Each update adds
 * rows under new revision numbers, and checkDBVersion compares the newest revision with the change
 * sets in the Liquibase file.
 */
@Service
public class UpdateDBService implements IDatabaseUpdateService {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateDBService.class);

    // Table names for change log history and liquibase change log
    private static final String HISTORY_TABLE = "change_log_history";
    private static final String CHANGE_LOG_TABLE = "databasechangelog";

    // Change log schema fields
    private static final String ID_COLUMN = "id";
    private static final String AUTHOR_COLUMN = "author";
    private static final String FILE_NAME_COLUMN = "filename";
    private static final String REVISION_COLUMN = "revision";
    private static final String CHECK_SUM_COLUMN = "check_sum";

    // SQL queries for update DB
    private static final String MAX_REVISION_QUERY = "SELECT MAX(" + REVISION_COLUMN + ") " +
            "FROM " + HISTORY_TABLE + ";";
    private static final String MAX_REVISION_ROWS_QUERY = "SELECT * FROM " + HISTORY_TABLE + " WHERE " +
            REVISION_COLUMN + "=? ;";
    private static final String CHANGE_LOG_QUERY = "SELECT * FROM " + CHANGE_LOG_TABLE + " ;";
    private static final String INSERT_ROW_IN_HISTORY_QUERY = "INSERT INTO " + HISTORY_TABLE + " ("
            + ID_COLUMN + ", " + AUTHOR_COLUMN + ", " + FILE_NAME_COLUMN +
            ", " + REVISION_COLUMN + ", " + CHECK_SUM_COLUMN + ") VALUES (?, ?, ?, ?, ?);";
    private static final String GET_UNIQUE_CHANGE_SET_QUERY = "SELECT * FROM " + HISTORY_TABLE + " WHERE " +
            ID_COLUMN + "=? AND " + AUTHOR_COLUMN + "=? AND " + FILE_NAME_COLUMN + "=? ;";
    private static final String DELETE_FOR_NORMALIZE_QUERY = "DELETE FROM " + HISTORY_TABLE + " WHERE " +
            ID_COLUMN + "=? AND " + AUTHOR_COLUMN + "=? " + "AND " + FILE_NAME_COLUMN + "=? AND " +
            CHECK_SUM_COLUMN + "=? AND " + REVISION_COLUMN + "!=? ;";


    @Autowired
    private SpringLiquibase liquibase;

    @Override
    public boolean updateDB() {
        // Without force, the update runs only when the history table is missing or a change set in
        // the file has no matching history row.
        return updateDB(false);
    }

    /**
     * The method updates the DB schema with liquibase, then fills a history table with a new revision.
     * The change sets of the new revision are read from the liquibase file.
     *
     * @param isForce if true, the update runs even when the DB is up to date
     * @return true if the update was performed, false if it was skipped or failed
     */
    public boolean updateDB(boolean isForce) {
        LOG.info("Updating DB Schema. No other options processed (force={})", isForce);
        LOG.info("Change log file {}", liquibase.getChangeLog());
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            conn = liquibase.getDataSource().getConnection();
            // If table not present, DB is out of date or isForce, do update
            if (!isHistoryTablePresent(conn) || isDatabaseOutOfDate(conn) || isForce) {
                makeDBUpdate();
                // An empty history table gives MAX = NULL, which getInt reads as 0. Revisions then
                // step from the current maximum: if it is 3, rows copied from databasechangelog
                // get 4 and rows from the file get 5.
                int maxRevision = getMaxRevision(conn);
                // Write last change log information from DB to change_log_history
                fillHistoryFromChangeLog(++maxRevision, conn);
                // Write change sets from liquibase file to change_log_history
                fillHistoryFromFile(++maxRevision, conn);
                // Normalize history table. Keep one last revision for each unique ChangeSet
                normalizeHistoryTable(conn);
            } else {
                return false;
            }
        } catch (SQLException e) {
            LOG.error("SQLException during DB update", e);
            return false;
        } catch (LiquibaseException e) {
            LOG.error("Can not get ChangeLog from liquibase during DB update", e);
            return false;
        } catch (IllegalStateException e) {
            LOG.error("Liquibase update failed, history table not filled", e);
            return false;
        } finally {
            finalizeSql(conn, stmt, resultSet);
        }
        return true;
    }

    /**
     * Method call liquibase update (upgrade) method
     */
    private void makeDBUpdate() {
        try {
            // SpringLiquibase runs its update from afterPropertiesSet only when shouldRun is true,
            // so the flag is set before the call.
            liquibase.setShouldRun(true);
            liquibase.afterPropertiesSet();
        } catch (LiquibaseException e) {
            // The exception is logged and rethrown, so updateDB stops before filling the history
            // table.
            LOG.error("Exception during DB update", e);
            throw new IllegalStateException("Exception during DB update", e);
        }
    }

    /**
     * Method needs to write to change_log_history information about last revisions from liquibase databasechangelog table
     *
     * @param revision int the revision of the current DB
     * @param conn     Connection database connection
     * @throws SQLException
     */
    private void fillHistoryFromChangeLog(int revision, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            stmt = conn.prepareStatement(CHANGE_LOG_QUERY);
            resultSet = stmt.executeQuery();
            // Every row of databasechangelog is copied as a new history row with the same
            // revision, whether or not an earlier revision already holds it.
            while (resultSet.next()) {
                try (PreparedStatement insertStmt = conn.prepareStatement(INSERT_ROW_IN_HISTORY_QUERY)) {
                    insertStmt.setString(1, resultSet.getString(ID_COLUMN));
                    insertStmt.setString(2, resultSet.getString(AUTHOR_COLUMN));
                    insertStmt.setString(3, resultSet.getString(FILE_NAME_COLUMN));
                    insertStmt.setInt(4, revision);
                    // The check sum column takes the md5sum value that Liquibase stored for the
                    // applied change set.
                    insertStmt.setString(5, resultSet.getString("md5sum"));
                    insertStmt.executeUpdate();
                }
            }
        } finally {
            finalizeSql(null, stmt, resultSet);
        }
    }

    /**
     * Method need to write to change_log_history information about last revisions from file
     *
     * @param revision int the revision of the current DB
     * @param conn     Connection database connection
     * @throws SQLException
     * @throws LiquibaseException
     */
    private void fillHistoryFromFile(int revision, Connection conn) throws SQLException, LiquibaseException {
        // The injected bean must be a SpringLiquibaseMLStat, or this cast throws
        // ClassCastException.
        DatabaseChangeLog changeLog = ((SpringLiquibaseMLStat) liquibase).updateDatabaseChangeLog();
        PreparedStatement insertStmt = null;
        try {
            for (ChangeSet set : changeLog.getChangeSets()) {
                insertStmt = conn.prepareStatement(INSERT_ROW_IN_HISTORY_QUERY);
                insertStmt.setString(1, set.getId());
                insertStmt.setString(2, set.getAuthor());
                insertStmt.setString(3, set.getFilePath());
                insertStmt.setInt(4, revision);
                insertStmt.setString(5, set.generateCheckSum().toString());
                insertStmt.executeUpdate();
                insertStmt.close();
            }
        } finally {
            // Statements in the loop are already closed. This covers the last one when an insert
            // throws, and closing a closed statement has no effect.
            finalizeSql(null, insertStmt, null);
        }
    }

    /**
     * Methods compares last revisions of ChangeSets from liquibase file and history table
     * If there is ChangeSet which was not committed to DB, then we think that
     * DB is out of date and need to be updated
     *
     * @param conn connection to database
     * @return true if database is out of date else return false
     * @throws SQLException SQLException
     */
    private boolean isDatabaseOutOfDate(Connection conn) throws LiquibaseException, SQLException {
        boolean shouldUpdate = false;
        DatabaseChangeLog changeLog = ((SpringLiquibaseMLStat) liquibase).updateDatabaseChangeLog();
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            // A change set makes the DB out of date if no history row has its id, author and file
            // path, or if none of those rows, at any revision, has its current check sum. The loop
            // stops at the first such change set.
            for (ChangeSet set : changeLog.getChangeSets()) {
                // Getting last migration with same ID, Author, FileName, this info needs to db check
                // If our change that processed has been already updated at the db we dont need too make db update
                stmt = conn.prepareStatement(GET_UNIQUE_CHANGE_SET_QUERY);
                stmt.setString(1, set.getId());
                stmt.setString(2, set.getAuthor());
                stmt.setString(3, set.getFilePath());
                resultSet = stmt.executeQuery();
                String currentCheckSum = set.generateCheckSum().toString();
                boolean newMigrationDetected = true;
                boolean migrationUpdated = true;
                while (resultSet.next()) {
                    // Migration was found in history table
                    newMigrationDetected = false;
                    if (currentCheckSum.equals(resultSet.getString(CHECK_SUM_COLUMN))) {
                        migrationUpdated = false;
                    }
                }
                resultSet.close();
                stmt.close();
                if (newMigrationDetected || migrationUpdated) {
                    shouldUpdate = true;
                    break;
                }

            }
            LOG.info("DB is up to date");
        } finally {
            // Covers the statement and result set that are still open when the loop breaks early
            // or a query throws.
            finalizeSql(null, stmt, resultSet);
        }
        return shouldUpdate;
    }

    /**
     * Method deletes from history table duplicate change sets with same (id, author, filename, check sum).
     * And leave only with maximum revision number.
     *
     * @param conn connection to database
     * @throws SQLException SQLException
     */
    private void normalizeHistoryTable(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            int maxRevision = getMaxRevision(conn);
            stmt = conn.prepareStatement(MAX_REVISION_ROWS_QUERY);
            stmt.setInt(1, maxRevision);
            resultSet = stmt.executeQuery();
            // For each row at the newest revision, rows at other revisions with the same four
            // values are deleted. Older rows with no match at the newest revision stay.
            while (resultSet.next()) {
                try (PreparedStatement deleteStmt = conn.prepareStatement(DELETE_FOR_NORMALIZE_QUERY)) {
                    deleteStmt.setString(1, resultSet.getString(ID_COLUMN));
                    deleteStmt.setString(2, resultSet.getString(AUTHOR_COLUMN));
                    deleteStmt.setString(3, resultSet.getString(FILE_NAME_COLUMN));
                    deleteStmt.setString(4, resultSet.getString(CHECK_SUM_COLUMN));
                    deleteStmt.setInt(5, maxRevision);
                    deleteStmt.executeUpdate();
                }
            }
            resultSet.close();
            stmt.close();
        } finally {
            finalizeSql(null, stmt, resultSet);
        }
    }

    /**
     * The method checks that there are no changes in liquibase that are not published to database
     *
     * @throws DatabaseVersionValidationException Exception occur when DB needs to be updated
     *                                            or is impossible to work with DB because there is changes in
     *                                            ml-statistics library that not present in change log file
     */
    @Override
    public void checkDBVersion() throws DatabaseVersionValidationException {
        String errorMessage = "";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        int maxRevision = 0;
        Set<String> changesFromDB = new HashSet<>();
        Set<String> changesFromFile = new HashSet<>();
        try {
            // Get database connection
            errorMessage = "Can not get metadata from connection";
            // errorMessage is set before each step, so an SQLException is reported with the step
            // that failed.
            conn = liquibase.getDataSource().getConnection();

            // Check that change_log_history table exists in DB
            errorMessage = "Error occurred while getting history table";
            if (!isHistoryTablePresent(conn)) {
                // A missing table fails before any query of it.
                throw new DatabaseVersionValidationException("Need to update DB");
            }

            // Get change sets from last revision in database and save to changesFromDB
            errorMessage = "Error occurred while getting max revision from history table";
            maxRevision = getMaxRevision(conn);
            errorMessage = "Error occurred while getting max revision rows from history table";
            stmt = conn.prepareStatement(MAX_REVISION_ROWS_QUERY);
            stmt.setInt(1, maxRevision);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                // Fields are joined with no separator, so the key is just the four strings in a
                // row. An empty history table gives an empty set, which matches only a change log
                // with no change sets.
                changesFromDB.add(resultSet.getString(ID_COLUMN) + resultSet.getString(AUTHOR_COLUMN) +
                        resultSet.getString(FILE_NAME_COLUMN) + resultSet.getString(CHECK_SUM_COLUMN));
            }
            resultSet.close();
            stmt.close();

            // Get change sets from liquibase file and save to changesFromFile
            DatabaseChangeLog changeLog = ((SpringLiquibaseMLStat) liquibase).updateDatabaseChangeLog();
            for (ChangeSet set : changeLog.getChangeSets()) {
                changesFromFile.add(set.getId() + set.getAuthor() + set.getFilePath() +
                        set.generateCheckSum().toString());
            }

            // Compare changesFromFile and changesFromDB. If they are not equals then throw exception
            if (!isChangeSetsEquals(changesFromDB, changesFromFile)) {
                throw new DatabaseVersionValidationException("You can not use this ml-statistic library with " +
                        "current database version");
            }
        } catch (SQLException e) {
            throw new DatabaseVersionValidationException(errorMessage, e);
        } catch (LiquibaseException e) {
            throw new DatabaseVersionValidationException("Can not get checkSums from file", e);
        } finally {
            finalizeSql(conn, stmt, resultSet);
        }
    }

    /**
     * Read the current revision from change_log_history table
     *
     * @param conn connection to database
     * @return the current revision
     * @throws SQLException if SQL errors on getting statement, updating db occurred
     */
    private int getMaxRevision(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        int maxRevision = 0;
        try {
            stmt = conn.prepareStatement(MAX_REVISION_QUERY);
            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                maxRevision = resultSet.getInt(1);
            }
            resultSet.close();
            stmt.close();
        } finally {
            finalizeSql(null, stmt, resultSet);
        }
        return maxRevision;
    }

    /**
     * Checks whether history table exists
     *
     * @return true if table exist
     */
    private boolean isHistoryTablePresent(Connection c) throws SQLException {
        boolean result = false;
        ResultSet resultSet = null;
        try {
            DatabaseMetaData metaData = c.getMetaData();
            //Get change_log_history table if exists
            resultSet = metaData.getTables(null, null, HISTORY_TABLE, null);
            if (resultSet.next()) {
                result = true;
            } else {
                LOG.warn("Table {} was not found", HISTORY_TABLE);
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        return result;
    }

    /**
     * Method compare each value from set1 with the value from set2
     *
     * @param set1 set that will be compared
     * @param set2 set that will be compared
     * @return true if both sets hold the same entries, else false
     */
    private boolean isChangeSetsEquals(Set<String> set1, Set<String> set2) {
        // For sets, equal size plus every entry of set1 being found in set2 means the two sets
        // hold the same entries.
        if (set1.size() != set2.size()) {
            return false;
        } else {
            boolean entryEquals;
            for (String set1Entry : set1) {
                entryEquals = false;
                for (String set2Entry : set2) {
                    if (set1Entry.equals(set2Entry)) {
                        entryEquals = true;
                        break;
                    }
                }
                if (!entryEquals) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Method closing connection, resultSet, preparedStatement
     *
     * @param conn      Connection to database
     * @param stmt      PreparedStatement
     * @param resultSet ResultSet
     */
    private void finalizeSql(Connection conn, PreparedStatement stmt, ResultSet resultSet) {
        // Resources are closed in the order result set, statement, connection. Each close error is
        // ignored so the later closes still run.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException ignore) {
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ignore) {
            }
        }
        if (conn != null) {
            try {
                // When auto-commit is off, work that was not committed is rolled back before the
                // connection is closed.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            } catch (SQLException ignore) {
            }
            try {
                conn.close();
            } catch (SQLException ignore) {
            }
        }
    }
}
