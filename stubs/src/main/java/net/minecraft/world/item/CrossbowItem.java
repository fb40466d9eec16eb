// Stand-in for the Minecraft server (net.minecraft.world.item): the crossbow, loaded when it holds a charged projectile.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;

public final class CrossbowItem extends Item {

    public CrossbowItem() {
        super(1, 72000);
    }

    public static boolean isCharged(ItemStack crossbow) {
        ItemStack loaded = crossbow.get(DataComponents.CHARGED_PROJECTILES);
        return loaded != null && !loaded.isEmpty();
    }
}
