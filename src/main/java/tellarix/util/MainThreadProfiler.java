/*
 * Gives code running on the thread that called started access to that profiler: current returns
 * the filler only on that same thread, and null on any other thread or after stopped. A single
 * volatile slot holds it, so a later started call from any thread replaces it.
 */
package tellarix.util;

import net.minecraft.util.profiling.ProfilerFiller;

public final class MainThreadProfiler {

    private static volatile Active active;

    private MainThreadProfiler() {
    }

    public static void started(ProfilerFiller filler) {
        active = new Active(Thread.currentThread(), filler);
    }

    public static void stopped() {
        Active a = active;
        if (a != null && a.thread == Thread.currentThread())
            active = null;
    }

    public static ProfilerFiller current() {
        Active a = active;
        return a != null && a.thread == Thread.currentThread() ? a.filler : null;
    }

    private record Active(Thread thread, ProfilerFiller filler) {
    }
}
