// Stand-in for the Selrito JDBC driver: opens jdbc:selrito://host:port/name on an H2 TCP server
// at host:port, which plays the Selrito server.
package com.selrito.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;

public class MachDriver extends org.h2.Driver {
    private static final String PREFIX = "jdbc:selrito:";

    static {
        try {
            DriverManager.registerDriver(new MachDriver());
        }
        catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return new DelegatingConnection<Connection>(super.connect("jdbc:h2:tcp:" + url.substring(PREFIX.length()), info)) {
            public Statement createStatement() throws SQLException {
                return new MachStatement(this, getDelegate().createStatement());
            }
        };
    }
}
