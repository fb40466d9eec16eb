package tellarix.bot.ai;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.stats.Stats;
import tellarix.util.InventoryUtils;

/**
 * Drives FFA chest looting, ground-drop pickup, post-kill loot collection and junk dropping for
 * one bot.
 */
public class SwordPvpController {

    private final ServerPlayer bot;
    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final BunnyHopController bunnyHopController;
    private final RestockController restockController;
    private final ShulkerRaidController shulkerRaidController;

    /**
     * Packed BlockPos keys of chests this bot has finished with.
     */
    private final Set<Long> ffaLooted = new HashSet<>();
    private BlockPos ffaChestTarget;
    /**
     * Ticks before the next chest search while there is no target.
     */
    private int ffaRescanCooldown = 0;
    /**
     * Ticks to wait between taking items from the target chest.
     */
    private int ffaLootCooldown = 0;
    // True while the chest's lid is held open via startOpen; closed again on release.
    private boolean ffaChestOpened = false;
    // Accumulated break progress while chopping the target chest with an axe.
    private float ffaChopProgress = 0f;

    /**
     * Combat target whose death opens a kill-loot window of killLootTicks ticks around
     * killLootPos.
     */
    private LivingEntity lastCombatTarget     = null;
    private int          killLootTicks        = 0;
    private Vec3         killLootPos          = null;
    private UUID         killLootDropId       = null;
    private int          killLootDropTicks    = 0;
    // Ticks until the next attempt to drop junk when the inventory is full.
    private int ffaDropCooldown = 0;

    /**
     * UUIDs of drops the pickup scans ignore: this bot's own tossed junk and drops it gave up on.
     */
    private final Set<UUID> ownJunkDrops = new HashSet<>();
    // Drop currently being chased for pickup, remembered so an unreachable one
    // is given up after a timeout.
    private UUID ffaPickupDropId = null;
    private int  ffaPickupTicks  = 0;

    /**
     * Regear-container drop being chased and how long it has been chased (limit 200 ticks).
     */
    private UUID containerPickupId = null;
    private int containerPickupTicks = 0;

    // Chest position -> (bot name -> game time until which that bot's claim holds).
    private static final java.util.Map<Long, java.util.Map<String, Long>> ffaChestClaims
            = new ConcurrentHashMap<>();

    private final String botName;

    // Picks the nearest unlooted container (rescanning every 10 ticks), walks to it,
    // opens its lid and claims it. When in reach it chops the chest if an axe is
    // carried, otherwise takes an axe or one stack every few ticks; an emptied chest
    // is released and marked looted.
    private boolean tickFfaLoot() {
        // The target is rechecked each tick. One that was emptied or stopped being a chest-like
        // container is released and marked looted.
        if (ffaChestTarget != null && !isLootableChest(ffaChestTarget)) releaseChest(true);

        if (ffaChestTarget == null) {
            if (ffaRescanCooldown > 0) ffaRescanCooldown--;
            else { ffaChestTarget = findNearestLootChest(); ffaRescanCooldown = 10; }
        }
        if (ffaChestTarget == null) return false;

        String myName = botName;
        long now = bot.level().getGameTime();
        // The claim is renewed every tick and expires 40 game ticks later, so it lapses on its own
        // if this bot stops ticking without calling releaseChest. findNearestLootChest skips a
        // chest once ffaOtherClaimants reports 3 or more other claimants.
        ffaChestClaims.computeIfAbsent(ffaChestTarget.asLong(),
                k -> new ConcurrentHashMap<>()).put(myName, now + 40L);

        Vec3 c = Vec3.atCenterOf(ffaChestTarget);
        if (bot.position().distanceTo(c) > 2.6) {
            pathFollower.chase(c);
            bot.setSprinting(true);
            bunnyHopController.tick(true);
            return true;
        }

        pathFollower.reset();
        lookAtChest(ffaChestTarget);
        // startOpen is called once per target. ffaChestOpened pairs it with exactly one stopOpen
        // in releaseChest.
        if (!ffaChestOpened) { setChestOpen(ffaChestTarget, true); ffaChestOpened = true; }
        maybeDeclutter();
        int invAxe = findInvAxeSlot();
        if (invAxe >= 0) {
            Inventory axInv = bot.getInventory();
            // The axe is put into a hotbar slot and selected so getDestroyProgress is computed
            // with it in hand.
            InventoryUtils.select(axInv, InventoryUtils.moveToHotbarSafe(axInv, invAxe));
            ServerLevel chopLevel = bot.level();
            float perTick = chopLevel.getBlockState(ffaChestTarget)
                    .getDestroyProgress(bot, chopLevel, ffaChestTarget);
            // At 0.025 per tick a chop takes at most 40 ticks (1 / 0.025). A slower block is not
            // chopped: progress resets and the chest is looted by hand instead.
            if (perTick >= 0.025f) {
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
                ffaChopProgress += perTick;
                if (ffaChopProgress >= 1f) {
                    BlockPos pos = ffaChestTarget;
                    // The claim and lid are released while the block entity still exists;
                    // setChestOpen looks the container up by position, so closing it after
                    // destroyBlock would find nothing and leave the lid open.
                    releaseChest(true);
                    if (chopLevel.destroyBlock(pos, true, bot)) Stats.inc("blocks_mined");
                    ffaChopProgress = 0f;
                }
                return true;
            }
            ffaChopProgress = 0f;
        }

        // With a cooldown of 2 the bot takes one stack every third tick.
        if (ffaLootCooldown > 0) {
            ffaLootCooldown--;
            return true;
        }

        if (lootAxeFromChest(ffaChestTarget)) {
            ffaLootCooldown = 2;
            return true;
        }

        if (lootOneStack(ffaChestTarget)) {
            ffaLootCooldown = 2;
            return true;
        }

        // Reached when no stack moves at all, either because the chest is empty or because nothing
        // fits. With a full inventory the chest is therefore marked looted with items still in it.
        releaseChest(true);
        return true;
    }

