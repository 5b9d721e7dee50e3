/*
 * Configures log4j with MachJDBCAppender under the name M and root logger INFO, logs through it,
 * then checks the rows with SQL over a connection of its own and the appender's messages in
 * captured System.out. start() needs a free port, a fresh H2 base directory, the driver loaded and
 * the log table made before anything connects. A separate connection sees only committed rows, so
 * most tests call LogManager.resetConfiguration(), which closes the appender, before they count
 * rows.
 */
package selrito.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each job of the appender as log4j loads it, through the stand-in driver on an H2 TCP server.
public class MachJDBCAppenderTest {
    /**
     * Holds everything printed to System.out after start(); the tests look for the appender's
     * messages here.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final Logger log = Logger.getLogger("test");
    private String dir;
    private int port;
    private Server server;

    @Before
    public void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dir = Files.createTempDirectory("selrito").toString();
        startServer();
        // Loading the class runs its static block, which registers the driver with DriverManager;
        // the query on the next line needs that.
        Class.forName("com.selrito.jdbc.MachDriver");
        query("CREATE TABLE log(ts TIMESTAMP, lvl VARCHAR(5), msg VARCHAR(5), n INT)");
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stop() {
        LogManager.resetConfiguration();
        System.setOut(stdout);
        server.stop();
    }

    private void startServer() throws Exception {
        server = Server.createTcpServer("-tcpPort", "" + port, "-ifNotExists", "-baseDir", dir).start();
    }

    private void configure(String options) throws Exception {
        Properties p = new Properties();
        // Every line gets the prefix log4j.appender.M., and the options come after the defaults; a
        // later duplicate key wins in Properties.load, so a test's separator or values line
        // replaces the default one.
        p.load(new StringReader(("driver=com.selrito.jdbc.MachDriver\nURL=jdbc:selrito://localhost:" + port + "/log\n"
                + "user=sa\npassword=\ntable=log\nlayout=org.apache.log4j.PatternLayout\nvalues=%d{yyyy-MM-dd HH:mm:ss SSS}^%p^%m\n" + options).replaceAll("(?m)^", "log4j.appender.M.")
                + "\nlog4j.appender.M=selrito.log.MachJDBCAppender\nlog4j.rootLogger=INFO, M"));
        PropertyConfigurator.configure(p);
    }

    private String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:selrito://localhost:" + port + "/log", "sa", "")) {
            Statement s = c.createStatement();
            // Gives column 1 of the first row, or null when the statement yields no result set, as
            // CREATE TABLE does, or no rows.
            return s.execute(sql) && s.getResultSet().next() ? s.getResultSet().getString(1) : null;
        }
    }

    @Test
    public void appendsEventsAsRows() throws Exception {
        configure("seperator=|\nvalues=%d{yyyy-MM-dd HH:mm:ss SSS}|%p|%m");
        Timestamp before = new Timestamp(System.currentTimeMillis());
        log.info("short|1");
        log.warn("too long|2");
        log.info("|3");
        Timestamp after = new Timestamp(System.currentTimeMillis());
        LogManager.resetConfiguration();
        // With | as separator, "short|1" fills msg and n with short and 1, "|3" leaves msg empty
        // (hence two spaces), and "too long" is expected cut to the five characters of msg.
        assertEquals("INFO short 1,WARN too l 2,INFO  3", query("SELECT LISTAGG(lvl || ' ' || msg || ' ' || n, ',') WITHIN GROUP (ORDER BY n)"
                + " FROM log WHERE ts BETWEEN '" + before + "' AND '" + after + "'"));
    }

    @Test
    public void flushesEveryInterval() throws Exception {
        configure("interval=0");
        Thread.sleep(5);
        log.info("a^1");
        assertEquals("1", query("SELECT COUNT(*) FROM log"));
        LogManager.resetConfiguration();
        configure("interval=100");
        Thread.sleep(5);
        log.info("b^2");
        // With interval=100 the second row is not yet committed, so the query's separate
        // connection still counts one; closing the appender on the next line commits it.
        assertEquals("1", query("SELECT COUNT(*) FROM log"));
        LogManager.resetConfiguration();
        assertEquals("2", query("SELECT COUNT(*) FROM log"));
    }

    @Test
    public void stopsOnLostServerAndRetries() throws Exception {
        configure("interval=0\nretry=1");
        log.info("a^1");
        // Stopping the server breaks the appender's connection; startServer() later reuses the
        // port and directory, so row a survives.
        server.stop();
        log.info("b^2");
        log.info("c^3");
        assertTrue(out.toString().contains("selrito error : sending data is stopped."));
        startServer();
        Thread.sleep(1100);
        for (int i = 0; i < 5 && !out.toString().contains("appending data is started again"); i++) {
            log.info("d^4");
        }
        log.info("e^5");
        LogManager.resetConfiguration();
        assertEquals("1", query("SELECT COUNT(*) FROM log WHERE n = 5"));
        out.reset();
        configure("table=log2");
        log.info("f^6");
        assertTrue(out.toString().contains("selrito error : "));
        // f failed because log2 did not exist; copying log gives log2 the same columns, so g can
        // be appended.
        query("CREATE TABLE log2 AS SELECT * FROM log");
        log.info("g^7");
        assertTrue(out.toString().contains("appending data is started again"));
    }

    @Test
    public void reportsRefusedRows() throws Exception {
        configure("");
        log.info("a^1");
        // "x" cannot go into the INT column n, so this row is refused while the other two count as
        // successes.
        log.info("b^x");
        log.info("c^3");
        LogManager.resetConfiguration();
        assertTrue(out.toString().contains("selrito Append Error"));
        assertTrue(out.toString().contains("success = 2, failure = 1"));
        assertEquals("2", query("SELECT COUNT(*) FROM log"));
    }
}
