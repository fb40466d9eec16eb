// Stand-in for the Minecraft server (net.minecraft): an arrow shot from a bow or crossbow, hurting what it hits by twice its speed.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Arrow extends Projectile {
    private final float damage;

    public Arrow(Level level, LivingEntity owner, double speed) {
        super(EntityTypes.ARROW, level, owner, speed, 0.05);
        this.damage = (float) Math.ceil(2.0 * speed);
    }

    @Override
    protected void onHit(Entity hit) {
        if (hit != null && level() instanceof ServerLevel level)
            hit.hurtServer(level, new DamageSource(DamageTypes.ARROW, this, getOwner()), damage);
    }
}
