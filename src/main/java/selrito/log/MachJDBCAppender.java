/*
 * Buffers log4j events and, once the buffer reaches bufferSize, lets the inherited flushBuffer
 * format each event and pass it to execute, which splits the row on the separator, converts fields
 * by the column types cached when the append session opened, and appends them to a Selrito table.
 * getStatement lazily opens the connection, the append session and the column metadata. Any open
 * or append failure sets stop_append, after which doAppend drops events and tries to reopen once
 * per retry window. Appended data is flushed once the interval has passed, and close flushes the
 * buffer and ends the append session.
 */
package selrito.log;

import com.selrito.jdbc.MachAppendCallback;
import com.selrito.jdbc.MachStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.LoggingEvent;

// Log4j JDBC appender that writes log events into a Selrito table through the append protocol
public class MachJDBCAppender extends JDBCAppender {
    // MachDatabase connection object
    private Connection conn = null;
    // MachDatabase statement object ( append object )
    private MachStatement stmt = null;
    // MachDatabase result set
    private ResultSet rs = null;
    // MachDatabase result set meta data
    private ResultSetMetaData rsmd = null;
    /**
     * Pattern given to setValues; the layout built from it turns each event into one
     * separator-delimited row.
     */
    private String values = null;
    // SQL query
    private String preparedSQL = null;
    // Table name
    private String sTableName = null;
    // Seperator
    private String sSeperator = "^";
    /**
     * Passed to executeAppendOpen as its error check count.
     */
    private int sErrorCheckCount = 100;
    /**
     * Compared in execute as sInterval*1000 against the elapsed milliseconds since the last flush.
     */
    private int sInterval = 3;  // time interval (second)
    /**
     * Seconds after a failed reopen before another attempt is allowed; with 0 or less, try_count
     * is never reset, so only one reopen is ever tried.
     */
    private int sRetry = 60;
    // SimpleDateFormat
    private SimpleDateFormat sdf = null;
    // Calendar
    private Calendar cal = null;
    // date time
    private long dt = -1;
    /**
     * Filled by getStatement: slot i holds the type and precision of table column i+1, for up to
     * 32 columns.
     */
    private int sColumnType[] = null;
    private int sColumnPrecision[] = null;

    /**
     * All three hold System.nanoTime values, so only their differences are meaningful.
     */
    private long thisTime = 0;
    private long lastFlushTime = 0;
    private long lastTryTime = 0;

    /**
     * stop_append is set by any open or append failure; try_count counts reopen attempts in the
     * current retry window.
     */
    private boolean stop_append = false;
    private int try_count = 0;

    // constructor
    public MachJDBCAppender()
    {
        // Unparsable dates are printed and skipped, so the layout must render DATE fields in this
        // exact form.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        cal = Calendar.getInstance();
        sColumnType = new int[32];
        sColumnPrecision = new int[32];
        // Starts the first flush interval at construction.
        lastFlushTime = System.nanoTime();
    }

    // overriding
    public synchronized void doAppend(LoggingEvent event) {
        if(stop_append == false) {
            // add the current event into buffer
            buffer.add(event);
            // flush the buffer when the size reaches buffer_size
            if (buffer.size() >= bufferSize) {
                super.flushBuffer();
            }
        }
        else {
            // While stopped, events are discarded rather than buffered, and at most one reopen is
            // tried per window.
            if(try_count < 1) {
                try {
                    try_count++;
                    stmt = getStatement();
                    lastTryTime = System.nanoTime();
                    if(stmt != null) {
                        System.out.println("selrito ok : appending data is started again.");
                        stop_append = false;
                    }
                }
                catch (java.sql.SQLException e) { }
            }
            else {
                if(sRetry > 0) {
                    // Example: with sRetry 60, try_count resets once more than 60000 ms have
                    // passed since the last attempt, and the next event tries again.
                    if((System.nanoTime() - lastTryTime)/1000000L > (sRetry*1000)) {
                        try_count = 0;
                    }
                }
            }
        }
    }

