package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.VexNullBridge;

/**
 * A team clears one region together: each bot claims the nearest minable block in the highest
 * layer that still has work, digs it, then claims the next. Blocks a bot can't get at in time are
 * skipped and retried in later passes.
 */
public final class TeamMine {

    public static final int MAX_BLOCKS = 65_536;
    /**
     * Compared squared against the eye-to-block-centre distance, so 4.4 blocks is 19.36 in squared
     * units.
     */
    private static final double REACH = 4.4;
    private static final int CLAIM_TICKS = 300;   // 15s on one block, including walking to it
    private static final int HIT_TICKS = 40;
    private static final int RETRY_ROUNDS = 2;    // extra passes over blocks that were skipped

    /** One shared region job. */
    public static final class Job {
        public final String teamName;
        final ServerLevel level;
        public final BlockPos min;
        public final BlockPos max;
        final UUID requester;
        /**
         * Keys are lower-cased bot names from key(), so every lookup has to go through key() too.
         */
        final Map<String, BlockPos> claims = new HashMap<>();    // bot -> the block it is on
        /**
         * Ticks spent on the current claim. Only a fresh claim resets it to 0; switching to a
         * block found in the line of sight keeps the running count.
         */
        final Map<String, Integer> claimTicks = new HashMap<>();
        /**
         * Positions here fail diggable(), so they drop out of claims, anyLeft() and remaining()
         * until a retry pass clears the set.
         */
        final Set<BlockPos> skipped = new HashSet<>();           // couldn't get at it
        /**
         * Number of retry passes made so far, capped at RETRY_ROUNDS.
         */
        int retries;
        /**
         * Counts only claimed blocks found turned to air. Decoration cleared outside the region is
         * not counted.
         */
        public int mined;
        /**
         * Scans start here. claimNext lowers it only when the top layer is empty, and a retry pass
         * resets it to max.getY().
         */
        int top;                                                 // highest layer that still has work

        Job(String teamName, ServerLevel level, BlockPos corner1, BlockPos corner2, UUID requester) {
            this.teamName = teamName;
            this.level = level;
            // The corners may come in any order. Normalising them lets every loop run from min to
            // max inclusive.
            this.min = new BlockPos(Math.min(corner1.getX(), corner2.getX()),
                    Math.min(corner1.getY(), corner2.getY()), Math.min(corner1.getZ(), corner2.getZ()));
            this.max = new BlockPos(Math.max(corner1.getX(), corner2.getX()),
                    Math.max(corner1.getY(), corner2.getY()), Math.max(corner1.getZ(), corner2.getZ()));
            this.requester = requester;
            this.top = max.getY();
        }

        public long volume() {
            // Both ends are inclusive, so a single block gives 1. The long cast before multiplying
            // keeps large regions from overflowing int; 100x50x100 gives 500,000.
            return (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1)
                    * (max.getZ() - min.getZ() + 1);
        }

        boolean contains(BlockPos p) {
            return p.getX() >= min.getX() && p.getX() <= max.getX()
                    && p.getY() >= min.getY() && p.getY() <= max.getY()
                    && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
        }
    }

    /**
     * Keyed by lower-cased team name, so names that differ only in case share one job.
     */
    private static final Map<String, Job> BY_TEAM = new ConcurrentHashMap<>();

