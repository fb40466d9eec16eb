package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

/**
 * "C-PvP Dummy" — a bot that stands still as a combat-practice target
 * instead of fighting back.
 *
 * Every tick this re-asserts:
 *   1. Standing still — the X/Z spot captured on the first tick is locked
 *      and horizontal velocity and sprint are cleared every tick.
 *   2. Totems in both the offhand and the main hand.
 *   3. Unbreakable Protection IV netherite armour in any empty armour slot.
 *   4. A full food level.
 */
public final class CpvpPracticeDummy {

    /** Stationary anchor per bot, captured on first tick after reset. */
    private static final java.util.Map<String, double[]> SPOT
            = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private CpvpPracticeDummy() {}

    /** Forget the stationary anchor for a bot — the next tick re-captures
     *  wherever the dummy stands then. */
    public static void forget(String name) {
        // Lower-cased exactly as tick keys the map, so a name differing only in case still
        // matches.
        SPOT.remove(name.toLowerCase(java.util.Locale.ROOT));
    }

    /** Re-asserts all dummy guarantees. Cheap; safe to call every tick. */
    public static void tick(ServerPlayer bot) {
        // 1. Rooted: capture X/Z on first tick, then re-snap every tick so
        //    nothing can drag the dummy off its spot. Y is left free.
        double[] spot = SPOT.computeIfAbsent(bot.getScoreboardName()
                .toLowerCase(java.util.Locale.ROOT),
                k -> new double[]{bot.getX(), bot.getZ()});
        // Only when there is horizontal motion is velocity replaced. X and Z are zeroed and upward
        // Y is cut to 0, while a fall keeps its speed.
        Vec3 dm = bot.getDeltaMovement();
        if (dm.x != 0.0 || dm.z != 0.0) {
            bot.setDeltaMovement(0, Math.min(0, dm.y), 0);
        }
        // A 0.01-block tolerance avoids snapping on every tiny drift.
        if (Math.abs(bot.getX() - spot[0]) > 0.01
                || Math.abs(bot.getZ() - spot[1]) > 0.01) {
            // Y, yaw and pitch are kept; only X and Z return to the anchor.
            bot.snapTo(spot[0], bot.getY(), spot[1],
                    bot.getYRot(), bot.getXRot());
        }
        bot.setSprinting(false);
        // Any item use in progress is cancelled each tick.
        if (bot.isUsingItem()) bot.stopUsingItem();

        Inventory inv = bot.getInventory();

        // 2. Totems: offhand (inventory slot 40) and the selected main-hand slot.
        if (!inv.getItem(40).is(Items.TOTEM_OF_UNDYING)) {
            inv.setItem(40, new ItemStack(Items.TOTEM_OF_UNDYING));
        }
        if (!bot.getMainHandItem().is(Items.TOTEM_OF_UNDYING)) {
            // Whatever is in the selected slot is overwritten, not moved elsewhere.
            inv.setItem(inv.getSelectedSlot(),
                    new ItemStack(Items.TOTEM_OF_UNDYING));
        }

        // 3. Netherite armour: unbreakable, Protection IV, created only
        //    for armour slots that are empty.
        armour(bot, EquipmentSlot.HEAD,  Items.NETHERITE_HELMET);
        armour(bot, EquipmentSlot.CHEST, Items.NETHERITE_CHESTPLATE);
        armour(bot, EquipmentSlot.LEGS,  Items.NETHERITE_LEGGINGS);
        armour(bot, EquipmentSlot.FEET,  Items.NETHERITE_BOOTS);

        // 4. Full food level.
        bot.getFoodData().setFoodLevel(20);
    }

    /** Puts an unbreakable Protection IV piece in {@code slot} if the slot
     *  is empty. */
    private static void armour(ServerPlayer bot, EquipmentSlot slot, Item item) {
        // an occupied slot is left untouched
        if (!bot.getItemBySlot(slot).isEmpty()) return;
        // Only empty slots are filled; worn armour, damaged or not, is left as it is.
        ItemStack piece = new ItemStack(item);
        piece.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
        // Throws if the enchantment registry lacks Protection.
        var prot = bot.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.PROTECTION);
        piece.enchant(prot, 4);
        bot.setItemSlot(slot, piece);
    }
}
