// Stand-in for the Minecraft server (net.minecraft.world.item.component): a thrust (spear jab) that hits what lies ahead.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record PiercingWeapon(double reach) {

    /** A player user attacks every living entity within reach in front of its eyes. */
    public void attack(LivingEntity user, EquipmentSlot slot) {
        if (!(user instanceof Player p)) return;
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getLookAngle();
        for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(reach))) {
            if (e == user || !e.isAlive()) continue;
            Vec3 to = e.getEyePosition().subtract(eye);
            if (e.getEyePosition().distanceTo(eye) <= reach && to.normalize().dot(look) > 0.9) p.attack(e);
        }
    }
}
