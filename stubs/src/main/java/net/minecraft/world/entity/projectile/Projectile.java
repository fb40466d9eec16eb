// Stand-in for the Minecraft server (net.minecraft): a shot or thrown thing that flies in a line, slowed and pulled down, until it hits a block or a pickable entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private final LivingEntity owner;
    private final double gravity;

    /** Leaves the owner's eyes along its look at {@code speed} blocks a tick. */
    protected Projectile(EntityType<? extends Projectile> type, Level level, LivingEntity owner, double speed, double gravity) {
        super(type, level);
        this.owner = owner;
        this.gravity = gravity;
        setPos(owner.getEyePosition());
        setDeltaMovement(owner.getLookAngle().scale(speed));
    }

    public LivingEntity getOwner() { return owner; }

    /** Moves along its flight in small steps; the first pickable entity (not the owner) or solid block in the way ends it. */
    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        Vec3 from = position(), to = from.add(v);
        Entity hit = null;
        double best = Double.MAX_VALUE;
        for (Entity e : level().getEntitiesOfClass(Entity.class, getBoundingBox().expandTowards(v).inflate(1.0))) {
            if (e == owner || !e.isPickable() || !e.isAlive()) continue;
            Vec3 at = e.getBoundingBox().inflate(0.3).clip(from, to).orElse(null);
            if (at != null && at.distanceToSqr(from) < best) { best = at.distanceToSqr(from); hit = e; }
        }
        int steps = (int) Math.ceil(v.length() / 0.25);
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.add(v.scale((double) i / steps));
            if (hit != null && at.distanceToSqr(from) >= best) break;
            if (level().getBlockState(BlockPos.containing(at)).isSolid()) {
                setPos(at);
                onHit(null);
                discard();
                return;
            }
        }
        if (hit != null) {
            setPos(from.add(v.normalize().scale(Math.sqrt(best))));
            onHit(hit);
            discard();
            return;
        }
        setPos(to);
        setDeltaMovement(v.scale(0.99).add(0, -gravity, 0));
        if (tickCount > 200) discard();
    }

    /** The end of the flight here: {@code hit} is the entity struck, or null for a block. */
    protected abstract void onHit(Entity hit);
}
