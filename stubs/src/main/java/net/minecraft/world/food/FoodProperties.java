// Stand-in for the Minecraft server (net.minecraft): the food and saturation eating an item gives.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
