// Stand-in for the Minecraft server (net.minecraft): an item frame on a block face, with its item and rotation.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private final Direction direction;
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(EntityTypes.ITEM_FRAME, level);
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public Direction getDirection() { return direction; }
    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item, boolean update) {
        // Keeps the given stack itself and ignores update; the real frame stores a one-item copy.
        this.item = item.isEmpty() ? ItemStack.EMPTY : item;
    }

    public int getRotation() { return rotation; }
    public void setRotation(int rotation) { this.rotation = Math.floorMod(rotation, 8); }
}
