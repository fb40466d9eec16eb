// Stand-in for Bukkit (org.bukkit.event.player): a player right-clicks a point on an entity (own listeners, apart from PlayerInteractEntityEvent's).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    public PlayerInteractAtEntityEvent(Player player, Entity rightClicked) {
        super(player, rightClicked);
    }
}
