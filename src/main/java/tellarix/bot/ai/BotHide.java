package tellarix.bot.ai;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.team.TeamManager;
import tellarix.util.InventoryUtils;

/**
 * Hide AI for bots:
 *
 * <ol>
 *   <li>Invisibility already active → held items and armor are moved into
 *       the inventory one piece at a time.</li>
 *   <li>Otherwise an invisibility potion is available → drink or throw it,
 *       then strip the gear once the effect is active.</li>
 *   <li>No potion → the bot crouches in place.</li>
 * </ol>
 *
 * Hiding ends when the bot is hurt, gets an attack target or is seen by an
 * enemy.
 */
public final class BotHide {

    /**
     * Compared against squared distance, so the reveal radius is 8 blocks (64 squared).
     */
    private static final double REVEAL_RANGE = 8.0;
    /**
     * Cosine of the view-cone half angle: a dot product of at least 0.5 means the bot lies within
     * 60 degrees of the enemy's look direction.
     */
    private static final double VIEW_COS = 0.5;
    /**
     * Ticks to wait for the invisibility effect after drinking or throwing; the fallback starts on
     * tick 61.
     */
    private static final int DRINK_TIMEOUT = 60;

    /** Per-bot hide session, stored in {@link #HIDING}. */
    private static final class State {
        /**
         * Entity id at session start; a different id under the same name marks the session as
         * stale.
         */
        final int entityId;
        boolean drinking;
        boolean thrown;
        int drinkTicks;
        boolean crouch;
        // -1 = not stripping, 0..N = next slot index to move out of STRIP_ORDER
        int stripStep = -1;
        /**
         * Server ticks still to skip before the next piece is moved.
         */
        int stripTimer;
        /**
         * Copies of the stowed hand items; stop() uses them to find the matching stacks by item
         * and components.
         */
        ItemStack stowedMain = ItemStack.EMPTY;
        ItemStack stowedOff = ItemStack.EMPTY;

        State(int entityId) {
            this.entityId = entityId;
        }
    }

    /** Order in which equipment is stowed: offhand, mainhand, chest, head,
     *  legs, feet. */
    private static final EquipmentSlot[] STRIP_ORDER = {
            EquipmentSlot.OFFHAND, EquipmentSlot.MAINHAND, EquipmentSlot.CHEST,
            EquipmentSlot.HEAD, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Sessions keyed by key(name), so lookups ignore the case of the bot name.
     */
    private static final Map<String, State> HIDING = new ConcurrentHashMap<>();

    private BotHide() {
    }

    private static String key(String botName) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return botName.toLowerCase(Locale.ROOT);
    }

    public static boolean isHiding(String botName) {
        // The isEmpty check skips building the key when no bot is hiding.
        return !HIDING.isEmpty() && HIDING.containsKey(key(botName));
    }

    /**
     * Starts a hide session for the bot.
     *
     * @return true if the invisibility path is underway; false if the
     *         crouching fallback was engaged.
     */
    public static boolean start(ServerPlayer bot) {
        State s = new State(bot.getId());
        if (bot.hasEffect(MobEffects.INVISIBILITY)) {
            // Already invisible: skip the potion, drop the gear right now.
            s.stripStep = 0;
        } else if (!drink(bot, s)) {
            // No invisibility potion available: crouch instead.
            s.crouch = true;
        }
        // Overwrites any earlier session stored under the same name.
        HIDING.put(key(bot.getScoreboardName()), s);
        if (s.crouch) bot.setShiftKeyDown(true);
        return !s.crouch;
    }

    /**
     * Ends the hide session: releases the crouch, puts the stowed hand items
     * back and lets {@link InvisibleSuitUp} restore the rest.
     *
     * @return false if the bot was not hiding
     */
    public static boolean stop(ServerPlayer bot) {
        // Removing first makes a second stop() return false.
        State s = HIDING.remove(key(bot.getScoreboardName()));
        if (s == null) return false;
        if (s.crouch) bot.setShiftKeyDown(false);
        // Each hand is only refilled if that slot is still empty.
        restoreHand(bot, EquipmentSlot.OFFHAND, s.stowedOff);
        restoreHand(bot, EquipmentSlot.MAINHAND, s.stowedMain);
        s.stowedOff = ItemStack.EMPTY;
        s.stowedMain = ItemStack.EMPTY;
        InvisibleSuitUp.comeOut(bot);
        return true;
    }

