package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.bot.InventoryWatcher;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;
import tellarix.util.LedgeGuard;

/**
 * State machine for autonomous XP-bottle mending.
 * <p>
 * {@link #tick} is called each server tick. While mending-enchanted armor needs repair the
 * controller walks the bot forward (or stops it at a dangerous ledge) and throws bottles
 * on a fixed interval.
 */
public final class MendingController {
    /** Start mending when any mending-enchanted piece is at or below this durability fraction. */
    private static final float LOW_DURABILITY_FRACTION = 0.15f;
    /** Keep mending until every mending-enchanted piece is above this durability fraction. */
    private static final float REPAIRED_FRACTION = 0.90f;

    /** At or below this durability fraction a mending-enchanted piece counts as critical. */
    private static final float CRITICAL_FRACTION = 0.08f;
    /** Pitch used to throw while walking. */
    private static final float THROW_PITCH = 78f;
    /** Used instead of {@link #THROW_PITCH} when stopped in place: straight down. */
    private static final float THROW_PITCH_STATIONARY = 90f;
    /** Drop height passed to the ledge check before walking forward. */
    private static final int SAFE_WALK_DROP = 2;
    /** Ticks to wait after entering the mending state before the first throw. */
    private static final int WINDUP_TICKS = 3;
    /** Minimum ticks between bottle throws. */
    private static final int THROW_INTERVAL = 2;

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private boolean isMending = false;
    private int throwCooldown = 0;

    public MendingController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /**
     * Called every server tick.
     *
     * @param threat current combat target, or {@code null} if no active threat. When non-null
     *               and alive, the bot turns its back to it before walking.
     * @return {@code true} if mending is active.
     */
    public boolean tick(LivingEntity threat) {
        // needsMending reads isMending before it is set below. The first check therefore uses the
        // 0.15 start threshold, and later ticks use the 0.90 stop threshold.
        if (!needsMending()) {
            stopMending();
            return false;
        }

        int bottleSlot = findBottleSlot();
        // Running out of bottles ends the session even mid-repair. If bottles turn up later, the
        // next entry starts over with the wind-up delay.
        if (bottleSlot < 0) {
            stopMending(); // no bottles — give up
            return false;
        }

        // Captured before isMending is set, so the wind-up is applied only on the tick mending
        // starts.
        boolean justEnteredMending = !isMending;
        isMending = true;

        Inventory inv = bot.getInventory();
        // The bottles may be moved into the hotbar, so the returned slot replaces the old index
        // for selection and for the throw below.
        bottleSlot = InventoryUtils.moveToHotbarSafe(inv, bottleSlot);
        InventoryUtils.select(inv, bottleSlot);

        // If a threat is alive, turn away from it so the bot walks away while mending.
        if (threat != null && threat.isAlive()) {
            // dx and dz point from the threat to the bot. Closer than 0.01 blocks horizontally
            // there is no usable direction, so the current yaw is kept.
            double dx = bot.getX() - threat.getX(), dz = bot.getZ() - threat.getZ();
            // Only re-aim horizontally here.
            if (dx * dx + dz * dz > 0.0001) {
                // The look vector (-sin yaw, cos yaw) becomes (dx, dz) normalised, facing away.
                // Example: a threat 5 blocks toward -Z gives dx 0, dz 5 and yaw 0, looking toward
                // +Z.
                bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            }
        }

        // Move forward unless the next step is a dangerous ledge — in that case stand still
        // and keep throwing; mending doesn't need movement.
        double lookX = -Math.sin(Math.toRadians(bot.getYRot()));
        // The look vector comes from the yaw after any re-aim above, so the ledge check tests the
        // direction the bot will actually walk.
        double lookZ =  Math.cos(Math.toRadians(bot.getYRot()));
        boolean canAdvance = !LedgeGuard.wouldFallDangerously(bot, lookX, lookZ, SAFE_WALK_DROP);

        bot.setShiftKeyDown(false);

        // Steep pitch while walking, straight down while stopped.
        bot.setXRot(canAdvance ? THROW_PITCH : THROW_PITCH_STATIONARY);
        bot.yHeadRot = bot.getYRot();

        if (canAdvance) {
            // Walk, not sprint.
            BotCommands.moveForward(server, botName);
            // Sprinting is turned off every tick, so a sprint started elsewhere does not carry on
            // while mending.
            BotCommands.setSprinting(server, botName, false);
        } else {
            BotCommands.stopMoving(server, botName);
        }

        // Timing: the entry tick sets 3 and each tick takes one off, so the first throw happens on
        // the fourth tick including entry. After a throw the cooldown of 2 burns down over two
        // ticks, so throws land every third tick.
        if (justEnteredMending) {
            throwCooldown = WINDUP_TICKS;
        }
        if (throwCooldown > 0) {
            throwCooldown--;
            return true;
        }

        // Throw (use) a bottle
        if (inv.getItem(bottleSlot).is(Items.EXPERIENCE_BOTTLE)) {
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            bot.gameMode.useItem(bot, bot.level(), inv.getItem(bottleSlot), InteractionHand.MAIN_HAND);
        }
        // Reset whether or not a bottle was thrown, so a skipped throw still waits the full
        // interval.
        throwCooldown = THROW_INTERVAL;

        return true;
    }

