/*
 * Keeps one shared log threshold and filters every message through it before passing it to the
 * plugin's java.util.logging Logger. init stores the plugin and its Logger, then reload reads
 * settings.debug-level from the plugin config and parses it into a Level; setLevel can override it
 * later. Each output method compares its own level with the threshold using Level.allows, fills
 * {n} placeholders, and writes at severe, warning or info. Until init has run the Logger is null,
 * so every output method returns without writing.
 */
package net.evmetor.util;

import java.util.function.Supplier;
import java.util.logging.Logger;

import net.evmetor.EvmeTor;

/**
 * Lightweight leveled logger.
 *
 * Features:
 * - Levels: NONE, ERROR, WARN, INFO, DEBUG
 * - Config-driven (settings.debug-level)
 * - Lazy logging support
 * - Formatted messages ({0}, {1}, ...)
 * - Startup headers & sections
 * - Timing helper
 *
 * Defaults to INFO.
 */
public final class DebugLogger {

    /* ======================================================
       LEVEL ENUM
       ====================================================== */

    public enum Level {

        /**
         * With NONE as the threshold, allows fails for ERROR through DEBUG (0 is less than 1), so
         * every leveled method is silenced; only always still writes.
         */
        NONE(0),
        ERROR(1),
        WARN(2),
        INFO(3),
        DEBUG(4);

        /**
         * Rank compared by allows; a higher rank lets more messages through.
         */
        private final int level;

        Level(int level) {
            this.level = level;
        }

        /**
         * Passes when the threshold's rank is at least the request's. For example, a WARN (2)
         * threshold lets ERROR (1) and WARN (2) through but blocks INFO (3).
         */
        public boolean allows(Level requested) {
            return this.level >= requested.level;
        }

        public static Level parse(String value) {

            // A missing or blank setting falls back to INFO rather than failing.
            if (value == null || value.isEmpty()) {
                return INFO;
            }

            try {
                // Matching ignores case, so "debug" gives DEBUG. An unknown name such as "verbose"
                // makes valueOf throw, and the catch turns that into INFO.
                return Level.valueOf(value.toUpperCase());
            }
            catch (Exception ignored) {
                return INFO;
            }
        }
    }

    /* ======================================================
       FIELDS
       ====================================================== */

    private static EvmeTor plugin;
    /**
     * Set only by init; every output path checks it for null before writing.
     */
    private static Logger logger;

    /**
     * volatile, so a level written by reload or setLevel on one thread is seen by logging calls on
     * other threads without locking.
     */
    private static volatile Level currentLevel = Level.INFO;


    private DebugLogger() {}


    /* ======================================================
       INITIALIZATION
       ====================================================== */

    public static void init(EvmeTor pluginInstance) {

        // The plugin must be stored before reload runs, because reload returns early while the
        // plugin is null.
        plugin = pluginInstance;
        logger = pluginInstance.getLogger();

        reload();
    }


    public static void reload() {

        // A reload before init leaves the current level unchanged.
        if (plugin == null) {
            return;
        }

        String levelName =
                plugin.getConfig()
                      .getString("settings.debug-level", "INFO");

        currentLevel = Level.parse(levelName);
    }


    public static Level getLevel() {
        return currentLevel;
    }


    public static boolean isEnabled(Level requested) {
        return currentLevel.allows(requested);
    }


    /* ======================================================
       DYNAMIC CONTROL
       ====================================================== */

    /**
     * Changes the level at runtime.
     * Does NOT persist to config.
     */
    public static void setLevel(Level level) {

        if (level == null) {
            return;
        }

        currentLevel = level;

        // The notice is logged at INFO, so it is suppressed when the new level is NONE, ERROR or
        // WARN.
        info("Debug level changed to {0}", level.name());
    }


    /* ======================================================
       PUBLIC LOG METHODS
       ====================================================== */

    public static void debug(String message, Object... args) {
        log(Level.DEBUG, message, args);
    }


