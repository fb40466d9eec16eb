// Stand-in for the Minecraft server (net.minecraft): an end crystal entity.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(Level level, double x, double y, double z) {
        super(EntityTypes.END_CRYSTAL, level);
        setPos(x, y, z);
    }
}
