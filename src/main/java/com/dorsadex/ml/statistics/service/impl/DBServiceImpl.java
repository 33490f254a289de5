/*
 * Checks whether a table exists by querying JDBC database metadata on a new connection, which
 * try-with-resources closes. Any SQLException is reported as false.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.service.DBService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DBServiceImpl implements DBService {

    @Autowired
    private DataSource dataSource;

    @Override
    public boolean checkIfTableExists(String tableName) {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The name is passed as a JDBC table name pattern, so "_" and "%" act as wildcards.
            // Whether case must match depends on the driver.
            ResultSet rs = metaData.getTables(null, null, tableName, null);
            return rs.next();
        } catch (SQLException e) {
            return false;
        }
    }
}
