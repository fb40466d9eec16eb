// Stand-in for the Minecraft server (net.minecraft): a TNT minecart, set off by a shot.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class MinecartTNT extends Entity {
    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    /** Hit by a projectile, it goes in an explosion of power 4, blamed on the shooter; other hurts do nothing. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || !(source.getDirectEntity() instanceof Projectile)) return false;
        discard();
        level.explode(new DamageSource(DamageTypes.EXPLOSION, this, source.getEntity()), getX(), getY(), getZ(), 4.0F);
        return true;
    }
}
