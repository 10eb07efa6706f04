/*
 * Configures a java.util.logging logger to write messages of every level both to the console and
 * to rotating log files in an Iprd folder on external storage.
 */
package com.prirorel.federatedid;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class IPRD_SYS_Log {

    public static void loggerSetUp(Logger LOG) {
        // reset removes the handlers from every logger the manager knows of, so only the two
        // handlers added below remain. Repeated calls therefore do not stack handlers on those
        // loggers.
        LogManager.getLogManager().reset();
        LOG.setLevel(Level.ALL);
        try {
            File logDir = new File(Environment.getExternalStorageDirectory() + "/Iprd/");
            if (!logDir.exists()) {
                // mkdir creates only the final Iprd directory, so it relies on the storage root
                // already existing.
                logDir.mkdir();
            }
            File logFile = new File(logDir + "/" + "iprd_sys_a_log.log");
            // Each file is capped at 10485760 bytes (10 MiB), and up to 10 files rotate. The
            // pattern has no %g and the count is above one, so FileHandler appends a generation
            // number after a dot. The final true makes it append to existing logs instead of
            // truncating them.
            FileHandler fileHandler = new FileHandler(logFile.getAbsolutePath(), 10485760, 10, true);
            fileHandler.setFormatter(new SimpleFormatter());
            fileHandler.setLevel(Level.ALL);

            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(new SimpleFormatter());
            consoleHandler.setLevel(Level.ALL);

            // finally we can add the console and file handlers to the logger
            LOG.addHandler(consoleHandler);
            LOG.addHandler(fileHandler);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "File Logger not working", e);
        }
    }

}
