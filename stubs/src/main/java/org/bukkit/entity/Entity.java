// Stand-in for Bukkit (org.bukkit.entity): an entity (implemented by CraftEntity).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
    Location getLocation();

    /** The last damage event fired for this entity, or null. */
    EntityDamageEvent getLastDamageCause();
}
