package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.bot.InventoryWatcher;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.ElytraFlight;
import tellarix.util.InventoryUtils;
import tellarix.util.SwapEngine;

/**
 * Firework elytra mace dive: a jump with a wind charge under the feet, elytra on, firework climb
 * above the target, a steered glide over it, then the glide is dropped and the mace lands from the
 * fall. Mistakes and steering come from {@link ElytraSkill}. The chest piece the elytra replaced
 * goes back on once the bot has landed. Also holds the elytra helpers the other elytra
 * controllers share.
 */
public final class ElytraMaceController {
    static final int NO_STASH = -1;

    private enum Phase { IDLE, LAUNCH, CLIMB, DIVE, SMASH }

    private static final double MIN_DIST = 6.0;
    private static final double MAX_DIST = 64.0;
    private static final double CRUISE_HEIGHT = 18.0;
    private static final double SMASH_ENTER = 6.0;
    private static final int BOOST_EVERY = 20;
    private static final int COOLDOWN_TICKS = 80;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private Runnable onSmashLanded;

    private Phase phase = Phase.IDLE;
    private int phaseTick;
    private int cooldown;
    private int prevSlot;
    private int maceSlot = -1;
    private int stash = NO_STASH;
    private double[] offset = {0, 0};

    public ElytraMaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public void setOnSmashLanded(Runnable callback) { this.onSmashLanded = callback; }

    /** Also puts the stashed chest piece back once the bot is down after a dive. */
    public boolean isExecuting() {
        if (phase == Phase.IDLE) stash = settle(bot, stash);
        return phase != Phase.IDLE;
    }

    public boolean hasGearForCombo() {
        return InventoryWatcher.find(bot, Items.MACE) >= 0 && hasElytra(bot) && InventoryWatcher.find(bot, Items.WIND_CHARGE) >= 0;
    }

