// Stand-in for Paper (com.destroystokyo.paper.event.entity): mobs are about to spawn naturally around a player; cancelling stops it.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerNaturallySpawnCreaturesEvent extends PlayerEvent implements Cancellable {
    public PlayerNaturallySpawnCreaturesEvent(Player player) {
        super(player);
    }
}
