/*
 * Each case starts a child JVM with this class path and NMSDK_LOG_LOCATION set to a temp folder,
 * then inspects the files the child left there. The first run has no settings; the second has
 * level=warn and a logrotate config of size 1k keeping two rotations.
 */
package netapp.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The logging context is made once per JVM from NMSDK_LOG_LOCATION, so each case runs a JVM of
 * its own with that location.
 */
class LoggingTest {
    /** Logs below and at the level warn, enough to pass 1k. */
    public static class Child {
        public static void main(String[] args) {
            for (int i = 0; i < 30; i++) {
                ExtendedLoggerManager.logMessage("info", "below the level " + i, Child.class.getName());
                ExtendedLoggerManager.logMessage("warn", "at the level " + i + " ..........................................",
                        Child.class.getName());
            }
        }
    }

    private static void runChild(Path location) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Child.class.getName()).inheritIO();
        pb.environment().put("NMSDK_LOG_LOCATION", location.toString());
        // A non-zero exit of the child fails the test, and inheritIO shows the child's output
        // here.
        assertEquals(0, pb.start().waitFor());
    }

    @Test
    void logsAtTheSetLevelAndRotates(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("logs/nmsdk.log");
        runChild(dir);
        // No file exists because no appender is built while the root level stays OFF.
        assertFalse(Files.exists(log), "without settings logging is off");

        Files.createDirectories(dir.resolve("etc"));
        Files.writeString(dir.resolve("etc/log.properties"), "level=warn\n");
        Files.writeString(dir.resolve("etc/logrotatescript.config"),
                log + " {\n    size 1k\n    rotate 2\n    copytruncate\n}\n");
        runChild(dir);

        Path rotated = dir.resolve("logs/nmsdk.log.1");
        assertTrue(Files.exists(rotated), "logrotate rotated the log past 1k");
        // The rotated and current logs are read together, because the last warn line may land in
        // either one.
        String logged = Files.readString(rotated) + Files.readString(log);
        assertTrue(logged.contains("WARN  at the level 29"), logged);
        // This would fail if info lines passed the warn level.
        assertFalse(logged.contains("below the level"), logged);
        assertTrue(Files.size(log) < 2048);
    }
}
