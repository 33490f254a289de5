/*
 * Lets JDBC row mapping store null instead of a primitive default. Call setNullIfNull right after
 * the getter, because wasNull reports only on the last column read.
 */
package com.dorsadex.utils.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

public final class RowMapperUtils {
    private RowMapperUtils(){}

    /**
     * Depending on the latest read state of JDBC {@link ResultSet} passes null to the consumer.
     */
    public static <T> void setNullIfNull(ResultSet rs, Consumer<T> consumer) throws SQLException {
        if(rs.wasNull()) {
            consumer.accept(null);
        }
    }
}
