package tellarix.util;

import org.slf4j.Logger;

import tellarix.BotSettings;

/**
 * Log gates keyed on {@link BotSettings#gameLogs}. The guard is a compare, no
 * string building.
 */
public final class VexLog {
    private VexLog() {}

    /** Emit only under DETAILED. Args still get evaluated, so keep the hot-path
     *  call sites to a plain string/number, not a method call. */
    public static void detail(Logger log, String fmt, Object... args) {
        // When not DETAILED nothing is formatted, though the arguments were already built.
        if (BotSettings.gameLogs == BotSettings.GameLogs.DETAILED) {
            log.info(fmt, args);
        }
    }

    /** True when detailed logging is enabled (DETAILED only). */
    public static boolean detailOn() {
        return BotSettings.gameLogs == BotSettings.GameLogs.DETAILED;
    }

    /** Emit unless SIMPLE (the minimal-noise profile keeps only always()). */
    public static void brief(Logger log, String fmt, Object... args) {
        // Every profile other than SIMPLE logs, DETAILED included.
        if (BotSettings.gameLogs != BotSettings.GameLogs.SIMPLE) log.info(fmt, args);
    }

    /** Emit in every profile. */
    public static void always(Logger log, String fmt, Object... args) {
        log.info(fmt, args);
    }
}
