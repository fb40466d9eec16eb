// Stand-in for the Minecraft server (net.minecraft.world.item.component): marks a melee weapon, with the wear one hit costs.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack) {
}
