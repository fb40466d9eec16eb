// Stand-in for Bukkit (org.bukkit.event.entity): an entity takes damage from another entity.
package org.bukkit.event.entity;

import java.util.Map;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageSource damageSource,
                                     Map<DamageModifier, Double> modifiers) {
        super(damagee, damageSource, modifiers);
        this.damager = damager;
    }

    /** The entity that dealt the hit directly (a projectile rather than its shooter). */
    public Entity getDamager() {
        return damager;
    }
}