    /**
     * Per-bot tick driver. Ends the session when the cause resolves.
     */
    public static void tick(ServerPlayer bot, String botName) {
        if (HIDING.isEmpty()) return;
        State s = HIDING.get(key(botName));
        if (s == null) return;
        // A different or dead entity under this name: drop the stale session.
        if (s.entityId != bot.getId() || !bot.isAlive()) {
            HIDING.remove(key(botName));
            return;
        }
        // Stop hiding when hurt, when an attack target is set, or when an
        // enemy sees the bot (checked every 5 ticks).
        if (bot.hurtTime > 0 || BotManager.getAttackTarget(botName) != null
                || (bot.tickCount % 5 == 0 && seenByEnemy(bot, botName))) {
            stop(bot);
            return;
        }
        // While a potion is pending, there are two outcomes: the effect appears and stripping
        // starts from step 0, or the attempt fails and the bot crouches.
        if (s.drinking) {
            if (bot.hasEffect(MobEffects.INVISIBILITY)) {
                s.drinking = false; // effect active: start stripping
                s.stripStep = 0;
            } else if (++s.drinkTicks > DRINK_TIMEOUT
                    || (!s.thrown && !bot.isUsingItem())) {
                s.drinking = false;
                s.crouch = true;    // potion failed: fall back to crouching
            }
            return;
        }
        // A potion may have become available since the session started.
        if (!s.crouch && !bot.hasEffect(MobEffects.INVISIBILITY) && !drink(bot, s)) {
            s.crouch = true; // still potionless
        }
        if (s.crouch) {
            bot.setShiftKeyDown(true);
            return;
        }
        // Stripping is driven by serverTick().
    }

    /** True while a potion is being drunk or thrown. */
    public static boolean drinking(String botName) {
        if (HIDING.isEmpty()) return false;
        State s = HIDING.get(key(botName));
        return s != null && s.drinking;
    }

    /** True while the bot hides via invisibility rather than crouching. */
    public static boolean hidingInvisible(ServerPlayer bot) {
        if (HIDING.isEmpty() || bot == null) return false;
        State s = HIDING.get(key(bot.getScoreboardName()));
        // The entity id check keeps a stale session from a previous entity from counting.
        return s != null && !s.crouch && s.entityId == bot.getId();
    }

    /** True while the crouching fallback is active. */
    public static boolean crouching(String botName) {
        if (HIDING.isEmpty()) return false;
        State s = HIDING.get(key(botName));
        return s != null && s.crouch;
    }

    /**
     * True if an enemy player within REVEAL_RANGE looks toward the bot
     * (inside the view cone) and has line of sight to it.
     */
    private static boolean seenByEnemy(ServerPlayer bot, String botName) {
        EffectiveSettings es = EffectiveSettings.of(botName);
        // Without a team, no enemy is excluded for being an ally.
        boolean teamed = TeamManager.getTeamForBot(botName) != null;
        Vec3 eye = bot.getEyePosition();
        for (ServerPlayer p : bot.level().getServer().getPlayerList().getPlayers()) {
            // Skips self, players in another level, dead players and spectators.
            if (p == bot || p.level() != bot.level() || !p.isAlive() || p.isSpectator()) continue;
            if (es.ignoreCreative() && p.isCreative()) continue;
            if (p.distanceToSqr(bot) > REVEAL_RANGE * REVEAL_RANGE) continue;
            // Allies don't count; tagged bots only count while targetBots is
            // on or the bot is in a team.
            if (teamed && TeamManager.isAlliedWithBot(botName, p.getScoreboardName())) continue;
            if (McCompat.tags(p).contains("tellarix") && !es.targetBots() && !teamed) continue;
            // Direction from the enemy's eye to the bot's eye. Both vectors are unit length, so
            // the dot product below is the cosine of the angle between them.
            Vec3 to = eye.subtract(p.getEyePosition()).normalize();
            if (p.getViewVector(1.0f).dot(to) < VIEW_COS) continue;
            if (p.hasLineOfSight(bot)) return true;
        }
        return false;
    }