    /**
     * pSQL is one formatted log row, not SQL; a null statement makes the row silently dropped.
     */
    public synchronized void execute(String pSQL) throws java.sql.SQLException {
        stmt = getStatement();
        if(stmt != null) {
            int nColIndex = 0;
            ArrayList aRowValues = new ArrayList();
            // Pattern.quote makes "^" literal, and limit -1 keeps trailing empty fields, so "a^^"
            // yields three values.
            for (String sTemp : pSQL.split(Pattern.quote(sSeperator), -1)) {
                // Field k is typed by the entry for table column k+2, so column 1's metadata is
                // never applied to a field.
                if((this.sColumnType[nColIndex+1] == Types.DATE)) {
                    if(sTemp.length() > 0) {
                        try {
                            java.util.Date dt1 = sdf.parse(sTemp);
                            cal.setTime(dt1);
                            // Milliseconds times 1,000,000 give nanoseconds, e.g. 1500 ms becomes
                            // 1,500,000,000; an empty or unparsable field reuses the previous dt,
                            // initially -1.
                            dt = cal.getTimeInMillis()*1000000L;
                        }
                        catch(Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    aRowValues.add(dt);
                }
                else if(this.sColumnType[nColIndex+1] == Types.VARCHAR) {
                    // Precision is taken as the column's maximum length; longer text is cut to it
                    // and a warning is printed.
                    if(sTemp.length() > this.sColumnPrecision[nColIndex+1]) {
                        String sub = sTemp.substring(0, this.sColumnPrecision[nColIndex+1]);
                        System.err.println("selrito warning : length over - column size="+this.sColumnPrecision[nColIndex+1]+", data size="+sub.length()+", data=["+sub+"]");
                        aRowValues.add(sub);
                    }
                    else {
                        aRowValues.add(sTemp);
                    }
                }
                else {
                    aRowValues.add(sTemp);
                }
                nColIndex++;
            }

            try {
                int nRet = stmt.executeAppendData(rsmd, aRowValues);
                // A return of 2 restarts the flush clock.
                if(nRet == 2) {
                    lastFlushTime = System.nanoTime();
                }
            }
            catch(java.sql.SQLException e) {
                // Dropping both statement and connection makes the next getStatement reopen them
                // from scratch.
                if(stmt != null){
                    stmt.close();
                    stmt = null;
                }
                if(conn != null){
                    try {
                        conn.close();
                        conn = null;
                    }
                    catch (java.sql.SQLException ignored) {
                        conn = null;
                    }
                }
                System.out.println("selrito error : sending data is stopped. "+e.getMessage());
                // Later events take the discard-and-retry path in doAppend.
                stop_append = true;
            }

            thisTime = System.nanoTime();
            // flush the appended data once the interval has passed
            if(((thisTime-lastFlushTime)/1000000L) > (sInterval*1000)) {
                if(stmt != null){
                    if(stmt.executeAppendFlush() != 1) {
                        System.err.println("selrito error : append flush error");
                    }
                }
                // The clock is reset even when the flush failed or no statement was open.
                lastFlushTime = thisTime;
            }
        }
    }

    // overriding
    public void close() {
        // Remaining buffered rows are sent before the session ends; if stmt is null, the resulting
        // exception is swallowed.
        this.flushBuffer();
        try {
            stmt.executeAppendClose();
            System.out.println("success = " + stmt.getAppendSuccessCount()
                                            + ", failure = " + stmt.getAppendFailureCount());
            stmt.close();
        }
        catch (Exception ignored) {}
    }

    private synchronized Connection getSelritoConnection() throws SQLException {
        // The Selrito driver is registered only when no JDBC driver is registered at all.
        if (!DriverManager.getDrivers().hasMoreElements()) {
            setDriver("com.selrito.jdbc.MachDriver");
        }
        // An open connection is reused until execute discards it after an append failure.
        if (conn == null) {
            conn = DriverManager.getConnection(getURL(), databaseUser, databasePassword);
        }
        return conn;
    }

    /**
     * Returns the cached statement, or opens the connection and append session; returns null with
     * stop_append set when either cannot be opened.
     */
    private MachStatement getStatement() throws java.sql.SQLException {
        if (conn == null) {
            try {
                conn = getSelritoConnection();
            }
            catch (java.sql.SQLException e) {
                conn = null;
                System.out.println("selrito error : "+e.getMessage());
            }
            if(conn == null) {
                stop_append = true;
                return null;
            }
        }
        if(stmt == null) {
            stmt = (MachStatement) conn.createStatement();
            try {
                // Opens the append session on the table from setTable; its metadata supplies the
                // column list cached below.
                rs = stmt.executeAppendOpen(getTable(), sErrorCheckCount);
                rsmd = rs.getMetaData();
                // Rows the server rejects are reported through this callback instead of an
                // exception.
                MachAppendCallback callback = new MachAppendCallback() {
                    public void onAppendError(long nCode, String sMsg, String sData) {
                        System.out.format("selrito Append Error : [%05d - %s]\n%s\n", nCode, sMsg, sData);
                    }
                };
                stmt.executeSetAppendErrorCallback(callback);
                // Metadata columns are 1-based, so column colidx is stored at index colidx-1.
                for(int colidx=1;colidx<=rsmd.getColumnCount();colidx++){
                    sColumnType[colidx-1] = rsmd.getColumnType(colidx);
                    sColumnPrecision[colidx-1] = rsmd.getPrecision(colidx);
                }
            }
            catch(java.sql.SQLException e) {
                stmt.close();
                stmt = null;
                System.out.println("selrito error : "+e.getMessage());
                stop_append = true;
            }
            catch(Exception e) {
                stmt.close();
                stmt = null;
                System.out.println("selrito error : "+e.getMessage());
                stop_append = true;
            }
        }
        return stmt;
    }

    public String getValues(){
        return values;
    }
    public void setValues(String pattern){
        // Also installs the layout, so the pattern decides the fields and their order in each row.
        this.setLayout(new PatternLayout(pattern));
        this.values = pattern;
    }

    public String getTable() { return sTableName; }
    public void setTable(String sTable) { this.sTableName = sTable; }

    public String getSeperator() { return sSeperator; }
    /**
     * Taken literally when splitting, never as a regular expression.
     */
    public void setSeperator(String sSep) { this.sSeperator = sSep; }

    public int getInterval() { return sInterval; }
    public void setInterval(int t) { this.sInterval = t; }

    public int getRetry() { return sRetry; }
    public void setRetry(int t) { this.sRetry = t; }

}
