// Stand-in for the Minecraft server (net.minecraft.world.item.component): a charged weapon (spear) that hurts on contact while held in use.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Contact hits count once {@code delayTicks} of use have passed, at most once per {@code contactCooldownTicks}. */
public record KineticWeapon(int delayTicks, int contactCooldownTicks, double reach) {

    /** Hits what lies ahead within reach, once the use has lasted {@code delayTicks}. */
    public void damageEntities(ItemStack stack, int ticksUsed, LivingEntity user, EquipmentSlot slot) {
        if (ticksUsed >= delayTicks) new PiercingWeapon(reach).attack(user, slot);
    }
}
