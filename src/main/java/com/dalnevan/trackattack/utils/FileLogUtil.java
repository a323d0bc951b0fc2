/*
 * Appends lines of text to a single log file supplied by FileDataAccess, through one shared
 * instance.
 */
package com.dalnevan.trackattack.utils;

import com.dalnevan.trackattack.data.FileDataAccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogUtil {

    /**
     * Global instance.
     */
    public static FileLogUtil INSTANCE = new FileLogUtil();

    /**
     * Resolved once when INSTANCE is created. If it is null, appendLog does nothing.
     */
    private final File LOG;

    private FileLogUtil() {
        LOG = FileDataAccess.getLogFile();
    }

    public void appendLog(String text) {
        if (LOG != null) {
            if (!LOG.exists()) {
                try {
                    LOG.createNewFile();
                } catch (IOException e) {
                    //ignored, the append below fails as well
                }
            }
            // FileWriter in append mode keeps earlier lines. Each call adds the text plus a line
            // separator, and write failures are dropped silently.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(LOG, true))) {
                buf.append(text);
                buf.newLine();
                buf.flush();
                buf.close();
            } catch (IOException e) {
                //failed to append
            }
        }
    }
}
