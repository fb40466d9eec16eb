// Stand-in for Bukkit (org.bukkit.event.entity): a living entity dies.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;

/**
 * Unlike Bukkit's, carries no drops or dropped experience.
 */
public class EntityDeathEvent extends EntityEvent {
    private final DamageSource damageSource;

    public EntityDeathEvent(LivingEntity entity, DamageSource damageSource) {
        super(entity);
        this.damageSource = damageSource;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }
}