    /**
     * Slots 0-35 are the main inventory and hotbar; armor and offhand are not searched. Returns -1
     * when there is no axe.
     */
    private int findInvAxeSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++)
            if (WeaponSelector.getType(inv.getItem(i)) == WeaponSelector.WeaponType.AXE) return i;
        return -1;
    }

    private boolean lootAxeFromChest(BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof net.minecraft.world.Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty() || WeaponSelector.getType(st) != WeaponSelector.WeaponType.AXE) continue;
            int before = st.getCount();
            // inv.add shrinks the copy to whatever did not fit. A changed count means part or all
            // of it moved, and the remainder (or EMPTY) is written back to the chest slot.
            ItemStack moving = st.copy();
            inv.add(moving);
            if (moving.getCount() != before) {
                c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
                c.setChanged();
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
                return true;
            }
        }
        return false;
    }

    // Closes the target chest's lid, drops this bot's claim on it and clears the target;
    // markLooted=true also remembers the chest so it isn't picked again.
    private void releaseChest(boolean markLooted) {
        if (ffaChestTarget == null) return;
        if (ffaChestOpened) { setChestOpen(ffaChestTarget, false); ffaChestOpened = false; }
        long key = ffaChestTarget.asLong();
        Map<String, Long> claim = ffaChestClaims.get(key);
        if (claim != null) {
            claim.remove(botName);
            if (claim.isEmpty()) ffaChestClaims.remove(key);
        }
        if (markLooted) ffaLooted.add(key);
        ffaChestTarget = null;
        ffaLootCooldown = 0;
        ffaChopProgress = 0f;
    }

    // Frees the claimed chest (closing its lid) without marking it looted and
    // resets the restock and shulker-raid controllers.
    public void shutdown() {
        releaseChest(false);
        restockController.reset();
        shulkerRaidController.reset();
    }

    /** Toggle a chest container's "opened" state so the lid animates server-side. */
    private void setChestOpen(BlockPos pos, boolean open) {
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        if (be instanceof net.minecraft.world.Container container) {
            // Any failure while toggling the lid is swallowed so looting goes on.
            try {
                if (open) container.startOpen(bot);
                else container.stopOpen(bot);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Chests, barrels and shulker boxes only; other containers are never looted.
     */
    private boolean isChestLike(net.minecraft.world.level.block.entity.BlockEntity be) {
        return be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity
                || be instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity
                || be instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
    }

    private boolean isEmptyContainer(net.minecraft.world.Container c) {
        for (int i = 0; i < c.getContainerSize(); i++)
            if (!c.getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * Unlooted by this bot, chest-like and holding at least one item.
     */
    private boolean isLootableChest(BlockPos pos) {
        if (ffaLooted.contains(pos.asLong())) return false;
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        return isChestLike(be) && be instanceof net.minecraft.world.Container c && !isEmptyContainer(c);
    }

    private BlockPos findNearestLootChest() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        // Shifting right by 4 converts block coordinates to chunk coordinates. The scan covers the
        // 7x7 chunks around the bot and only those already loaded, because getChunkNow returns
        // null otherwise. Candidates are limited to 48 blocks (2304 squared).
        int cx = bot.blockPosition().getX() >> 4, cz = bot.blockPosition().getZ() >> 4;
        BlockPos botPos = bot.blockPosition();
        String myName = botName;
        long now = sl.getGameTime();
        BlockPos best = null;
        double bestD = 48.0 * 48.0;
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = sl.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (java.util.Map.Entry<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> e
                        : chunk.getBlockEntities().entrySet()) {
                    BlockPos p = e.getKey();
                    long key = p.asLong();
                    if (ffaLooted.contains(key)) continue;
                    if (ffaOtherClaimants(key, now, myName) >= 3) continue;
                    net.minecraft.world.level.block.entity.BlockEntity be = e.getValue();
                    if (!isChestLike(be) || !(be instanceof net.minecraft.world.Container c) || isEmptyContainer(c))
                        continue;
                    double d = botPos.distSqr(p);
                    if (d < bestD) {
                        bestD = d;
                        // The position is kept after the scan, so an immutable copy is stored.
                        best = p.immutable();
                    }
                }
            }
        return best;
    }

    /**
     * Takes from the first non-empty slot that moves at least partly. A stack that doesn't fit at
     * all is passed over for the next one.
     */
    private boolean lootOneStack(BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof net.minecraft.world.Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty()) continue;
            int before = st.getCount();
            ItemStack moving = st.copy();
            inv.add(moving);
            if (moving.getCount() != before) {
                c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
                c.setChanged();
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
                // New armor is worn as soon as it is looted.
                armorManager.equipFromInventory();
                return true;
            }
        }
        return false;
    }

    private void lookAtChest(BlockPos pos) {
        Vec3 eye = bot.getEyePosition();
        double dx = pos.getX() + 0.5 - eye.x, dy = pos.getY() + 0.5 - eye.y, dz = pos.getZ() + 0.5 - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z. A chest at dx = 1, dz = 0 gives atan2(-1, 0) = -90 degrees. The pitch is
        // negated so that a target above the eye (dy > 0) gives a negative, upward pitch.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    /**
     * geared=true adds the rule of not fetching items while an enemy is near.
     */
    private boolean tickFfaPickup(boolean geared) {
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        ItemEntity drop = findNearbyDrop();
        if (drop == null) return false;
        // When geared, don't walk in for an item while an enemy is within 8 blocks.
        if (geared && enemyWithin(8.0)) return false;
        if (!drop.getUUID().equals(ffaPickupDropId)) { ffaPickupDropId = drop.getUUID(); ffaPickupTicks = 0; }
        // The counter restarts whenever the nearest drop changes. After 200 ticks on the same
        // drop, that drop is skipped.
        if (++ffaPickupTicks > 200) {
            skipDrop(drop); // don't chase an unreachable drop forever
            ffaPickupDropId = null; ffaPickupTicks = 0;
            pathFollower.reset();
            return false;
        }
        Vec3 dpos = drop.position();
        // The bot only walks within 1.2 blocks and waits. The pickup itself happens through normal
        // player contact with the item.
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            return true;
        }
        pathFollower.reset();
        maybeDeclutter();
        armorManager.equipFromInventory();
        return true;
    }

    // Drops junk to make room once the inventory is full, throttled by ffaDropCooldown.
    private void maybeDeclutter() {
        // Each call during the cooldown only counts it down.
        if (ffaDropCooldown > 0) { ffaDropCooldown--; return; }
        if (bot.getInventory().getFreeSlot() >= 0) return; // room left, nothing to free
        // getFreeSlot returns -1 only when every main slot is full.
        ffaDropCooldown = ffaDropJunk() ? 20 : 100;        // dropped -> retry soon; nothing -> back off
    }

    // Drops:
    //   1. Every weapon that isn't the best of its type;
    //   2. Armor that isn't better than what's WORN in that slot;
    //   3. If nothing was dropped above, the first item that isn't restock-worthy.
    private boolean ffaDropJunk() {
        Inventory inv = bot.getInventory();
        boolean dropped = false;

        // PASS 1: find best weapon per type (maces scored as maces), then toss the others of that type.
        java.util.EnumMap<WeaponSelector.WeaponType, Integer> bestSlot
                = new java.util.EnumMap<>(WeaponSelector.WeaponType.class);
        java.util.EnumMap<WeaponSelector.WeaponType, Double> bestScore
                = new java.util.EnumMap<>(WeaponSelector.WeaponType.class);
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            double sc = (t == WeaponSelector.WeaponType.MACE)
                    ? ItemEvaluator.scoreMace(st) : ItemEvaluator.scoreWeapon(st);
            Double prev = bestScore.get(t);
            // The strict > keeps the earliest slot on a tie. A type with a single item always
            // keeps it.
            if (prev == null || sc > prev) {
                bestScore.put(t, sc);
                bestSlot.put(t, i);
            }
        }
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            Integer keep = bestSlot.get(t);
            if (keep != null && keep != i) {
                tossSlot(i);
                dropped = true;
            }
        }

        // PASS 2: toss armor not an upgrade over what's WORN in that slot.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !ArmorEvaluator.isArmor(st)) continue;
            EquipmentSlot slot = ArmorEvaluator.getSlot(st);
            if (slot == null) continue;
            ItemStack worn = bot.getItemBySlot(slot);
            // Armor for an empty worn slot is kept, and a piece scoring equal to the worn one is
            // tossed.
            if (!worn.isEmpty() && ArmorEvaluator.score(st) <= ArmorEvaluator.score(worn)) {
                tossSlot(i);
                dropped = true;
            }
        }

        // PASS 3: nothing else dropped → ditch one item that isn't restock-worthy.
        if (!dropped) {
            for (int i = 0; i < 36; i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty()) continue;
                if (!RestockController.isRestockWorthy(st)) {
                    tossSlot(i);
                    dropped = true;
                    break;
                }
            }
        }
        return dropped;
    }

    // Remembers a drop so the pickup scans ignore it.
    private void skipDrop(ItemEntity drop) {
        // Past 64 entries the whole set is forgotten, so drops skipped earlier can be chased
        // again.
        if (ownJunkDrops.size() > 64) ownJunkDrops.clear();
        ownJunkDrops.add(drop.getUUID());
    }

    // Throws a slot's whole stack on the ground and remembers the drop so the
    // pickup scans ignore it.
    private void tossSlot(int slot) {
        Inventory inv = bot.getInventory();
        ItemStack st = inv.getItem(slot);
        if (st.isEmpty()) return;
        // Emptying the slot before dropping keeps the stack from existing in the inventory and on
        // the ground at once.
        inv.setItem(slot, ItemStack.EMPTY);  // clear the slot first
        ItemEntity ent = McCompat.drop(bot, st, true, false);  // toss on ground
        if (ent != null) {
            if (ownJunkDrops.size() > 64) ownJunkDrops.clear();
            ownJunkDrops.add(ent.getUUID());  // mark so pickup loop ignores own drops
        }
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
    }

    // Whether the bot carries a TNT minecart or rails.
    private boolean carriesCartKit() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(Items.TNT_MINECART) || st.is(Items.RAIL) || st.is(Items.POWERED_RAIL)
                    || st.is(Items.DETECTOR_RAIL) || st.is(Items.ACTIVATOR_RAIL)) return true;
        }
        ItemStack off = bot.getOffhandItem();
        return off.is(Items.TNT_MINECART) || off.is(Items.RAIL);
    }

    private boolean tickLootThenRestock() {
        // While a restock is running it takes the whole tick; kill looting runs only between
        // restocks.
        if (restockController.isExecuting()) return restockController.tick(null);
        if (idleNav(tickKillLoot())) return true;
        return restockController.tick(null);
    }

    // After the last combat target dies (in FFA loot mode, or when carting with a cart kit),
    // spends up to 200 ticks collecting its drops.
    private boolean tickKillLoot() {
        if (lastCombatTarget != null) {
            // && binds tighter than ||, so this reads: FFA loot mode, or (carting enabled and a
            // cart kit carried). lastCombatTarget is cleared below either way, so a death is
            // handled only once.
            if (!lastCombatTarget.isAlive() && (BotManager.isInFfaLootMode(botName)
                    || EffectiveSettings.of(botName).useCarting() && carriesCartKit())) {
                killLootPos = lastCombatTarget.position();
                killLootTicks = 200;
                killLootDropId = null;
                killLootDropTicks = 0;
            }
            lastCombatTarget = null;
        }
        if (killLootTicks <= 0) return false;
        killLootTicks--;
        return tickKillLootPickup();
    }

    private boolean tickKillLootPickup() {
        if (killLootPos == null) { killLootTicks = 0; return false; }
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        if (enemyWithin(8.0)) return false;
        ItemEntity drop = bestKillDrop(killLootPos, 10.0);
        // No drop worth taking within 10 blocks of the kill ends the loot window early.
        if (drop == null) {
            killLootTicks = 0;
            killLootPos = null;
            return false;
        }
        if (!drop.getUUID().equals(killLootDropId)) { killLootDropId = drop.getUUID(); killLootDropTicks = 0; }
        // Give up on a collectable drop that still isn't picked up after 60 ticks.
        if (!drop.hasPickUpDelay() && ++killLootDropTicks > 60) {
            skipDrop(drop);
            killLootDropId = null;
            pathFollower.reset();
            return true;
        }
        Vec3 dpos = drop.position();
        // Closer than other pickups (1.0 rather than 1.2).
        if (bot.position().distanceTo(dpos) > 1.0) {
            pathFollower.chase(dpos, dpos);
            bot.setSprinting(true);
            return true;
        }
        pathFollower.reset();
        // Room is made only once the drop can actually be picked up.
        if (!drop.hasPickUpDelay()) maybeDeclutter();
        armorManager.equipFromInventory();
        return true;
    }

    // Best drop around the kill: lowest rank first, nearest within the same rank.
    private ItemEntity bestKillDrop(Vec3 center, double r) {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        // A cube of side 2r around the kill, not a sphere.
        List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class,
                new AABB(center.subtract(r, r, r), center.add(r, r, r)),
                e -> e.isAlive() && !ownJunkDrops.contains(e.getUUID()));
        ItemEntity best = null;
        int bestRank = Integer.MAX_VALUE;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            int rank = killDropRank(it.getItem());
            if (rank < 0) continue;
            double d = bot.distanceToSqr(it);
            // Rank decides first; distance only breaks ties within a rank.
            if (rank < bestRank || (rank == bestRank && d < bestD)) {
                bestRank = rank;
                bestD = d;
                best = it;
            }
        }
        return best;
    }

    // 0 = regear container, 1 = cart kit / ranged gear, 2 = other restock-worthy item, -1 = ignore.
    private static int killDropRank(ItemStack st) {
        if (st.isEmpty()) return -1;
        if (isRegearContainer(st)) return 0;
        Item item = st.getItem();
        if (item == Items.TNT_MINECART || item == Items.RAIL || item == Items.POWERED_RAIL
                || item == Items.DETECTOR_RAIL || item == Items.ACTIVATOR_RAIL || st.is(ItemTags.ARROWS)
                || item == Items.FLINT_AND_STEEL || item == Items.BOW || item == Items.CROSSBOW) return 1;
        return RestockController.isRestockWorthy(st) ? 2 : -1;
    }

    /**
     * Fetches the nearest shulker box or ender chest on the ground within 14 blocks, giving up
     * after 200 ticks.
     */
    private boolean tickContainerPickup() {
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        ItemEntity box = findNearbyContainerDrop();
        if (box == null) return false;
        if (enemyWithin(8.0)) return false;
        if (!box.getUUID().equals(containerPickupId)) { containerPickupId = box.getUUID(); containerPickupTicks = 0; }
        if (++containerPickupTicks > 200) {
            skipDrop(box);
            containerPickupId = null; containerPickupTicks = 0;
            pathFollower.reset();
            return false;
        }
        Vec3 dpos = box.position();
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            bot.setSprinting(true);
            return true;
        }
        pathFollower.reset();
        maybeDeclutter();
        return true;
    }

    private ItemEntity findNearbyContainerDrop() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        // Only drops that can be picked up now; own junk and skipped drops are excluded.
        List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(14.0),
                e -> e.isAlive() && !e.hasPickUpDelay() && !ownJunkDrops.contains(e.getUUID())
                        && isRegearContainer(e.getItem()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    // Ender chests and shulker boxes.
    private static boolean isRegearContainer(ItemStack st) {
        if (st.isEmpty()) return false;
        if (st.is(Items.ENDER_CHEST)) return true;
        return st.getItem() instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock;
    }

    private ItemEntity findNearbyDrop() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        // Nearest collectable drop within 16 blocks of the bot's box, of any item.
        List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(16.0),
                e -> e.isAlive() && !e.hasPickUpDelay() && !ownJunkDrops.contains(e.getUUID()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }
}
