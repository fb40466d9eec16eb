// Stand-in for the Minecraft server (net.minecraft): an end crystal entity, set off by any hurt.
package net.minecraft.world.entity.boss.enderdragon;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public class EndCrystal extends Entity {
    public EndCrystal(Level level, double x, double y, double z) {
        super(EntityTypes.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    /** A hit from an entity fires EntityDamageByEntityEvent; unless cancelled, the crystal goes in an explosion of power 6, blamed on whoever hurt it. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        if (source.getDirectEntity() != null) {
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(CraftEntity.of(source.getDirectEntity()), CraftEntity.of(this),
                    () -> CraftEntity.of(source.getEntity()), Map.of(EntityDamageEvent.DamageModifier.BASE, (double) amount));
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
        }
        discard();
        level.explode(new DamageSource(DamageTypes.EXPLOSION, this, source.getEntity()), getX(), getY(), getZ(), 6.0F);
        return true;
    }
}