    /** Is the bot currently in an active mending state? */
    public boolean isMending() { return isMending; }

    /** Force-stops mending. */
    public void abortMending() { stopMending(); }

    /**
     * Stop commands go out only when leaving an active session, so calling this on every idle tick
     * sends nothing. The flag and cooldown are reset either way.
     */
    private void stopMending() {
        if (isMending) {
            bot.setShiftKeyDown(false);
            BotCommands.stopMoving(server, botName);
        }
        isMending = false;
        throwCooldown = 0;
    }

    /**
     * True if any mending-enchanted armor piece is at or below {@link #CRITICAL_FRACTION}
     * of its durability.
     */
    public boolean hasCriticalPiece() {
        // Pieces with max damage of 0 or less are skipped, which also keeps the division off zero.
        // Example: max 400 with 370 damage leaves 30, a fraction of 0.075, which is critical.
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack piece = bot.getItemBySlot(slot);
            if (piece.isEmpty()) continue;
            int maxDmg = piece.getMaxDamage();
            if (maxDmg <= 0) continue;
            int remaining = maxDmg - piece.getDamageValue();
            if ((float) remaining / maxDmg <= CRITICAL_FRACTION) {
                if (EnchantmentUtils.hasEnchantAtLeast(piece, "mending", 1)) return true;
            }
        }
        return false;
    }

    /**
     * Reads state only. While a session is active it uses the 0.90 stop threshold, so it keeps
     * reporting true until repair is done.
     */
    public boolean wantsToMend() {
        return findBottleSlot() >= 0 && needsMending();
    }

    private boolean needsMending() {
        // Start below LOW_DURABILITY_FRACTION; once mending, keep going until every
        // mending-enchanted piece is above REPAIRED_FRACTION.
        float stopThreshold = isMending ? REPAIRED_FRACTION : LOW_DURABILITY_FRACTION;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack piece = bot.getItemBySlot(slot);
            if (piece.isEmpty()) continue;
            int maxDmg = piece.getMaxDamage();
            if (maxDmg <= 0) continue;
            int remaining = maxDmg - piece.getDamageValue();
            // The comparison is strict, so a piece exactly at the threshold still counts as
            // needing repair.
            if ((float) remaining / maxDmg > stopThreshold) continue;
            if (EnchantmentUtils.hasEnchantAtLeast(piece, "mending", 1)) return true;
        }
        return false;
    }

    private int findBottleSlot() {
        return InventoryWatcher.find(bot, Items.EXPERIENCE_BOTTLE);
    }
}
