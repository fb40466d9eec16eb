// Stand-in for Bukkit (org.bukkit.event.player): a player is about to be kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    public enum Cause {
        UNKNOWN
    }

    public PlayerKickEvent(Player player) {
        super(player);
    }
}
