import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

// The host application's part: logs each argument, then closes log4j and so the appender.
public class LogExample {
    public static void main(String[] args) {
        Logger log = Logger.getLogger(LogExample.class);
        for (String line : args) {
            log.info(line);
        }
        // Closes every appender, so rows still held reach the table before exit.
        LogManager.shutdown();
    }
}
