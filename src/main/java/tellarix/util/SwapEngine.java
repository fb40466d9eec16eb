package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;

/**
 * Server-side slot swap, attack and item-use helpers for bots.
 */
public final class SwapEngine {
    private static final double WC_SAFE_RADIUS = 8.0;
    /**
     * cos 30°, compared against the dot product of two unit vectors.
     */
    private static final double WC_SAFE_COS = 0.866;

    private SwapEngine() {}

    /**
     * Select {@code postSlot} and attack on the same tick, without resyncing equipment.
     */
    public static void staleSwapAttack(ServerPlayer bot, int postSlot, LivingEntity target) {
        InventoryUtils.select(bot.getInventory(), postSlot);
        bot.attack(target);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
    }

    /** Same as {@link #staleSwapAttack} but opens a stale-hit window in the
     *  MeleeWeaponGuard for ONE hit and clears it afterwards. */
    public static void staleSwapAttackWindowed(ServerPlayer bot, int postSlot, LivingEntity target) {
        // The window is opened and cleared around exactly one attack, so no later hit inherits it.
        tellarix.util.MeleeWeaponGuard.allowStaleWindow(bot, 1);
        staleSwapAttack(bot, postSlot, target);
        tellarix.util.MeleeWeaponGuard.clearStaleWindow(bot);
    }

    /**
     * Swap a weapon into the main hand, resync the bot's {@link EquipmentSync} right
     * away so the attack sees the NEW weapon, then attack and swing.
     */
    public static void syncedAttack(ServerPlayer bot, int slot, LivingEntity target) {
        InventoryUtils.select(bot.getInventory(), slot);
        tellarix.util.EquipmentSync.syncNow(bot);
        bot.attack(target);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
    }

    /**
     * Select the wind-charge hotbar slot, set the pitch and use the charge. Returns
     * true if the use was attempted (a WIND_CHARGE was in hand, off cooldown, and no
     * living entity was in the aim cone).
     */
    public static boolean fireWindCharge(ServerPlayer bot, int wcSlot, float pitch) {
        // Only hotbar slots 0 to 8 are accepted; other values return before anything changes.
        if (wcSlot < 0 || wcSlot > 8) return false;
        // Checked before selecting, so a charge on cooldown leaves the selected slot and pitch
        // untouched.
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        InventoryUtils.select(bot.getInventory(), wcSlot);
        // The slot and pitch stay changed even when the checks below return false.
        bot.setXRot(pitch);
        ItemStack wc = bot.getMainHandItem();
        if (!wc.is(Items.WIND_CHARGE) || !(bot.level() instanceof ServerLevel level)) return false;
        // Never release the charge at a nearby living entity.
        if (aimedAtSomeone(bot)) return false;
        // An exception from useItem is swallowed and reported as false.
        try {
            bot.gameMode.useItem(bot, level, wc, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True if a living entity sits within ~8 blocks roughly in the bot's view cone. */
    private static boolean aimedAtSomeone(ServerPlayer bot) {
        Vec3 eye = bot.getEyePosition();
        Vec3 look = bot.getViewVector(1.0F).normalize();
        // The inflated box is a cube; the distance check below trims it to an 8-block sphere.
        for (LivingEntity e : bot.level().getEntitiesOfClass(LivingEntity.class, bot.getBoundingBox().inflate(WC_SAFE_RADIUS))) {
            if (e == bot) continue;
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // A centre within 0.1 of the eye gives no usable direction, so it is skipped.
            if (d < 0.1 || d > WC_SAFE_RADIUS) continue;
            if (look.dot(to.normalize()) >= WC_SAFE_COS) return true; // ~30° cone
        }
        return false;
    }

    /**
     * Like {@link #fireWindCharge} but without the aim-cone check, for self-launches.
     */
    public static boolean fireWindChargeSelf(ServerPlayer bot, int wcSlot, float pitch) {
        if (wcSlot < 0 || wcSlot > 8) return false;
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        InventoryUtils.select(bot.getInventory(), wcSlot);
        bot.setXRot(pitch);
        ItemStack wc = bot.getMainHandItem();
        if (!wc.is(Items.WIND_CHARGE) || !(bot.level() instanceof ServerLevel level)) return false;
        try {
            bot.gameMode.useItem(bot, level, wc, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean fireWindChargeDown(ServerPlayer bot, int wcSlot) {
        // Pitch 80 looks nearly straight down; fireWindChargeUp uses -90, straight up.
        return fireWindCharge(bot, wcSlot, 80.0F);
    }

    public static boolean fireWindChargeUp(ServerPlayer bot, int wcSlot) {
        return fireWindCharge(bot, wcSlot, -90.0F);
    }

    /**
     * Select an ender pearl hotbar slot and throw it from the bot's current eye
     * position and look direction. Returns true if a pearl was in the slot and the
     * use was attempted.
     */
    public static boolean throwPearl(ServerPlayer bot, int pearlSlot) {
        // Unlike the wind-charge helpers, no item cooldown is checked here.
        if (pearlSlot < 0 || pearlSlot > 8) return false;
        InventoryUtils.select(bot.getInventory(), pearlSlot);
        ItemStack p = bot.getMainHandItem();
        if (!p.is(Items.ENDER_PEARL) || !(bot.level() instanceof ServerLevel level)) return false;
        try {
            bot.gameMode.useItem(bot, level, p, InteractionHand.MAIN_HAND);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same-tick jump + downward wind charge.
     */
    public static boolean sameTickJumpAndWc(MinecraftServer server, ServerPlayer bot, int wcSlot) {
        // The jump is requested first so both actions land in the same tick.
        BotCommands.jumpOnce(server, bot.getScoreboardName());
        return fireWindChargeDown(bot, wcSlot);
    }

    /**
     * Crouch, then fire a downward wind charge.
     */
    public static boolean crouchBoostFire(ServerPlayer bot, int wcSlot) {
        // The sneak flag is left set; nothing here clears it.
        bot.setShiftKeyDown(true);
        return fireWindChargeDown(bot, wcSlot);
    }

    public static void useDown(ServerPlayer bot, InteractionHand hand) {
        bot.startUsingItem(hand);
    }

    public static void useUp(ServerPlayer bot) {
        bot.stopUsingItem();
    }
}
