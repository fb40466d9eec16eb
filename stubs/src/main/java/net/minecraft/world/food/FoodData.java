// Stand-in for the Minecraft server (net.minecraft): a player's food level and saturation, and the natural healing they pay for.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private int healTicks;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }
    public float getSaturationLevel() { return saturationLevel; }

    /** Natural healing: with 18 food or more a hurt, living player heals 1 health every 80 ticks, paid from saturation, then food. */
    public void tick(Player player) {
        if (foodLevel < 18 || !player.isAlive() || player.getHealth() >= player.getMaxHealth()) { healTicks = 0; return; }
        if (++healTicks < 80) return;
        healTicks = 0;
        player.setHealth(player.getHealth() + 1.0F);
        if (saturationLevel > 0.0F) saturationLevel = Math.max(0.0F, saturationLevel - 1.5F);
        else setFoodLevel(foodLevel - 1);
    }

    public void eat(FoodProperties food) {
        setFoodLevel(foodLevel + food.nutrition());
        saturationLevel = Math.min(saturationLevel + food.saturation(), foodLevel);
    }
}