    /** Pick one invisibility potion (drinkable preferred over thrown), move it
     *  to the hotbar and start using/throwing it. @return false if none found,
     *  the bot was already mid-use or the throw was rejected. */
    private static boolean drink(ServerPlayer bot, State s) {
        Inventory inv = bot.getInventory();
        int slot = -1;
        int thrown = -1;
        // Slots 0-35 are scanned. The loop stops at the first drinkable potion and remembers only
        // the first splash or lingering one.
        for (int i = 0; i < 36 && slot < 0; i++) {
            ItemStack st = inv.getItem(i);
            if (!isInvisibilityPotion(st)) continue;
            if (st.is(Items.POTION)) slot = i;
            else if (thrown < 0) thrown = i;
        }
        // Splash and lingering potions both take the thrown path, and only when no drinkable
        // potion exists.
        boolean splash = slot < 0;
        if (splash) slot = thrown;
        // A bot already using an item is not interrupted.
        if (slot < 0 || bot.isUsingItem()) return false;
        slot = InventoryUtils.moveToHotbarSafe(inv, slot);
        // A negative slot means the potion could not be brought to the hotbar.
        if (slot < 0) return false;
        InventoryUtils.select(inv, slot);
        if (splash) {
            // Look straight down so the potion lands on the bot itself.
            bot.setXRot(90.0f);
            InteractionResult result = bot.gameMode.useItem(bot, bot.level(),
                    inv.getItem(slot), InteractionHand.MAIN_HAND);
            // If the throw is not accepted, no state is changed and the caller falls back to
            // crouching.
            if (!result.consumesAction()) return false;
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
        } else {
            // Drinking completes over several ticks; tick() watches isUsingItem for the result.
            bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        s.drinking = true;
        s.thrown = splash;
        s.drinkTicks = 0;
        return true;
    }

    private static boolean isInvisibilityPotion(ItemStack stack) {
        // Lingering potions count too and are thrown like splash potions.
        if (!stack.is(Items.POTION) && !stack.is(Items.SPLASH_POTION)
                && !stack.is(Items.LINGERING_POTION)) return false;
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // A potion stack without contents has no effects to check.
        if (contents == null) return false;
        for (MobEffectInstance e : contents.getAllEffects()) {
            if (e.getEffect().equals(MobEffects.INVISIBILITY)) return true;
        }
        return false;
    }

    /** Move one equipped piece every few ticks into the last free inventory
     *  slot (searched from 35 down). Stops if the inventory is full. */
    private static void stepStrip(ServerPlayer bot, State s) {
        // -1 means no stripping is in progress.
        if (s.stripStep < 0) return;
        // Post-decrement: a timer of t skips t calls before the next piece moves.
        if (s.stripTimer-- > 0) return;
        // Empty slots are skipped within the same call, so each call moves at most one piece.
        while (s.stripStep < STRIP_ORDER.length) {
            EquipmentSlot slot = STRIP_ORDER[s.stripStep++];
            ItemStack worn = bot.getItemBySlot(slot);
            if (worn.isEmpty()) continue;
            int free = freeSlot(bot);
            // Pieces already moved stay in the inventory; the rest stay equipped.
            if (free < 0) { // inventory full: stop stripping
                s.stripStep = -1;
                return;
            }
            // Remember hand items so stop() can put them back.
            if (slot == EquipmentSlot.OFFHAND) s.stowedOff = worn.copy();
            if (slot == EquipmentSlot.MAINHAND) s.stowedMain = worn.copy();
            // The copy goes into the inventory before the slot is cleared, so the item is never
            // absent from both.
            bot.getInventory().setItem(free, worn.copy());
            bot.setItemSlot(slot, ItemStack.EMPTY);
            // 4-7 ticks until the next piece.
            s.stripTimer = STRIP_IVL + ThreadLocalRandom.current()
                    .nextInt(STRIP_IVL_JITTER);
            return;
        }
        // Every slot has been handled, so stripping ends.
        s.stripStep = -1;
    }

    private static int freeSlot(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        // Searching from 35 down fills the back of the main inventory first and leaves the hotbar
        // (0-8) for last.
        for (int i = 35; i >= 0; i--) {
            if (inv.getItem(i).isEmpty()) return i;
        }
        return -1;
    }

    /** Puts a stowed hand item back if the slot is still empty, looking it up
     *  in the inventory by item and components. */
    private static void restoreHand(ServerPlayer bot, EquipmentSlot slot, ItemStack stowed) {
        if (stowed == null || stowed.isEmpty()) return;
        if (!bot.getItemBySlot(slot).isEmpty()) return;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            // Matches item and components regardless of count; the first match in slots 0-35 is
            // used.
            if (ItemStack.isSameItemSameComponents(inv.getItem(i), stowed)) {
                bot.setItemSlot(slot, inv.getItem(i).copy());
                inv.setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    /** Strip cadence: base ticks plus random jitter. */
    private static final int STRIP_IVL = 4;
    /**
     * nextInt(4) yields 0-3, so the timer becomes 4-7.
     */
    private static final int STRIP_IVL_JITTER = 4;

    /** Server tick: keeps crouching bots sneaking and advances stripping. */
    public static void serverTick(MinecraftServer server) {
        if (HIDING.isEmpty()) return;
        for (Map.Entry<String, State> e : HIDING.entrySet()) {
            State s = e.getValue();
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, e.getKey());
            // Stale or dead entries are only skipped here; tick() removes them.
            if (bot == null || bot.getId() != s.entityId || !bot.isAlive()) continue;
            if (s.crouch) bot.setShiftKeyDown(true); // re-assert the crouch
            stepStrip(bot, s);
        }
    }
}
