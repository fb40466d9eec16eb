// Stand-in for the Minecraft server (net.minecraft.world.item): an item kind, with its stack size, use time and default components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {

    final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final int maxStackSize;
    /** Ticks a use takes (eating, drinking, drawing, blocking); 0 when the item is not held in use. */
    final int useTicks;

    public Item(int maxStackSize, int useTicks) {
        this.maxStackSize = maxStackSize;
        this.useTicks = useTicks;
    }

    /** Adds a default component (stand-in set-up). */
    <T> Item with(DataComponentType<T> type, T value) {
        components.put(type, value);
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** Starts a use for items with a use time (food, potions, shields, bows, horns); others do nothing here. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (useTicks > 0) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** A use let go after {@code ticksUsed} ticks (a bow shoots); nothing for most items. */
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksUsed) {}
}
