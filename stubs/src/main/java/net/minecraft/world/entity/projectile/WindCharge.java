// Stand-in for the Minecraft server (net.minecraft): a thrown wind charge that bursts where it hits, pushing living entities nearby away from the burst.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WindCharge extends Projectile {
    private static final double RADIUS = 2.5;

    public WindCharge(Level level, LivingEntity owner) {
        super(EntityTypes.WIND_CHARGE, level, owner, 1.5, 0.0);
    }

    /** Every living entity whose feet are within 2.5 blocks of the burst gets 1.1 blocks a tick of speed away from it. */
    @Override
    protected void onHit(Entity hit) {
        Vec3 at = position();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(RADIUS + 2.0))) {
            if (!e.isAlive() || e.position().distanceTo(at) > RADIUS) continue;
            Vec3 away = e.getBoundingBox().getCenter().subtract(at).normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(away.scale(1.1)));
        }
    }
}
