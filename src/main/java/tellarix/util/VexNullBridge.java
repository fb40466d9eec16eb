package tellarix.util;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;

/**
 * Soft bridge to VexNull's mining and grief modules, resolved by name via
 * reflection: if VexNull is absent everything is a no-op, and a failed call
 * logs instead of crashing.
 */
public final class VexNullBridge {
    private VexNullBridge() {}

    /**
     * volatile, so a thread that reads looked as true also sees the Method fields written before
     * it.
     */
    private static volatile boolean looked;
    private static Method isMining, stopMine, stopGrief;

    private static void lookUp() {
        if (looked) return;
        synchronized (VexNullBridge.class) {
            if (looked) return;
            try {
                // isMining must be public; the stop methods may be non-public and are opened with
                // setAccessible.
                isMining = Class.forName("vexnull.NullMineHooks").getMethod("isMining", ServerPlayer.class);
                stopMine = method("vexnull.NullMine", "stop");
                stopGrief = method("vexnull.NullGrief", "stop");
            } catch (Throwable absent) {
                // If this lookup fails, stopMine and stopGrief are never looked up and stay null.
                isMining = null; // VexNull's mining module classes are absent
            }
            // Set even after a failure, so the reflection lookup runs only once.
            looked = true;
        }
    }

    private static Method method(String cls, String name) {
        try {
            Method m = Class.forName(cls).getDeclaredMethod(name, MinecraftServer.class, String.class);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether VexNull reports this bot as mining; false if VexNull is absent. */
    public static boolean isMining(ServerPlayer bot) {
        lookUp();
        if (isMining == null) return false;
        try {
            // A null result fails unboxing inside the try and yields false.
            return (Boolean) isMining.invoke(null, bot);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Stop VexNull's mining and grief modules for the given team. No-op if
     *  VexNull is absent. */
    public static void stop(MinecraftServer server, String team) {
        lookUp();
        // Each module is stopped on its own; a missing or failing one does not skip the other.
        for (Method m : new Method[]{stopMine, stopGrief}) {
            if (m == null) continue;
            try {
                m.invoke(null, server, team);
            } catch (Throwable t) {
                TellaRix.LOGGER.warn("[TellaRix] could not stop VexNull's {} for {}: {}",
                        m.getDeclaringClass().getSimpleName(), team, t.toString());
            }
        }
    }
}
