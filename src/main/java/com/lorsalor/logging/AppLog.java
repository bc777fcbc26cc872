/*
 * Routes app logging through one java.util.logging Logger and keeps tables that translate between
 * its levels, Android log priorities and one-letter tags. The static block fills the tables and
 * sets up the logger when the class loads, before any helper can run. Each helper forwards to logp
 * with a fixed level and passes the caller's tag as the source class name, which is how formatted
 * log text later gets the tag back.
 */
package com.lorsalor.logging;

import android.util.Log;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLog {
    public static final Logger logger = Logger.getLogger("com.lorsalor");
    // Android log priority to java.util.logging level
    public static final HashMap<Integer, Level> levelByValue = new HashMap<>();
    /**
     * One-letter tags keyed by level, used when log records are turned into text. Only the five
     * levels put in below have an entry.
     */
    public static final HashMap<Level, String> levelTag = new HashMap<>();

    static {
        HashMap<Level, Integer> levelMap = new HashMap<Level, Integer>();
        levelMap.put(Level.FINER, Log.VERBOSE);
        levelMap.put(Level.FINE, Log.DEBUG);
        levelMap.put(Level.INFO, Log.INFO);
        levelMap.put(Level.WARNING, Log.WARN);
        levelMap.put(Level.SEVERE, Log.ERROR);
        levelTag.put(Level.FINER, "V");
        levelTag.put(Level.FINE, "D");
        levelTag.put(Level.INFO, "I");
        levelTag.put(Level.WARNING, "W");
        levelTag.put(Level.SEVERE, "E");
        // Inverts levelMap so that an Android priority such as Log.WARN yields Level.WARNING. The
        // five priorities are distinct, so no entry overwrites another.
        for (java.util.Map.Entry<Level, Integer> entry : levelMap.entrySet()) {
            levelByValue.put(entry.getValue(), entry.getKey());
        }
        // Records go only to handlers attached to this logger and are not passed on to the root
        // logger's console handler.
        logger.setUseParentHandlers(false);
        // FINE lets debug() through, while FINER records are dropped.
        logger.setLevel(Level.FINE);
    }

    public static void debug(String tag, String msg) {
        logger.logp(Level.FINE, tag, null, msg, (Throwable) null);
    }

    public static void error(String tag, String msg, Exception e) {
        logger.logp(Level.SEVERE, tag, null, msg, e);
    }

    public static void warning(String tag, String msg, Exception e) {
        logger.logp(Level.WARNING, tag, null, msg, e);
    }

    public static void info(String tag, String msg, Throwable t) {
        logger.logp(Level.INFO, tag, null, msg, t);
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    /**
     * The format and its arguments are stored in the record unformatted; String.format is applied
     * only when the record is turned into text.
     */
    public static void info(String tag, String methodName, String format, Object... args) {
        logger.logp(Level.INFO, tag, methodName, format, args);
    }
}
