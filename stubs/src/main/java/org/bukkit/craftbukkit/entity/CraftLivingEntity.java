// Stand-in for CraftBukkit (org.bukkit.craftbukkit.entity): the Bukkit view of a living server entity.
package org.bukkit.craftbukkit.entity;

import net.minecraft.world.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements org.bukkit.entity.LivingEntity {
    public CraftLivingEntity(LivingEntity entity) {
        super(entity);
    }
}
