package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.util.BotMath;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/** Spear brace: holds a spear out at a player coming down on the bot from above. */
final class SpearBrace {

    /**
     * Counts only ticks that got past the stop checks, so a brace lasts at most 60 ticks, about
     * three seconds.
     */
    private static final int MAX_HOLD    = 60;   // safety cap
    private static final int REST_TICKS  = 20;
    private static final int QUIET_TICKS = 4;       // ticks the diver may go unreported as the threat

    private final ServerPlayer bot;
    private final String botName;

    private Player diver;
    private int spearSlot = -1;
    private int prevSlot = -1;
    private int held;
    private int quiet;
    private boolean markedAtStart;
    private double lastBotY, lastDiverY;
    /**
     * Starts at Long.MIN_VALUE so the rest gate never blocks the first brace.
     */
    private long restUntil = Long.MIN_VALUE;

    SpearBrace(ServerPlayer bot, String botName) { this.bot = bot; this.botName = botName; }

    boolean active() { return diver != null; }

    /** First hotbar slot holding a kinetic weapon, or -1. */
    int findSpear() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).has(DataComponents.KINETIC_WEAPON)) return i;
        return -1;
    }

    /** Whether the bot carries a spear in its hotbar. */
    boolean hasSpear() { return findSpear() >= 0; }

    /** Owns the bot while true. {@code allowed} is needed both to start a brace and to
     *  keep a running one going. */
    boolean tick(Player threat, boolean allowed) {
        if (diver == null) {
            if (!allowed || threat == null) return false;
            // After any stop, a new brace waits REST_TICKS (20) game ticks from the moment of
            // stopping.
            if (bot.level().getGameTime() < restUntil) return false;
            int slot = findSpear();
            if (slot < 0) return false;
            begin(threat, slot);
        }
        Inventory inv = bot.getInventory();
        // The slot is fixed at begin(). If that slot no longer holds a kinetic weapon, kw is null
        // and the brace ends.
        ItemStack spear = inv.getItem(spearSlot);
        KineticWeapon kw = spear.get(DataComponents.KINETIC_WEAPON);
        if (!allowed || kw == null || !diver.isAlive() || diver.level() != bot.level()) {
            stop();
            return false;
        }
        // Counts consecutive ticks on which the diver isn't the reported threat. With QUIET_TICKS
        // 4, the fifth such tick ends the brace. Any report of the diver sets it back to 0.
        quiet = threat == diver ? 0 : quiet + 1;
        // Give up once the diver is grounded, no longer above, gone quiet, or the hold ran too long.
        if (diver.onGround() || diver.getY() - bot.getY() < 0.5 || quiet > QUIET_TICKS || held >= MAX_HOLD) {
            stop();
            return false;
        }
        InventoryUtils.select(inv, spearSlot);
        // Use is restarted only when it has lapsed or moved to the other hand. Calling
        // startUsingItem every tick would restart the use countdown.
        if (!bot.isUsingItem() || bot.getUsedItemHand() != InteractionHand.MAIN_HAND)
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, diver.getX(), diver.getY() + diver.getBbHeight() * 0.5, diver.getZ());
        bot.setYRot(a[0]);
        bot.setYHeadRot(a[0]);
        bot.setXRot(a[1]);
        held++;
        // How fast the diver is closing in vertically since last tick.
        double closing = (bot.getY() - lastBotY) - (diver.getY() - lastDiverY);
        lastBotY = bot.getY();
        lastDiverY = diver.getY();
        // Passes the remaining use ticks, counting down from the spear's use duration as held
        // grows.
        kw.damageEntities(spear, spear.getUseDuration(bot) - held, bot, EquipmentSlot.MAINHAND);
        int cd = kw.contactCooldownTicks();
        // A hit only counts after the weapon's delay ticks have passed and the gap is closing by
        // more than 0.05 per tick.
        if (held > kw.delayTicks() && closing > 0.05) {
            boolean engaged = bot.wasRecentlyStabbed(diver, cd);
            // A mark already present at the start doesn't count until the cooldown has passed.
            boolean justDarted = markedAtStart && held <= cd;
            if (engaged && !justDarted) {
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' spear met {} on the way down.", botName, diver.getScoreboardName());
                stop();
                return false;
            }
        }
        return true;
    }

    private void begin(Player who, int slot) {
        Inventory inv = bot.getInventory();
        diver = who;
        spearSlot = slot;
        prevSlot = InventoryUtils.selected(inv);
        held = 0;
        quiet = 0;
        lastBotY = bot.getY();
        lastDiverY = who.getY();
        if (bot.isUsingItem()) bot.stopUsingItem(); // clean restart of item use
        InventoryUtils.select(inv, slot);
        bot.startUsingItem(InteractionHand.MAIN_HAND);
        // Looks back over a 10-tick window.
        markedAtStart = bot.wasRecentlyStabbed(who, 10); // already marked before the brace began
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' holds its spear out at {}.", botName, who.getScoreboardName());
    }

    private void stop() {
        // Does nothing when idle, so reset() on an idle brace doesn't renew the rest timer.
        if (diver == null) return;
        // Only stop the spear's own use; other item use is left alone.
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && bot.getUseItem().has(DataComponents.KINETIC_WEAPON)) {
            bot.stopUsingItem();
        }
        // Only a hotbar index (0 to 8) is restored.
        if (prevSlot >= 0 && prevSlot < 9) InventoryUtils.select(bot.getInventory(), prevSlot);
        diver = null;
        spearSlot = -1;
        prevSlot = -1;
        restUntil = bot.level().getGameTime() + REST_TICKS;
    }

    void reset() { stop(); }
}
