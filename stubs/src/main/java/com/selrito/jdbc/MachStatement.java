// Stand-in for the Selrito JDBC driver: a statement with the append protocol, storing the rows in H2.
package com.selrito.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingStatement;
import org.h2.tools.SimpleResultSet;

public class MachStatement extends DelegatingStatement {
    private PreparedStatement insert;
    private MachAppendCallback callback;
    private int errorCheckCount;
    private int pending;
    private long success;
    private long failure;

    public MachStatement(DelegatingConnection<?> conn, Statement stmt) {
        super(conn, stmt);
    }

    // Column 1 is the server's arrival time, then the table's columns; a TIMESTAMP is a Selrito DATE.
    public ResultSet executeAppendOpen(String table, int errorCheckCount) throws SQLException {
        ResultSetMetaData columns = executeQuery("SELECT * FROM " + table + " WHERE 1=0").getMetaData();
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("_ARRIVAL_TIME", Types.DATE, 0, 0);
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            int type = columns.getColumnType(i);
            rs.addColumn(columns.getColumnName(i), type == Types.TIMESTAMP ? Types.DATE : type, columns.getPrecision(i), columns.getScale(i));
            if (i > 1) {
                marks.append(",?");
            }
        }
        getDelegate().getConnection().setAutoCommit(false);
        insert = getDelegate().getConnection().prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")");
        this.errorCheckCount = errorCheckCount;
        return rs;
    }

    public void executeSetAppendErrorCallback(MachAppendCallback callback) {
        this.callback = callback;
    }

    // Item i of the values goes into meta data column i+2; a Long for a DATE is nanoseconds since the epoch.
    public int executeAppendData(ResultSetMetaData rsmd, ArrayList values) throws SQLException {
        try {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (rsmd.getColumnType(i + 2) == Types.DATE) {
                    value = new Timestamp((Long) value / 1000000L);
                }
                insert.setObject(i + 1, value);
            }
            insert.executeUpdate();
        }
        catch (SQLNonTransientConnectionException e) {
            throw e;
        }
        catch (SQLException e) {
            failure++;
            if (callback != null) {
                callback.onAppendError(e.getErrorCode(), e.getMessage(), values.toString());
            }
            return 1;
        }
        success++;
        if (++pending < errorCheckCount) {
            return 1;
        }
        executeAppendFlush();
        return 2;
    }

    public int executeAppendFlush() throws SQLException {
        insert.getConnection().commit();
        pending = 0;
        return 1;
    }

    public void executeAppendClose() throws SQLException {
        executeAppendFlush();
        insert.close();
    }

    public long getAppendSuccessCount() {
        return success;
    }

    public long getAppendFailureCount() {
        return failure;
    }
}
