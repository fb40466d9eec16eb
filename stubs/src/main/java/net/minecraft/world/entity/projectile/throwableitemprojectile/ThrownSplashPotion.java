// Stand-in for the Minecraft server (net.minecraft): a thrown splash potion that flies, falls and splashes where it lands.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.event.entity.PotionSplashEvent;

public class ThrownSplashPotion extends AbstractThrownPotion {

    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack item) {
        super(EntityTypes.SPLASH_POTION, level, item);
        setPos(owner.getEyePosition());
        setDeltaMovement(owner.getLookAngle().scale(0.5));
    }

    /** Moves, slows and falls; on reaching a block it splashes the living entities within 4 blocks and is gone. */
    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        setPos(position().add(v));
        setDeltaMovement(v.scale(0.99).add(0, -0.05, 0));
        if (level().getBlockState(BlockPos.containing(position())).isAir()) return;
        List<org.bukkit.entity.LivingEntity> hit = new ArrayList<>();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0)))
            if (e.distanceToSqr(this) < 16.0) hit.add((org.bukkit.entity.LivingEntity) CraftEntity.of(e));
        Bukkit.getPluginManager().callEvent(new PotionSplashEvent(CraftEntity.of(this), hit));
        discard();
    }
}
