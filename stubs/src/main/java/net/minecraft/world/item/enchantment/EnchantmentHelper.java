// Stand-in for the Minecraft server (net.minecraft.world.item.enchantment): reads enchantment effects off items.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {

    /** A riptide trident's launch strength: 0 without Riptide, else 3 * (1 + level) / 4. */
    public static float getTridentSpinAttackStrength(ItemStack stack, LivingEntity user) {
        ItemEnchantments e = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        int level = 0;
        for (var h : e.keySet()) {
            if (h.unwrapKey().map(k -> k.identifier().getPath().equals("riptide")).orElse(false)) level = e.getLevel(h);
        }
        return level <= 0 ? 0.0F : 3.0F * (1 + level) / 4.0F;
    }
}
