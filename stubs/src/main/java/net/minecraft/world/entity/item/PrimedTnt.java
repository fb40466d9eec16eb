// Stand-in for the Minecraft server (net.minecraft): a lit TNT entity with its fuse and owner.
package net.minecraft.world.entity.item;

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

    /** Burns down; at 0 it is gone (explosions are not modelled). */
    @Override
    public void tick() {
        super.tick();
        if (--fuse <= 0) discard();
    }
}
