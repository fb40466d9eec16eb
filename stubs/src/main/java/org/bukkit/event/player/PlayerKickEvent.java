// Stand-in for Bukkit (org.bukkit.event.player): a player is about to be kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    public enum Cause {
        UNKNOWN
    }

    private final Cause cause;
    private boolean cancelled;

    public PlayerKickEvent(Player player, Cause cause) {
        super(player);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
