/*
 * Builds and checks the SQL table and column names used for data stores. Names get a ds_ prefix
 * and have every non-word character turned into an underscore, and table names are wrapped in
 * double quotes. Validation returns codes or enum values instead of throwing. The soft-delete name
 * is kept short enough that the archive suffix can be added later.
 */
package com.dorsadex.utils.datastore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStoreUtils {

    /**
     * Upper limit, in characters, for data store names. validateDataStoreName accepts exactly 57,
     * and getDataStoreName and getNameForSoftDelete cut names to fit.
     */
    public static final int MAX_TABLE_NAME_LENGTH = 57;

    public static final int VALIDATION_OK = 0;
    public static final int VALIDATION_ERROR_EMPTY = 1;
    public static final int VALIDATION_ERROR_MAX_LENGHT = 2;
    public static final int VALIDATION_ERROR_SYMBOLS = 3;

    public static final String ARCHIVE_TABLE_SUFFIX = "_archive";

    private static final String TABLE_NAME = "ds_%s";

    private static final String ID_COLUMN_NAME = "ds_%s_id";

    private static final String SOFT_DELETION_TIMESTAMP_FORMAT = "yyMMddhhmmss";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss");

    private static final Logger logger = LoggerFactory.getLogger(DataStoreUtils.class);

    private DataStoreUtils() {
    }

    public static String generateDataStoreName(String dataStoreName, Date createTime) {
        String formattedTime;
        // SimpleDateFormat keeps internal state while formatting, so the shared instance is locked
        // for each call. The spaces and hyphens of its pattern later become underscores.
        synchronized (DATE_FORMAT) {
            formattedTime = DATE_FORMAT.format(createTime);
        }
        return replaceNonWordCharacters(formattedTime + "_" + dataStoreName);
    }

    /**
     * Converts dataStoreName to data store real table.
     * For example, getDataStoreTableName("my_data_store") -> "\"ds_my_data_store\""
     */
    public static String getDataStoreTableName(String dataStoreName) {
        // The replacement step leaves no quotes, so escapeValue always wraps here. For example, my
        // data becomes ds_my data, then ds_my_data, then that name in double quotes.
        return escapeValue(replaceNonWordCharacters(String.format(TABLE_NAME, dataStoreName)));
    }

    public static String getDataStoreName(String fileName) {
        String escape = replaceNonWordCharacters(fileName);
        // For example, report.csv becomes report_csv, and a longer result keeps only its first 57
        // characters.
        return escape.substring(0, Math.min(MAX_TABLE_NAME_LENGTH, escape.length()));
    }

    /**
     * Generates id column name for data store table. This id used as unique ID of a record.
     */
    public static String getIdColumnName(String dataStoreName, boolean forceEscape) {
        // For example, orders gives ds_orders_id. Callers that need the name quoted in SQL pass
        // forceEscape as true.
        final String colName = replaceNonWordCharacters(String.format(ID_COLUMN_NAME, dataStoreName));
        return forceEscape ? escapeValue(colName) : colName;
    }

    public static int validateDataStoreName(String dataStoreName) {
        int result = VALIDATION_OK;
        // Checks run in this order and the first failure decides the code, so a blank name never
        // reaches the length or pattern test. The pattern accepts only ASCII letters, digits,
        // underscores and spaces.
        if (StringUtils.isBlank(dataStoreName)) {
            result = VALIDATION_ERROR_EMPTY;
        } else if (dataStoreName.length() > MAX_TABLE_NAME_LENGTH) {
            result = VALIDATION_ERROR_MAX_LENGHT;
        } else if (!dataStoreName.matches("^[\\w ]+$")) {
            result = VALIDATION_ERROR_SYMBOLS;
        }
        if (result > VALIDATION_OK) {
            logger.error("Invalid data store name, validation error = " + result);
        }
        return result;
    }

    public static ColumnValidationResult validateColumnName(String columnName) {
        // Only a space is rejected; other symbols pass, and a null name throws
        // NullPointerException.
        if (columnName.contains(" ")) {
            return ColumnValidationResult.INVALID_WITH_SPACE;
        }
        return ColumnValidationResult.VALID;
    }

    /**
     * Wraps the value in double quotes unless it already starts or ends with one.
     * For example, escapeValue("my_data_store") -> "\"my_data_store\""
     */
    public static String escapeValue(String value) {
        // A value with a quote at only one end is returned unchanged rather than wrapped.
        if (!value.startsWith("\"") && !value.endsWith("\"")) {
            return "\"" + value + "\"";
        }
        return value;
    }

    public static String replaceNonWordCharacters(String str) {
        return str.replaceAll("[^\\w]", "_");
    }


    public static String unescapeValue(String str) {
        return str.replaceAll("\"", "");
    }

    /**
     * @param name Data store name
     * @return new data store name which contains timestamp in format "150326041341" (yyMMddhhmmss).
     *         The name is trimmed from the middle to fit MAX_TABLE_NAME_LENGTH minus the archive suffix length
     */
    public static String getNameForSoftDelete(String name) {
        SimpleDateFormat format = new SimpleDateFormat(SOFT_DELETION_TIMESTAMP_FORMAT);
        String newName = name + "_del" + format.format(new Date());
        // 57 minus the 8-character archive suffix leaves 49, so the archive table name still fits.
        // When the new name is longer, abbreviateMiddle keeps its first 24 and last 24 characters
        // around one underscore, which keeps the whole _del suffix and its 12 digits.
        int abbreviateToLen = MAX_TABLE_NAME_LENGTH - ARCHIVE_TABLE_SUFFIX.length();
        return StringUtils.abbreviateMiddle(newName, "_", abbreviateToLen);
    }

    public enum ColumnValidationResult {
        VALID, INVALID_WITH_SPACE
    }
}
