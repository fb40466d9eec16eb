// Stand-in for Bukkit (org.bukkit.entity): a player (implemented by CraftPlayer).
package org.bukkit.entity;

public interface Player extends LivingEntity {
    String getName();

    boolean isSneaking();
}