    public static void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }


    public static void warn(String message, Object... args) {
        log(Level.WARN, message, args);
    }


    public static void error(String message, Object... args) {
        log(Level.ERROR, message, args);
    }


    public static void error(
            String message,
            Throwable throwable,
            Object... args
    ) {

        // The message and the exception summary are written at severe. The full stack trace is
        // added only when DEBUG is also enabled.
        if (!isEnabled(Level.ERROR) || logger == null) {
            return;
        }

        logger.severe(format(message, args));

        if (throwable != null) {

            logger.severe(
                    throwable.getClass().getSimpleName()
                            + ": " + throwable.getMessage()
            );

            if (isEnabled(Level.DEBUG)) {
                // printStackTrace writes to standard error, not through the plugin Logger.
                throwable.printStackTrace();
            }
        }
    }


    /**
     * Always prints, regardless of the current level.
     */
    public static void always(String message, Object... args) {

        // The level is ignored here, but the Logger is still required, so nothing prints before
        // init.
        if (logger == null) {
            return;
        }

        logger.info(format(message, args));
    }


    /* ======================================================
       LAZY LOGGING
       ====================================================== */

    public static void debugLazy(Supplier<String> supplier) {

        // The supplier runs only after the check passes, so costly message building is skipped
        // when DEBUG is off. The text is written at info severity, like debug messages in log.
        if (!isEnabled(Level.DEBUG) || logger == null) {
            return;
        }

        logger.info(safeGet(supplier));
    }


    public static void infoLazy(Supplier<String> supplier) {

        if (!isEnabled(Level.INFO) || logger == null) {
            return;
        }

        logger.info(safeGet(supplier));
    }


    /* ======================================================
       STARTUP / LIFECYCLE HELPERS
       ====================================================== */

    public static void header(String title) {

        // always ignores the level, so this check alone stops headers from printing below INFO.
        if (!isEnabled(Level.INFO)) {
            return;
        }

        always("==== {0} ====", title);
    }


    public static void section(String title) {

        if (!isEnabled(Level.DEBUG)) {
            return;
        }

        debug("---- {0} ----", title);
    }


    /* ======================================================
       TIMING SUPPORT
       ====================================================== */

    public static long startTimer() {
        // nanoTime is only meaningful as a difference, so the result is meant to be passed back to
        // logTime.
        return System.nanoTime();
    }


    public static void logTime(long startNano, String label) {

        if (!isEnabled(Level.DEBUG)) {
            return;
        }

        // Integer division truncates; an elapsed time of 1,999,999 ns is reported as 1 ms.
        long ms =
                (System.nanoTime() - startNano) / 1_000_000L;

        debug("{0} completed in {1} ms", label, ms);
    }


    /* ======================================================
       INTERNAL CORE
       ====================================================== */

    private static void log(Level level, String message, Object... args) {

        if (!isEnabled(level) || logger == null) {
            return;
        }

        String formatted = format(message, args);

        // DEBUG and INFO both take the default branch and are written at info severity.
        switch (level) {

            case ERROR -> logger.severe(formatted);
            case WARN -> logger.warning(formatted);
            default -> logger.info(formatted);
        }
    }


    /**
     * Each {i} is replaced with the argument at position i, at every place it appears. For
     * example, format("{0} took {1} ms", "load", 12) gives "load took 12 ms". Placeholders with no
     * matching argument stay as written.
     */
    private static String format(String message, Object... args) {

        if (message == null) {
            // A null message becomes an empty line instead of throwing.
            return "";
        }

        if (args == null || args.length == 0) {
            return message;
        }

        String result = message;

        for (int i = 0; i < args.length; i++) {

            result = result.replace(
                    "{" + i + "}",
                    args[i] == null ? "null" : String.valueOf(args[i])
            );
        }

        return result;
    }


    /**
     * Any failure inside the supplier, including a null supplier, is turned into text so that lazy
     * logging never throws to its caller.
     */
    private static String safeGet(Supplier<String> s) {

        try {
            return s.get();
        }
        catch (Throwable t) {
            return "Log supplier failed: " + t.getMessage();
        }
    }

}
