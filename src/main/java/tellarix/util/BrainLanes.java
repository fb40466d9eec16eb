package tellarix.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.world.entity.Entity;

/**
 * Think cadence and worker lanes for bot brains.
 *
 * {@link Slot} is a per-cognition cooldown gate. {@link #MEDIUM} and
 * {@link #LOW} are think intervals in ticks. Heavy work can be handed to the
 * daemon worker lanes below.
 */
public final class BrainLanes {

	/** Think interval in ticks for medium-cadence cognition. */
	public static final int MEDIUM = 4;
	/** Think interval in ticks for low-cadence cognition. */
	public static final int LOW = 10;

	/** Shared single-thread daemon lane, below-normal priority. */
	public static final ExecutorService MEDIUM_THREAD = worker("TellaRix-Medium", 4);

	/** Shared single-thread daemon lane, lowest priority. */
	public static final ExecutorService LOW_THREAD = worker("TellaRix-Low", Thread.MIN_PRIORITY);

	private BrainLanes() {
	}

	/**
	 * Each call builds its own executor, so tasks run one at a time in submission order. Daemon
	 * threads do not keep the JVM alive at shutdown.
	 */
	private static ExecutorService worker(String name, int priority) {
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			t.setPriority(priority);
			return t;
		});
	}

	/**
	 * A per-cognition cooldown gate: returns {@code true} at most once per game
	 * tick, on ticks phase-staggered by entity id so throttled brains spread
	 * their load across ticks, or whenever two full intervals have passed since
	 * the last firing. State is per holder, so two bots thinking the same
	 * cognition never share its cadence.
	 */
	public static final class Slot {
		/**
		 * Starts far in the past so the first due() call fires at once through the two-interval
		 * rule.
		 */
		private long at = -1_000_000L;

		public boolean due(Entity e, int every) {
			long now = e.level().getGameTime();
			// The same tick never fires twice, even when due() is called repeatedly.
			if (now == at) return false;
			// After an off-interval skip, force the next slot tick instead of
			// riding out two (or more) full cooldowns of dead air.
			if (now - at >= 2L * every || Math.floorMod(now + e.getId(), every) == 0) {
				at = now;
				return true;
			}
			return false;
		}
	}
}