    public boolean hasFireworksForCombo() {
        return hasGearForCombo() && InventoryWatcher.find(bot, Items.FIREWORK_ROCKET) >= 0;
    }

    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        if (phase == Phase.IDLE) {
            if (!canStart(target, dist)) return false;
            prevSlot = InventoryUtils.selected(bot.getInventory());
            maceSlot = hotbar(bot, Items.MACE);
            enter(Phase.LAUNCH);
        }
        if (target == null || !target.isAlive()) { end(COOLDOWN_TICKS / 2); return false; }
        phaseTick++;
        boolean landed = bot.onGround() && phaseTick > 5;
        switch (phase) {
            case LAUNCH -> {
                if (phaseTick == 1) {
                    BotCommands.stopMoving(server, bot.getScoreboardName());
                    if (!SwapEngine.sameTickJumpAndWc(server, bot, hotbar(bot, Items.WIND_CHARGE))) {
                        end(COOLDOWN_TICKS / 2);
                        return false;
                    }
                    stash = wearElytra(bot);
                } else if (!bot.onGround()) {
                    ElytraFlight.beginGlide(bot);
                    boost(bot);
                    enter(Phase.CLIMB);
                } else if (phaseTick > 8) { end(COOLDOWN_TICKS / 2); return false; }
            }
            case CLIMB -> {
                if (landed) { end(COOLDOWN_TICKS / 2); return false; }
                ElytraFlight.beginGlide(bot);
                face(bot, target.getX(), bot.getY() + 10, target.getZ(), false);
                bot.setXRot(-40.0F);
                if (phaseTick % BOOST_EVERY == 0) boost(bot);
                if (bot.getY() >= target.getY() + CRUISE_HEIGHT || phaseTick > 80) {
                    offset = ElytraSkill.diveOffset(bot);
                    enter(Phase.DIVE);
                }
            }
            case DIVE -> {
                if (landed || phaseTick > 200) { end(COOLDOWN_TICKS / 2); return false; }
                ElytraFlight.beginGlide(bot);
                double ax = target.getX() + offset[0], az = target.getZ() + offset[1];
                double hd = steer(bot, ax, target.getY(), az, ElytraSkill.steer(bot));
                if (hd > 24.0 && phaseTick % BOOST_EVERY == 0) boost(bot);
                if (hd <= SMASH_ENTER && bot.getY() > target.getY() + 3.0) {
                    // Dropping the glide turns it into a fall that builds the smash.
                    bot.stopFallFlying();
                    enter(Phase.SMASH);
                }
            }
            case SMASH -> {
                int r = smashStep(bot, target, maceSlot, phaseTick);
                if (r > 0 && onSmashLanded != null) onSmashLanded.run();
                if (r != 0 || phaseTick > 60) { end(COOLDOWN_TICKS); return false; }
            }
            default -> { }
        }
        return true;
    }

    public void reset() {
        if (phase != Phase.IDLE) end(COOLDOWN_TICKS / 2);
    }

    private boolean canStart(LivingEntity target, double dist) {
        if (cooldown > 0 || target == null || !target.isAlive() || !bot.onGround()) return false;
        if (dist < MIN_DIST || dist > MAX_DIST || !hasFireworksForCombo()) return false;
        if (bot.getCooldowns().isOnCooldown(new ItemStack(Items.WIND_CHARGE))) return false;
        if (!DiveCover.reachable(target) || !DiveCover.openAbove(bot, DiveCover.LAUNCH_HEADROOM)) return false;
        if (ElytraSkill.skipLaunch(bot)) {
            cooldown = ElytraSkill.hesitateTicks(bot);
            return false;
        }
        return true;
    }

    private void enter(Phase next) {
        phase = next;
        phaseTick = 0;
    }

    private void end(int cd) {
        enter(Phase.IDLE);
        cooldown = cd;
        InventoryUtils.select(bot.getInventory(), prevSlot);
        BotCommands.stopMoving(server, bot.getScoreboardName());
        stash = settle(bot, stash);
    }

    // ---- elytra helpers shared with the other elytra controllers ----

    /** Hotbar slot of the item after bringing it there, or -1. */
    static int hotbar(ServerPlayer bot, Item item) {
        int slot = InventoryWatcher.find(bot, item);
        return slot < 0 ? -1 : InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }

    static boolean usableElytra(ItemStack s) {
        return s.is(Items.ELYTRA) && s.getDamageValue() < s.getMaxDamage() - 1;
    }

    static boolean hasElytra(ServerPlayer bot) {
        if (usableElytra(bot.getItemBySlot(EquipmentSlot.CHEST))) return true;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (usableElytra(inv.getItem(i))) return true;
        return false;
    }

    /** Puts a usable elytra on: the slot now holding the old chest piece, NO_STASH if already worn, -2 with none. */
    static int wearElytra(ServerPlayer bot) {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (usableElytra(chest)) return NO_STASH;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (!usableElytra(inv.getItem(i))) continue;
            ItemStack elytra = inv.getItem(i).copy();
            inv.setItem(i, chest.copy());
            bot.setItemSlot(EquipmentSlot.CHEST, elytra);
            return i;
        }
        return -2;
    }

    /** Once the bot is down, swaps the elytra back for the chest piece in {@code stash}; the stash left to keep. */
    static int settle(ServerPlayer bot, int stash) {
        if (stash < 0 || !bot.onGround() || bot.isFallFlying()) return stash;
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        Inventory inv = bot.getInventory();
        ItemStack back = inv.getItem(stash);
        // A stash slot since reused for something else keeps the elytra on.
        if (chest.is(Items.ELYTRA) && (back.isEmpty() || ArmorEvaluator.getSlot(back) == EquipmentSlot.CHEST)) {
            inv.setItem(stash, chest.copy());
            bot.setItemSlot(EquipmentSlot.CHEST, back.copy());
        }
        return NO_STASH;
    }

    /** Fires a firework for a glide boost, keeping the held slot; true if one was used. */
    static boolean boost(ServerPlayer bot) {
        if (!bot.isFallFlying()) return false;
        int slot = hotbar(bot, Items.FIREWORK_ROCKET);
        if (slot < 0) return false;
        Inventory inv = bot.getInventory();
        int held = InventoryUtils.selected(inv);
        InventoryUtils.select(inv, slot);
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        InventoryUtils.select(inv, held);
        return true;
    }

    static void face(ServerPlayer bot, double x, double y, double z, boolean flying) {
        float[] look = BotMath.diveLookAngles(bot.getYRot(), x - bot.getX(), y - bot.getEyeY(), z - bot.getZ(), flying);
        bot.setYRot(look[0]);
        bot.yHeadRot = look[0];
        bot.setXRot(look[1]);
    }

    /** Glide steering: looks at the point and blends the horizontal velocity toward it; the horizontal distance left. */
    static double steer(ServerPlayer bot, double x, double y, double z, double weight) {
        face(bot, x, y, z, true);
        double dx = x - bot.getX(), dz = z - bot.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        if (hd > 0.5) {
            Vec3 v = bot.getDeltaMovement();
            double speed = Math.max(0.4, Math.hypot(v.x, v.z));
            double w = 0.4 * weight;
            bot.setDeltaMovement(v.x * (1 - w) + dx / hd * speed * w, v.y, v.z * (1 - w) + dz / hd * speed * w);
        }
        return hd;
    }

    /** One tick of the mace fall onto the target: 1 after a hit, -1 after a whiff or landing, 0 while falling. */
    static int smashStep(ServerPlayer bot, LivingEntity target, int maceSlot, int phaseTick) {
        InventoryUtils.select(bot.getInventory(), maceSlot);
        face(bot, target.getX(), target.getY(0.5), target.getZ(), false);
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        if (hd > 0.3) {
            double step = Math.min(0.42, hd * 0.5);
            bot.setDeltaMovement(dx / hd * step, bot.getDeltaMovement().y, dz / hd * step);
        }
        if (bot.fallDistance > 1.5 && !bot.isFallFlying() && MaceSmashGates.botMayUseSmashFallBonus(bot)
                && bot.distanceTo(target) <= EffectiveSettings.of(bot.getScoreboardName()).attackRange()
                && bot.hasLineOfSight(target)) {
            if (ElytraSkill.whiff(bot)) {
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
                return -1;
            }
            SwapEngine.syncedAttack(bot, maceSlot, target);
            return 1;
        }
        return bot.onGround() && phaseTick > 3 ? -1 : 0;
    }
}
