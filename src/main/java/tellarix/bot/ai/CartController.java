/*
 * Runs a TNT-minecart attack as a tick-driven state machine, IDLE then RAIL, CART and IGNITE,
 * called once per tick and returning true while it uses the tick. mayCart gates both starting and
 * wantsToChaseForCart, so the owner can close in when the target is out of placing reach. Each
 * phase checks its own outcome and calls finish on failure. finish restores the saved hotbar slot,
 * stops any bow draw and starts the cooldown. After an insta cart fires, a follow-up move is
 * stored for takePostInstaMove to hand out once.
 */
package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.bot.InventoryWatcher;
import tellarix.util.BotMath;
import tellarix.util.EnchantmentUtils;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

/**
 * TNT-minecart PvP (carting): a rail under or beside the target, a TNT minecart on it, then a
 * flame-bow arrow or a loaded crossbow bolt sets it off. An insta cart runs the three steps back to
 * back; otherwise {@code cartCooldownTicks} separates them. {@code cartSkipChance} lets a chance
 * pass, {@code instaCartChance} picks the insta cart. Under the GUIDE doctrine a cart is only
 * started in a finish window or against a target standing still.
 */
public final class CartController {
    /** What the fight should do right after an insta cart. */
    public enum PostInsta { NONE, HEAL, SPACE }

    private enum Phase { IDLE, RAIL, CART, IGNITE }

    /**
     * Carting starts only within this distance; between it and CHASE_DIST the owner may chase
     * instead.
     */
    private static final double PLACE_DIST = 4.5;
    private static final double CHASE_DIST = 16.0;
    /**
     * Bow draw ticks required before the arrow is released.
     */
    private static final int MIN_DRAW_TICKS = 4;
    /**
     * Health below this after an insta cart asks for HEAL instead of SPACE.
     */
    private static final float HEAL_BELOW = 10.0F;

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private Phase phase = Phase.IDLE;
    private BlockPos rail;
    private MinecartTNT cart;
    private boolean insta;
    private int wait;
    private int phaseTicks;
    private int drawTicks;
    private int cooldown;
    private int prevSlot = -1;
    /**
     * Set only when an insta cart fires, and cleared once read.
     */
    private PostInsta post = PostInsta.NONE;

    public CartController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    /** The follow-up after the last insta cart, handed out once. */
    public PostInsta takePostInstaMove() {
        PostInsta p = post;
        post = PostInsta.NONE;
        return p;
    }

