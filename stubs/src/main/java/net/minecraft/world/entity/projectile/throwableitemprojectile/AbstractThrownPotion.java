// Stand-in for the Minecraft server (net.minecraft): a thrown potion and the potion item it carries.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractThrownPotion extends Entity {
    private final ItemStack item;

    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level, ItemStack item) {
        super(type, level);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
}
