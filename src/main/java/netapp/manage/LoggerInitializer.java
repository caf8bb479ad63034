/*
 * Reads one optional properties file and builds a log4j configuration in code, then starts the
 * given context with it. The root logger is OFF with no appender, or, when a level is given, at
 * that level with a single file appender. initiateLogger calls getLogLocation once and uses the
 * result for both the settings path and the log path, so both always sit under the same folder.
 */
package netapp.manage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Configures the logging context of {@link ExtendedLoggerManager}. Messages go to
 * &lt;log location&gt;/logs/nmsdk.log at the level that the line "level=..." of
 * &lt;log location&gt;/etc/log.properties gives; without that file the root level is OFF
 * and nothing is written. The log location is NMSDK_LOG_LOCATION, else C:\nmsdk on
 * Windows and /var/log/nmsdk elsewhere, as for the logrotate call of ExtendedLoggerManager.
 */
public class LoggerInitializer {
    /**
     * Name of the settings file in &lt;log location&gt;/etc.
     */
    static final String SETTINGS_FILE = "log.properties";

    /**
     * Configure and start the given context.
     *
     * @param context  the context to configure
     */
    public void initiateLogger(LoggerContext context) {
        String separator = File.separator;
        String location = getLogLocation();
        Properties settings = new Properties();
        // Try-with-resources closes the stream. A missing or unreadable file leaves settings
        // empty, so level below is null.
        try (FileInputStream in = new FileInputStream(location + separator + "etc" + separator + SETTINGS_FILE)) {
            settings.load(in);
        } catch (IOException e) {
            // no settings: logging stays off
        }
        String level = settings.getProperty("level");

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        // This OFF root with no appender is replaced only when a level was read.
        RootLoggerComponentBuilder root = builder.newRootLogger(Level.OFF);
        if (null != level) {
            builder.add(builder.newAppender("nmsdk", "File")
                    .addAttribute("fileName", location + separator + "logs" + separator + "nmsdk.log")
                    .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d %-5p %m%n")));
            // Level.toLevel ignores case and falls back to INFO for text that names no level, so
            // "level=verbose" logs at INFO and "level=warn" at WARN.
            root = builder.newRootLogger(Level.toLevel(level, Level.INFO)).add(builder.newAppenderRef("nmsdk"));
        }
        builder.add(root);
        context.start(builder.build());
    }

    /**
     * The folder that holds etc/ and logs/.
     */
    static String getLogLocation() {
        String nmsdkLogLocation = System.getenv("NMSDK_LOG_LOCATION");
        // A value that is blank after trimming counts as unset; any other value is returned
        // untrimmed.
        if (nmsdkLogLocation != null && !nmsdkLogLocation.trim().isEmpty()) {
            return nmsdkLogLocation;
        }
        // Any os.name holding "win" in any case selects the drive path.
        if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
            return "C:" + File.separator + "nmsdk";
        }
        return File.separator + "var" + File.separator + "log" + File.separator + "nmsdk";
    }
}
