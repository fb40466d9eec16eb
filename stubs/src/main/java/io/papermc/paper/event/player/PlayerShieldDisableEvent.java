// Stand-in for Paper (io.papermc.paper.event.player): a player's shield is disabled for a cooldown (ticks) listeners may change.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerShieldDisableEvent extends PlayerEvent {
    private int cooldown;

    public PlayerShieldDisableEvent(Player player, int cooldown) {
        super(player);
        this.cooldown = cooldown;
    }

    public int getCooldown() {
        return cooldown;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }
}
