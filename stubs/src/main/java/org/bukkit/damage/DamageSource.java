// Stand-in for Bukkit (org.bukkit.damage): the cause of a damage event.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    /** The entity responsible (a projectile's shooter, not the projectile), or null. */
    Entity getCausingEntity();
}
