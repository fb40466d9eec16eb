// Stand-in for the Minecraft server (net.minecraft): a lit TNT entity with its fuse and owner.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private final LivingEntity owner;
    private int fuse = 80;

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(EntityTypes.TNT, level);
        this.owner = owner;
        setPos(x, y, z);
    }

    public LivingEntity getOwner() { return owner; }
    public int getFuse() { return fuse; }
    public void setFuse(int fuse) { this.fuse = fuse; }

    /** Burns down; at 0 it is gone in an explosion of power 4, blamed on its owner. */
    @Override
    public void tick() {
        super.tick();
        if (--fuse > 0) return;
        discard();
        if (level() instanceof ServerLevel level) level.explode(new DamageSource(DamageTypes.EXPLOSION, this, owner), getX(), getY(), getZ(), 4.0F);
    }
}
