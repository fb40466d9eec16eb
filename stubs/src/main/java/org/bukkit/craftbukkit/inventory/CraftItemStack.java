// Stand-in for CraftBukkit (org.bukkit.craftbukkit.inventory): a Bukkit item stack carrying a server item stack.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack extends ItemStack {
    private final net.minecraft.world.item.ItemStack handle;

    private CraftItemStack(net.minecraft.world.item.ItemStack handle) {
        this.handle = handle;
    }

    public static CraftItemStack asBukkitCopy(net.minecraft.world.item.ItemStack stack) {
        return new CraftItemStack(stack.copy());
    }

    /** A copy of the server stack; the empty stack for null or a stack that carries none. */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack stack) {
        return stack instanceof CraftItemStack craft ? craft.handle.copy() : net.minecraft.world.item.ItemStack.EMPTY;
    }
}
