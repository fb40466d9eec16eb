/*
 * Runs a small state machine that places a container beside the bot, moves one stack per tick
 * between it and the inventory, then ends the run. tick (restocking) and tryPackLoot (storing
 * loot) each pick a source slot and call place, which sets pos and enters OPEN. While a phase is
 * running, both hand the tick to drive instead. drive waits for the block, switches to MOVE and
 * calls takeOne or packOne until nothing moves or PHASE_MAX ticks pass. finish then mines a
 * shulker back and clears the state.
 */
package tellarix.bot.ai;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.BotIdentity;
import tellarix.util.InventoryUtils;

/**
 * Regear to the {@link RestockPlan}: when the bot is short of a planned item it places a carried
 * shulker box (shulker-regear) or ender chest (enderchestregear), pearling away from a close
 * target first, takes what it lacks one stack per tick, and mines the shulker back. When idle with
 * a nearly full bag and no other player within lootpackradius, it packs loose loot into a
 * carried shulker box the same way.
 */
public final class RestockController {

    /**
     * NONE is idle; OPEN waits for the placed block to exist; MOVE moves one stack per tick.
     */
    private enum Phase { NONE, OPEN, MOVE }

    /**
     * With a live target nearer than this, no box is placed and the bot tries a pearl throw
     * instead.
     */
    private static final double SAFE_DIST = 8.0;
    /**
     * Limit on drive calls for one whole placement, counting both phases; past it drive finishes.
     */
    private static final int PHASE_MAX = 60;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final EnderPearlController pearl;
    private Phase phase = Phase.NONE;
    /**
     * Both are set when a placement starts: packing makes drive store loot with packOne instead of
     * taking with takeOne, and enderChest makes it use the bot's ender chest inventory and keeps
     * finish from mining the block.
     */
    private boolean packing, enderChest;
    private BlockPos pos;
    /**
     * ticks counts drive calls since placement; checkDelay makes the idle scan for missing items
     * run once every 21 calls.
     */
    private int ticks, checkDelay;

    public RestockController(ServerPlayer bot, MinecraftServer server, EnderPearlController pearl) {
        this.bot = bot;
        this.server = server;
        this.pearl = pearl;
    }

    public boolean isExecuting() { return phase != Phase.NONE; }

    /** Starts or drives a regear; {@code target} may be null (no fight). True while it uses the tick. */
    public boolean tick(LivingEntity target) {
        if (phase != Phase.NONE) return drive();
        if (checkDelay > 0) { checkDelay--; return false; }
        checkDelay = 20;
        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        Map<String, Integer> missing = missing();
        if (missing.isEmpty()) return false;
        int slot = -1;
        // A carried shulker holding a missing item wins; the ender chest is only tried when none
        // is found.
        if (es.shulkerRegear()) slot = carriedShulker(missing);
        // Cleared first so a flag left from an earlier ender chest run cannot carry over when a
        // shulker is chosen.
        enderChest = false;
        if (slot < 0 && es.enderChestRegear() && supplies(bot.getEnderChestInventory(), missing)) {
            slot = find(Items.ENDER_CHEST);
            enderChest = slot >= 0;
        }
        if (slot < 0) return false;
        if (target != null && target.isAlive() && bot.distanceTo(target) < SAFE_DIST) {
            // Pearl away first; no regear within reach of the target.
            return pearl.tryThrow(target);
        }
        // Cleared so drive takes items out rather than storing loot.
        packing = false;
        return place(slot);
    }

    /** Packs loose loot into a carried shulker box when the bag is nearly full and nobody is near. */
    public boolean tryPackLoot() {
        if (phase != Phase.NONE) return drive();
        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        // Packing only starts when at most one of the 36 main slots is empty.
        if (!es.shulkerRegear() || freeSlots() > 1) return false;
        double r = es.lootPackRadius();
        for (Player p : bot.level().players()) {
            // Only a nearby player that is not a bot stops packing; other bots are ignored.
            if (p != bot && p instanceof ServerPlayer sp && !BotIdentity.isBot(sp) && p.distanceTo(bot) <= r) return false;
        }
        int slot = -1;
        Inventory inv = bot.getInventory();
        // Picks the first carried shulker with fewer than 27 non-empty stacks, so it still has
        // room.
        for (int i = 0; i < 36 && slot < 0; i++) if (isShulker(inv.getItem(i)) && contents(inv.getItem(i)) < 27) slot = i;
        if (slot < 0) return false;
        packing = true;
        enderChest = false;
        return place(slot);
    }

