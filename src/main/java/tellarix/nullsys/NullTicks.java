/*
 * Delays Runnables by server ticks. later stores each task with an absolute due tick taken from
 * the server's tick count, and serverTick, called once per tick, removes every due entry under the
 * list's lock and runs them outside it. A Throwable from one task is logged and does not stop the
 * rest, and clear drops all pending tasks.
 */
package tellarix.nullsys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import tellarix.TellaRix;

public final class NullTicks {

    private NullTicks() {
    }

    private record Entry(long due, Runnable task) {
    }

    private static final List<Entry> PENDING = new ArrayList<>();

    public static void later(MinecraftServer server, int ticks, Runnable task) {
        // A negative delay is clamped to zero, so the task runs on the next serverTick whose tick
        // count has reached due.
        long due = server.getTickCount() + Math.max(0, ticks);
        synchronized (PENDING) {
            PENDING.add(new Entry(due, task));
        }
    }

    public static void clear() {
        synchronized (PENDING) {
            PENDING.clear();
        }
    }

    public static int pending() {
        synchronized (PENDING) {
            return PENDING.size();
        }
    }

    /** debug logging, enabled with -Dvexbot.nulldebug=true */
    private static final boolean DEBUG = Boolean.getBoolean("tellarix.nulldebug");

    private static long beats;

    public static void serverTick(MinecraftServer server) {
        long now = server.getTickCount();
        if (DEBUG && (++beats % 40L) == 0L) {
            TellaRix.LOGGER.info("[TellaRix] [TicksDBG] beat now={} pending={}", now, pending());
        }
        List<Runnable> due = null;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            // Walking backwards keeps removals from shifting the entries not yet visited, but it
            // collects due tasks in reverse insertion order.
            for (int i = PENDING.size() - 1; i >= 0; i--) {
                if (PENDING.get(i).due() <= now) {
                    if (due == null) due = new ArrayList<>();
                    due.add(PENDING.remove(i).task());
                }
            }
        }
        // Tasks run after the lock is released; any task they schedule goes into PENDING and is
        // picked up on a later call.
        if (due == null) return;

        if (DEBUG) {
            TellaRix.LOGGER.info("[TellaRix] [TicksDBG] now={} running={} left={}", now, due.size(), pending());
        }
        // The reverse loop undoes the reversed collection, so tasks run in the order they were
        // added.
        for (int i = due.size() - 1; i >= 0; i--) {
            try {
                due.get(i).run();
            } catch (Throwable t) {
                TellaRix.LOGGER.error("[TellaRix] a scheduled null task failed", t);
            }
        }
    }
}
