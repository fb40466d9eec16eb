// Stand-in for Bukkit (org.bukkit.event.entity): a thrown potion splashes onto living entities.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class PotionSplashEvent extends EntityEvent {
    /**
     * Unlike Bukkit's, holds no per-entity intensity to read or change.
     */
    private final Collection<LivingEntity> affected;

    public PotionSplashEvent(Entity potion, Collection<LivingEntity> affected) {
        super(potion);
        this.affected = List.copyOf(affected);
    }

    public Entity getPotion() {
        return entity;
    }

    public Collection<LivingEntity> getAffectedEntities() {
        return affected;
    }
}
