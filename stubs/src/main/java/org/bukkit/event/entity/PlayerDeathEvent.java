// Stand-in for Bukkit (org.bukkit.event.entity): a player dies.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;

/**
 * No death message, unlike Bukkit's.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player, DamageSource damageSource) {
        super(player, damageSource);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }
}