    private TeamMine() {
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale; the Turkish
     * dotless i is the usual case.
     */
    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Replaces any job the team already had. The old one is dropped without a finish message.
     */
    public static Job start(String teamName, ServerLevel level, BlockPos a, BlockPos b, UUID requester) {
        Job j = new Job(teamName, level, a, b, requester);
        BY_TEAM.put(key(teamName), j);
        return j;
    }

    public static Job stop(String teamName) {
        Job j = BY_TEAM.remove(key(teamName));
        // A bot left holding the dig button would hit whatever comes into its crosshair.
        if (j != null && TellaRix.SERVER != null) for (String b : teamBots(j)) BotCommands.stopMining(TellaRix.SERVER, b);
        return j;
    }

    public static Job get(String teamName) {
        return BY_TEAM.get(key(teamName));
    }

    private static Job forBot(String botName) {
        // Cheap early exit before the team lookup when no job runs anywhere.
        if (BY_TEAM.isEmpty()) return null;
        TeamManager.BotTeam t = TeamManager.getTeamForBot(botName);
        return t == null ? null : BY_TEAM.get(key(t.getName()));
    }

    /**
     * Returns true when this bot is working its share of some region this tick.
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        if (BY_TEAM.isEmpty()) return false;            // off-job bots pay for nobody
        String name = bot.getScoreboardName();
        Job job = forBot(name);
        // A bot in another level sits out but keeps any claim it holds. Its claim timer does not
        // advance meanwhile.
        if (job == null || bot.level() != job.level) return false;
        // Recently hurt: leave the bot free to deal with the attacker.
        if (bot.getLastHurtByMob() != null
                && bot.tickCount - bot.getLastHurtByMobTimestamp() <= 40) return false;
        // Claims are keyed by the lower-cased name, while BotCommands gets the name as-is.
        String who = key(name);

        // The claimed block is no longer minable: count it if it is gone, and free the claim.
        BlockPos cur = job.claims.get(who);
        // Checking minable() rather than just air also frees blocks that turned to fluid, gained a
        // lava neighbour, or became the floor over a deep drop.
        if (cur != null && !minable(job, cur, bot)) {
            // Only air counts as mined. A block that merely stopped being minable is freed without
            // being counted.
            if (job.level.getBlockState(cur).isAir()) job.mined++;
            job.claims.remove(who);
            cur = null;
        }
        if (cur == null) {
            cur = claimNext(job, bot, who);
            // Another pass over the skipped blocks, once nobody holds a claim and nothing else is left.
            if (cur == null && job.claims.isEmpty() && !job.skipped.isEmpty() && job.retries < RETRY_ROUNDS
                    && !layerScanFindsAny(job)) {
                job.retries++;
                // Clearing skipped makes the given-up blocks diggable again. top returns to max
                // because those blocks may sit in layers already dropped from the scan.
                job.skipped.clear();
                job.top = job.max.getY();
                cur = claimNext(job, bot, who);
            }
            if (cur == null) {
                // Idle bot: stop any swing still running from its previous claim.
                BotCommands.stopMining(server, name);
                // anyLeft() is true while any teammate holds a claim, so only the last bot to run
                // dry finishes the job.
                if (!anyLeft(job)) finish(server, job);
                return false;
            }
            job.claims.put(who, cur);
            job.claimTicks.put(who, 0);
        }
        // merge() counts this tick, so the first tick on a new claim reads 1.
        int ticks = job.claimTicks.merge(who, 1, Integer::sum);
        // Timed out. The block is skipped for this pass, and returning true makes the bot claim
        // afresh on the next tick.
        if (ticks > CLAIM_TICKS) {
            job.skipped.add(cur);              // took too long - give up on this one
            job.claims.remove(who);
            BotCommands.stopMining(server, name);
            return true;
        }

        Vec3 eye = bot.getEyePosition();
        Vec3 centre = Vec3.atCenterOf(cur);
        // The squared comparison avoids a square root every tick.
        if (eye.distanceToSqr(centre) > REACH * REACH) {
            // Out of reach: walk to the spot above the block.
            BotCommands.stopMining(server, name);
            chase.accept(Vec3.atCenterOf(cur.above()));
            return true;
        }
        // Something else in the line of sight: take it over if it is part of the job, clear it if
        // it is instantly breakable decoration, otherwise move closer.
        BlockHitResult hit = job.level.clip(new ClipContext(eye, centre,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, bot));
        // The OUTLINE clip hits blocks by their outline shape, so thin decoration without
        // collision still counts as in the way. Fluids are passed through.
        if (hit.getType() == HitResult.Type.BLOCK && !hit.getBlockPos().equals(cur)) {
            BlockPos inWay = hit.getBlockPos();
            // Taking over the block in the way keeps the same claim timer, and is allowed only
            // when no teammate holds that block.
            if (job.contains(inWay) && minable(job, inWay, bot) && !claimedByOther(job, inWay, who)) {
                // Stored as an immutable position because the claim is kept across ticks.
                cur = inWay.immutable();
                job.claims.put(who, cur);
                centre = Vec3.atCenterOf(cur);
            } else if (!job.contains(inWay) && clearable(job.level, inWay)) {
                // In the way but outside the job - zero-hardness decoration (torch, flower, vine...).
                // Break it on the way to the claimed block.
                centre = Vec3.atCenterOf(inWay);
            } else {
                // Blocked by something the bot may not or cannot break: stop swinging and walk
                // over the claimed block instead.
                BotCommands.stopMining(server, name);
                chase.accept(Vec3.atCenterOf(cur.above()));
                return true;
            }
        }
        // Re-aim every tick, but keep the claim until the block actually vanishes.
        BotCommands.stopMoving(server, name);
        bot.setSprinting(false);
        selectTool(bot, job.level.getBlockState(cur));
        // Yaw from atan2(-dx, dz) follows Minecraft's convention that 0 faces +Z. Pitch comes out
        // negative when looking up.
        double dx = centre.x - eye.x, dy = centre.y - eye.y, dz = centre.z - eye.z;
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        bot.yHeadRot = bot.getYRot();
        BotCommands.mineContinuous(server, name);
        return true;
    }

    /**
     * Diggable, and not the block under the bot when there is a drop of four or more below it.
     */
    private static boolean minable(Job job, BlockPos p, ServerPlayer bot) {
        if (!diggable(job, p)) return false;
        // Don't break the floor out from under the bot above a deep drop.
        if (bot != null && bot.blockPosition().below().equals(p)) {
            // Counts open cells below p, stopping at four; the first cell with a collision shape
            // ends the count. For example, air, air, stone gives open = 2, so the floor stays
            // minable.
            int open = 0;
            while (open < 4) {
                BlockPos b2 = p.below(open + 1);
                if (!job.level.getBlockState(b2).getCollisionShape(job.level, b2).isEmpty()) break;
                open++;
            }
            // Reaches 4 only when all four cells below are open.
            if (open > 3) {
                return false;
            }
        }
        return true;
    }

    private static boolean diggable(Job job, BlockPos p) {
        // Skipped blocks count as not diggable, which also keeps them out of anyLeft() and
        // remaining().
        if (job.skipped.contains(p)) return false;
        BlockState s = job.level.getBlockState(p);
        // Pure fluid with no collision is not work. A waterlogged solid block still has a shape
        // and stays diggable.
        if (s.isAir() || (!s.getFluidState().isEmpty() && s.getCollisionShape(job.level, p).isEmpty())) {
            return false;
        }
        // Unbreakable blocks never count as remaining work.
        if (s.getDestroySpeed(job.level, p) < 0) return false;
        // Next to lava: leave it alone.
        for (Direction d : Direction.values()) {
            // All six neighbours are checked, above and below included.
            if (job.level.getFluidState(p.relative(d)).is(FluidTags.LAVA)) return false;
        }
        return true;
    }

    /** Zero-hardness decoration in the line of fire - torches, flowers, saplings, vines. */
    private static boolean clearable(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Needs zero hardness, no fluid and no collision shape. Waterlogged blocks and anything
        // solid enough to stand on are excluded.
        return s.getDestroySpeed(level, p) == 0 && s.getFluidState().isEmpty()
                && s.getCollisionShape(level, p).isEmpty();
    }

    private static boolean claimedByOther(Job job, BlockPos p, String who) {
        // Each bot holds at most one claim, so this walks a team-sized map.
        for (Map.Entry<String, BlockPos> e : job.claims.entrySet()) {
            if (!e.getKey().equals(who) && e.getValue().equals(p)) return true;
        }
        return false;
    }

    /**
     * Closest minable, unclaimed block in the highest layer that has any. When that layer's minable
     * blocks are all claimed by others, an {@link #exposedBelow exposed} block in the layer below.
     */
    private static BlockPos claimNext(Job job, ServerPlayer bot, String who) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Layers above top are known to be empty. Scanning downward makes the team dig top-down.
        for (int y = job.top; y >= job.min.getY(); y--) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            boolean layerHasBlocks = false;
            for (int x = job.min.getX(); x <= job.max.getX(); x++) {
                for (int z = job.min.getZ(); z <= job.max.getZ(); z++) {
                    m.set(x, y, z);
                    if (!minable(job, m, bot)) continue;
                    // A layer counts as having work even when every block in it is claimed; that
                    // is what sends the bot one layer lower.
                    layerHasBlocks = true;
                    if (claimedByOther(job, m, who)) continue;
                    double d = bot.distanceToSqr(x + 0.5, y + 0.5, z + 0.5);
                    if (d < bestD) {
                        bestD = d;
                        best = m.immutable();
                    }
                }
            }
            if (best != null) return best;
            // The layer still has work, all claimed by teammates: look one layer down instead.
            if (layerHasBlocks) return exposedBelow(job, bot, who, y - 1);
            // Fully mined top layer: drop it from later scans.
            if (y == job.top) job.top = y - 1;
        }
        // Reached only when no layer from top down has any minable block left.
        return null;
    }

    /**
     * Closest unclaimed minable block in layer {@code y} whose cell above is neither diggable nor
     * claimed by another bot.
     */
    private static BlockPos exposedBelow(Job job, ServerPlayer bot, String who, int y) {
        // Below the bottom layer there is nothing to take.
        if (y < job.min.getY()) return null;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int x = job.min.getX(); x <= job.max.getX(); x++) {
            for (int z = job.min.getZ(); z <= job.max.getZ(); z++) {
                m.set(x, y, z);
                if (!minable(job, m, bot) || claimedByOther(job, m, who)) continue;
                BlockPos up = m.above();
                // The cell above must not be diggable, so the bot never undercuts a block that
                // still counts as work. Air, skipped or unbreakable cells above pass.
                if (diggable(job, up) || claimedByOther(job, up, who)) continue;
                double d = bot.distanceToSqr(x + 0.5, y + 0.5, z + 0.5);
                if (d < bestD) {
                    bestD = d;
                    best = m.immutable();
                }
            }
        }
        return best;
    }

    private static boolean anyLeft(Job job) {
        // A held claim means work is in progress, so no scan is needed.
        if (!job.claims.isEmpty()) return true;
        // top below min means every layer has already been found empty.
        if (job.top < job.min.getY()) return false;
        return layerScanFindsAny(job);
    }

    /** The actual level scan behind {@link #anyLeft} — run only when nobody holds a claim. */
    private static boolean layerScanFindsAny(Job job) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Uses diggable() rather than minable(), so the deep-drop floor rule doesn't hide
        // remaining work.
        for (int y = job.top; y >= job.min.getY(); y--) {
            for (int x = job.min.getX(); x <= job.max.getX(); x++) {
                for (int z = job.min.getZ(); z <= job.max.getZ(); z++) {
                    if (diggable(job, m.set(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    /** Names of the bots in the job's team; empty if the team is gone. */
    private static List<String> teamBots(Job job) {
        TeamManager.BotTeam t = TeamManager.get(job.teamName);
        return t == null ? List.of() : new ArrayList<>(t.getBotNames());
    }

    /**
     * Once a second: if VexNull has any of a team's bots mining, drop that team's job and stop
     * its bots.
     */
    public static void serverTick(MinecraftServer server) {
        // At 20 ticks per second, % 20 runs the check once a second.
        if (BY_TEAM.isEmpty() || server.getTickCount() % 20 != 0) return;
        // Iterates a copy because stop() removes entries from BY_TEAM inside the loop.
        for (Job job : new ArrayList<>(BY_TEAM.values())) {
            if (!vexNullTookOver(job, server)) continue;
            stop(job.teamName);
            for (String b : teamBots(job)) BotCommands.stopMining(server, b);
        }
    }

    private static boolean vexNullTookOver(Job job, MinecraftServer server) {
        for (String b : teamBots(job)) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(b);
            if (p != null && VexNullBridge.isMining(p)) return true;
        }
        return false;
    }

    /** Blocks still to break. */
    public static int remaining(Job job) {
        // Starts from top, so layers already dropped are not rescanned. Skipped blocks are left
        // out of the count.
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = job.top; y >= job.min.getY(); y--) {
            for (int x = job.min.getX(); x <= job.max.getX(); x++) {
                for (int z = job.min.getZ(); z <= job.max.getZ(); z++) {
                    if (diggable(job, m.set(x, y, z))) n++;
                }
            }
        }
        return n;
    }

    private static void finish(MinecraftServer server, Job job) {
        // Several bots can reach finish() for the same job. Only the call whose remove succeeds
        // reports.
        if (BY_TEAM.remove(key(job.teamName)) == null) return;  // already finished
        String msg = "[TellaRix] Team §e" + job.teamName + "§r finished mining (§e" + job.mined + "§r blocks)"
                + (job.skipped.isEmpty() ? "."
                        : ", §e" + job.skipped.size() + "§r it couldn't get at left alone.");
        ServerPlayer req = job.requester == null ? null : server.getPlayerList().getPlayer(job.requester);
        if (req != null) req.sendSystemMessage(VexText.literal(req, msg));
        // Strips each § and the colour code after it before logging.
        TellaRix.LOGGER.info(msg.replaceAll("§.", ""));
    }

    private static void selectTool(ServerPlayer bot, BlockState state) {
        Inventory inv = bot.getInventory();
        int best = -1;
        float bestSpeed = 1f;     // only an item faster than the bare hand counts
        // Slots 0-35 are the hotbar plus the main inventory. Armour and offhand are not
        // considered.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            float sp = st.getDestroySpeed(state);
            if (sp > bestSpeed) {
                bestSpeed = sp;
                best = i;
            }
        }
        if (best >= 0) {
            // Into the hotbar first, then select it
            InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, best));
            return;
        }
        // No better tool: don't wear out a damageable item on this block; switch to a hotbar slot
        // holding something that isn't damageable.
        if (!inv.getSelectedItem().isDamageableItem()) return;
        // If every hotbar slot holds a damageable item, the selection stays as it is.
        for (int i = 0; i < 9; i++) {
            if (!inv.getItem(i).isDamageableItem()) {
                InventoryUtils.select(inv, i);
                return;
            }
        }
    }
}