    /** The bot could cart this target if it were within placing reach. */
    public boolean wantsToChaseForCart(LivingEntity target, double dist) {
        // Needs the cooldown fully at zero, whereas tick decrements it first.
        return phase == Phase.IDLE && cooldown == 0 && dist > PLACE_DIST && dist <= CHASE_DIST
                && mayCart(target);
    }

    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        DifficultyParams dp = EffectiveSettings.of(bot.getScoreboardName()).difficultyParams();
        if (phase == Phase.IDLE) {
            if (cooldown > 0 || dist > PLACE_DIST || !mayCart(target)) return false;
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            // A skip waits longer than a normal cycle: cartCooldownTicks 20 gives 60 ticks, and 0
            // still gives the floor of 10.
            if (rng.nextInt(100) < dp.cartSkipChance) {
                cooldown = Math.max(10, dp.cartCooldownTicks * 3);
                return false;
            }
            // Both rolls are percentages out of 100.
            insta = rng.nextInt(100) < dp.instaCartChance;
            prevSlot = InventoryUtils.selected(bot.getInventory());
            enter(Phase.RAIL, 0);
        }
        // The timeout is 40 + cartCooldownTicks per phase. That always exceeds the gap a phase
        // waits, and it leaves room for the bow draw within IGNITE.
        if (target == null || !target.isAlive() || ++phaseTicks > 40 + dp.cartCooldownTicks) {
            finish(dp);
            return false;
        }
        if (wait > 0) { wait--; return true; }
        // An insta cart runs its steps on back-to-back ticks with no gap.
        int gap = insta ? 0 : Math.max(0, dp.cartCooldownTicks);
        switch (phase) {
            case RAIL -> {
                BlockPos cell = CrystalPvpController.openCellNear(bot, target, 0.0, true);
                if (cell == null || !holdRail()) { finish(dp); return false; }
                CrystalPvpController.placeOn(bot, cell.below(), Direction.UP);
                // A cell that is still replaceable means the rail did not land.
                if (bot.level().getBlockState(cell).canBeReplaced()) { finish(dp); return false; }
                rail = cell;
                enter(Phase.CART, gap);
            }
            case CART -> {
                if (!CrystalPvpController.select(bot, Items.TNT_MINECART)) { finish(dp); return false; }
                CrystalPvpController.placeOn(bot, rail, Direction.UP);
                // The first TNT minecart within one block of the rail cell is taken as the placed
                // cart.
                var carts = bot.level().getEntitiesOfClass(MinecartTNT.class, new AABB(rail).inflate(1.0));
                if (carts.isEmpty()) { finish(dp); return false; }
                cart = carts.get(0);
                // Cleared here so the draw count for IGNITE starts fresh.
                drawTicks = 0;
                enter(Phase.IGNITE, gap);
            }
            case IGNITE -> {
                // The cart may already have exploded or been removed during the wait.
                if (!cart.isAlive()) { finish(dp); return false; }
                int shot = ignite();
                if (shot < 0) { finish(dp); return false; }
                // A result of 0 stays in IGNITE, so the draw continues on later ticks while
                // phaseTicks keeps rising.
                if (shot > 0) {
                    // For example, health 8 gives HEAL, and health 15 gives SPACE.
                    if (insta) post = bot.getHealth() < HEAL_BELOW ? PostInsta.HEAL : PostInsta.SPACE;
                    finish(dp);
                }
            }
            default -> { }
        }
        return true;
    }

    public void reset() {
        if (phase != Phase.IDLE) {
            // A bow still being drawn is stopped so it is not released after the session ends.
            if (bot.isUsingItem() && bot.getUseItem().is(Items.BOW)) bot.stopUsingItem();
            phase = Phase.IDLE;
            cart = null;
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
    }

    private void enter(Phase next, int delay) {
        phase = next;
        phaseTicks = 0;
        wait = delay;
    }

    private void finish(DifficultyParams dp) {
        reset();
        // reset runs first, so the cooldown is set with the phase already IDLE, on failures as
        // well as successful shots.
        cooldown = Math.max(0, dp.cartCooldownTicks);
    }

    private boolean mayCart(LivingEntity target) {
        if (!(target instanceof Player) || !target.isAlive()) return false;
        String name = bot.getScoreboardName();
        if (!EffectiveSettings.of(name).useCarting()) return false;
        if (InventoryWatcher.find(bot, ItemTags.RAILS) < 0 || InventoryWatcher.find(bot, Items.TNT_MINECART) < 0
                || (flameBowSlot() < 0 && chargedCrossbowSlot() < 0)) return false;
        // Under the GUIDE doctrine, standing still means horizontal speed below about 0.07 blocks
        // per tick, since the squared value must be under 0.005.
        return !CartDoctrine.isGuideDoctrine(name) || CartDoctrine.isFinishWindow(bot, target)
                || target.getDeltaMovement().horizontalDistanceSqr() < 0.005;
    }

    private boolean holdRail() {
        int slot = InventoryWatcher.find(bot, ItemTags.RAILS);
        // Moving the rail to the hotbar can fail and give -1, which aborts the rail step.
        if (slot >= 0) slot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
        if (slot < 0) return false;
        InventoryUtils.select(bot.getInventory(), slot);
        EquipmentSync.syncNow(bot);
        return true;
    }

    /** Shoots at the cart: 1 once the shot is away, 0 while drawing, -1 with nothing to shoot. */
    private int ignite() {
        Vec3 eye = bot.getEyePosition();
        // Aims at a point 0.3 above the cart's base, from the bot's eyes.
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, cart.getX(), cart.getY() + 0.3, cart.getZ());
        bot.setYRot(a[0]);
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
        Inventory inv = bot.getInventory();
        int cb = chargedCrossbowSlot();
        // A charged crossbow is preferred, because it fires on use without a draw.
        if (cb >= 0) {
            InventoryUtils.select(inv, cb);
            EquipmentSync.syncNow(bot);
            bot.gameMode.useItem(bot, bot.level(), inv.getItem(cb), InteractionHand.MAIN_HAND);
            return 1;
        }
        int bow = flameBowSlot();
        if (bow < 0) return -1;
        // The first call starts the draw and returns 0.
        if (!bot.isUsingItem() || !bot.getUseItem().is(Items.BOW)) {
            InventoryUtils.select(inv, bow);
            EquipmentSync.syncNow(bot);
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            drawTicks = 0;
            return 0;
        }
        // The count restarts at 0 when drawing begins, so the release comes on the fourth call
        // after that.
        if (++drawTicks < MIN_DRAW_TICKS) return 0;
        bot.releaseUsingItem();
        return 1;
    }

    private int flameBowSlot() {
        // Arrows may be anywhere in the inventory or in the offhand, but the bow itself must be on
        // the hotbar.
        if (InventoryWatcher.find(bot, ItemTags.ARROWS) < 0 && !bot.getOffhandItem().is(ItemTags.ARROWS)) return -1;
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.is(Items.BOW) && EnchantmentUtils.hasEnchantAtLeast(s, "flame", 1)) return i;
        }
        return -1;
    }

    private int chargedCrossbowSlot() {
        for (int i = 0; i < 9; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            // Only a loaded crossbow counts, and the first one on the hotbar wins.
            if (s.is(Items.CROSSBOW) && CrossbowItem.isCharged(s)) return i;
        }
        return -1;
    }
}