    public void reset() {
        // Clears the state without mining anything; finish mines the shulker before calling this.
        phase = Phase.NONE;
        pos = null;
        ticks = 0;
    }

    /** Items worth carrying: anything in a restock plan, plus combat gear and consumables. */
    public static boolean isRestockWorthy(ItemStack st) {
        if (st == null || st.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        // view(null) is only the global plan, so an id that only a team plan lists is not counted
        // here.
        if (RestockPlan.view(null).containsKey(id)) return true;
        return ItemEvaluator.isWeapon(st) || ItemEvaluator.isMace(st) || ItemEvaluator.isShield(st)
                || ArmorEvaluator.isArmor(st) || isShulker(st) || st.is(ItemTags.ARROWS)
                || st.is(Items.TOTEM_OF_UNDYING) || st.is(Items.GOLDEN_APPLE) || st.is(Items.ENCHANTED_GOLDEN_APPLE)
                || st.is(Items.ENDER_PEARL) || st.is(Items.WIND_CHARGE) || st.is(Items.COBWEB)
                || st.is(Items.POTION) || st.is(Items.SPLASH_POTION) || st.is(Items.EXPERIENCE_BOTTLE)
                || st.is(Items.END_CRYSTAL) || st.is(Items.OBSIDIAN) || st.is(Items.RESPAWN_ANCHOR)
                || st.is(Items.GLOWSTONE) || st.is(Items.WATER_BUCKET) || st.is(Items.BOW)
                || st.is(Items.CROSSBOW) || st.is(Items.TRIDENT) || st.is(Items.ELYTRA)
                || st.has(DataComponents.FOOD);
    }

    private boolean drive() {
        // ticks is incremented first, so the run ends on the 61st call; a null pos also ends it.
        if (++ticks > PHASE_MAX || pos == null) { finish(); return false; }
        // The bot is held still and kept facing the box on every call of the run.
        BotCommands.stopMoving(server, bot.getScoreboardName());
        lookAt(pos);
        Container c = enderChest ? bot.getEnderChestInventory() : container();
        if (phase == Phase.OPEN) {
            // The box must stand (and, for a shulker, have its block entity) before anything moves.
            if (enderChest ? !bot.level().getBlockState(pos).is(net.minecraft.world.level.block.Blocks.ENDER_CHEST) : c == null) {
                // Waits up to five ticks for the block to appear, then gives up and ends the run.
                if (ticks > 5) finish();
                return true;
            }
            // The first stack moves on the next call, one tick after the block is seen.
            phase = Phase.MOVE;
            return true;
        }
        // A transfer that moves nothing ends the run, so it stops once the container has nothing
        // useful, the inventory is full, or the box is gone.
        if (c == null || !(packing ? packOne(c) : takeOne(c))) { finish(); return false; }
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        return true;
    }

    /**
     * Moves the first container stack whose id is still missing into the inventory. missing is
     * recomputed on every call, so the run stops once the plan is met. As much of the stack as
     * fits is taken, whatever the missing count.
     */
    private boolean takeOne(Container c) {
        Map<String, Integer> missing = missing();
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty() || !missing.containsKey(BuiltInRegistries.ITEM.getKey(st.getItem()).toString())) continue;
            ItemStack moving = st.copy();
            int before = moving.getCount();
            inv.add(moving);
            // Inventory.add shrinks the copy by what it took: 16 pearls with room for 10 leave 6.
            // A stack it cannot take at all is skipped and the next slot is tried.
            if (moving.getCount() == before) continue;
            // The remainder is written back, and an emptied copy is stored as EMPTY.
            c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
            c.setChanged();
            return true;
        }
        return false;
    }

    /**
     * Moves the first loose stack from the storage slots 9 to 35, never the hotbar, into the first
     * empty slot of the box. Protected items, shulkers and items in the bot's plan stay.
     */
    private boolean packOne(Container c) {
        Inventory inv = bot.getInventory();
        Map<String, Integer> plan = RestockPlan.forBot(bot.getScoreboardName());
        for (int i = 9; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || InventoryUtils.isProtected(st) || isShulker(st)
                    || plan.containsKey(BuiltInRegistries.ITEM.getKey(st.getItem()).toString())) continue;
            for (int j = 0; j < c.getContainerSize(); j++) {
                if (!c.getItem(j).isEmpty()) continue;
                c.setItem(j, st.copy());
                inv.setItem(i, ItemStack.EMPTY);
                c.setChanged();
                return true;
            }
            // The first stack that qualifies and finds no empty slot returns false: the box is
            // full, and drive ends the run.
            return false;
        }
        return false;
    }

    private void finish() {
        // The shulker is mined back with whatever it still holds; an ender chest stays.
        if (pos != null && !enderChest && bot.level().getBlockState(pos).getBlock() instanceof ShulkerBoxBlock) {
            bot.gameMode.destroyBlock(pos);
        }
        reset();
    }

    /** Places the box from {@code slot} on the ground beside the bot. */
    private boolean place(int slot) {
        Level level = bot.level();
        Inventory inv = bot.getInventory();
        BlockPos feet = bot.blockPosition();
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos cell = feet.relative(d);
            BlockPos ground = cell.below();
            if (!level.getBlockState(cell).canBeReplaced() || !level.getBlockState(cell.above()).canBeReplaced()
                    || level.getBlockState(ground).getCollisionShape(level, ground).isEmpty()) continue;
            // A negative result means the item could not be put in the hotbar, so nothing is
            // placed.
            int hotbar = InventoryUtils.moveToHotbarSafe(inv, slot);
            if (hotbar < 0) return false;
            InventoryUtils.select(inv, hotbar);
            lookAt(ground);
            bot.gameMode.useItemOn(bot, level, inv.getItem(hotbar), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false));
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            // pos is set whether or not the placement worked; the OPEN wait in drive checks that
            // the block really appeared.
            pos = cell;
            phase = Phase.OPEN;
            ticks = 0;
            return true;
        }
        return false;
    }

    /** Plan item id -> how many more the bot wants. */
    private Map<String, Integer> missing() {
        // Copied because the plan maps from RestockPlan are read-only and counts are taken off
        // below.
        Map<String, Integer> want = new HashMap<>(RestockPlan.forBot(bot.getScoreboardName()));
        if (want.isEmpty()) return want;
        Inventory inv = bot.getInventory();
        // Slots 0 to 40 cover hotbar, storage, armor and offhand, so worn and offhand items count
        // toward the plan.
        for (int i = 0; i < 41; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            // Only ids already in the plan are lowered: a plan of 16 pearls with stacks of 8 and 5
            // carried leaves 3 missing.
            want.computeIfPresent(BuiltInRegistries.ITEM.getKey(st.getItem()).toString(), (k, n) -> n - st.getCount());
        }
        // Entries already met or exceeded are dropped, so an empty result means nothing is
        // missing.
        want.values().removeIf(n -> n <= 0);
        return want;
    }

    /**
     * Returns the first main slot holding a shulker item whose stored contents include a missing
     * id; a box with no contents component never matches.
     */
    private int carriedShulker(Map<String, Integer> missing) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!isShulker(st)) continue;
            ItemContainerContents cc = st.get(DataComponents.CONTAINER);
            if (cc != null && cc.nonEmptyItemCopyStream().anyMatch(s ->
                    missing.containsKey(BuiltInRegistries.ITEM.getKey(s.getItem()).toString()))) return i;
        }
        return -1;
    }

    private static boolean supplies(Container c, Map<String, Integer> missing) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (!st.isEmpty() && missing.containsKey(BuiltInRegistries.ITEM.getKey(st.getItem()).toString())) return true;
        }
        return false;
    }

    /**
     * A null result, meaning no block entity or not a container, is what drive reads as "not
     * placed yet" or "gone".
     */
    private Container container() {
        BlockEntity be = bot.level().getBlockEntity(pos);
        return be instanceof Container c ? c : null;
    }

    private static boolean isShulker(ItemStack st) {
        return st.getItem() instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock;
    }

    /**
     * Counts non-empty slots, not items: one stack of 64 counts as 1.
     */
    private static int contents(ItemStack st) {
        ItemContainerContents cc = st.get(DataComponents.CONTAINER);
        return cc == null ? 0 : (int) cc.nonEmptyItemCopyStream().count();
    }

    private int find(net.minecraft.world.item.Item item) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) return i;
        return -1;
    }

    /**
     * Counts empty slots among the 36 main slots only; armor and offhand are ignored.
     */
    private int freeSlots() {
        int n = 0;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).isEmpty()) n++;
        return n;
    }

    private void lookAt(BlockPos p) {
        Vec3 eye = bot.getEyePosition();
        double dx = p.getX() + 0.5 - eye.x, dy = p.getY() + 0.5 - eye.y, dz = p.getZ() + 0.5 - eye.z;
        // Yaw of atan2(-dx, dz) faces the block centre in Minecraft's angles. Pitch is negated, so
        // a block below the eyes gives a positive pitch (looking down).
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        bot.yHeadRot = bot.getYRot();
    }
}
