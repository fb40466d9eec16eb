// Stand-in for the Minecraft server (net.minecraft.world.item.enchantment): an enchantment kind (known by its registry id).
package net.minecraft.world.item.enchantment;

public record Enchantment(int maxLevel) {
}
