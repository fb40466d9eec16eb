package tellarix.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;

/** Events other parts of TellaRix (and add-ons) can listen to. */
public final class TellaRixEvents {

    /** Told when a player, bot or human, dies. */
    @FunctionalInterface
    public interface DeathListener {
        /** {@code killer} is null when no other player caused the death. */
        void onDeath(ServerPlayer victim, ServerPlayer killer);
    }

    private static final List<DeathListener> DEATH = new CopyOnWriteArrayList<>();

    private TellaRixEvents() {}

    public static void registerDeathListener(DeathListener listener) {
        if (listener != null) DEATH.add(listener);
    }

    /** Runs every death listener in registration order; one that throws is logged and the rest
     *  still run. */
    public static void fireDeath(ServerPlayer victim, ServerPlayer killer) {
        if (victim == null) return;
        for (DeathListener l : DEATH) {
            try {
                l.onDeath(victim, killer);
            } catch (RuntimeException e) {
                TellaRix.LOGGER.error("[TellaRix] A death listener failed", e);
            }
        }
    }
}
