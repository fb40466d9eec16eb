package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.bot.InventoryWatcher;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.EquipmentSync;
import tellarix.util.ExplosionRules;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * End-crystal PvP in sessions of rounds: each round seats a crystal on obsidian or bedrock beside
 * the target (placing obsidian first when there is no seat) and hits it. Mistakes and pacing come
 * from {@link CrystalSkill}; the pause between rounds is {@code crystalCooldownTicks}. A hit held
 * back a tick or two (the tap) is finished by {@link #tickDetap}, which runs on every tick.
 */
public final class CrystalPvpController {
    static final double REACH = 4.5;
    private static final double ENGAGE_DIST = 7.0;
    private static final double LEAVE_DIST = 10.0;
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private boolean active;
    private boolean repositioning;
    private int rounds;
    private int wait;
    private int cooldown;
    private int prevSlot = -1;
    private EndCrystal tap;
    private int tapDue;

    public CrystalPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isExecuting() { return active; }

    /** True while the session walks toward the target instead of placing. */
    public boolean isRepositioning() { return active && repositioning; }

    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;
        if (!active) {
            if (cooldown > 0 || target == null || !target.isAlive() || dist > ENGAGE_DIST) return false;
            if (InventoryWatcher.find(bot, Items.END_CRYSTAL) < 0) return false;
            if (CrystalSkill.skipSession(bot)) {
                cooldown = CrystalSkill.hesitateTicks(bot) + CrystalSkill.sessionGap(bot);
                return false;
            }
            active = true;
            rounds = 0;
            wait = 0;
            prevSlot = InventoryUtils.selected(bot.getInventory());
        }
        if (target == null || !target.isAlive() || dist > LEAVE_DIST
                || rounds >= CrystalSkill.maxRounds(bot)
                || (tap == null && InventoryWatcher.find(bot, Items.END_CRYSTAL) < 0)) {
            stop();
            return false;
        }
        if (repositioning) BotCommands.stopMoving(server, bot.getScoreboardName());
        repositioning = false;
        // A held-back hit is finished by tickDetap.
        if (tap != null) return true;
        if (wait > 0) { wait--; return true; }
        double minSelf = 1.5 * CrystalSkill.selfCare(bot);
        BlockPos seat = findSeat(target, minSelf);
        if (seat == null) {
            BlockPos cell = openCellNear(bot, target, minSelf, false);
            if (cell != null && select(bot, Items.OBSIDIAN) && placeOn(bot, cell.below(), Direction.UP)) {
                wait = 1;
                return true;
            }
            // Close and still nowhere to seat a crystal: give up this session.
            if (dist <= 3.0) { stop(); return false; }
            // Nothing in reach: close in; the caller skips its own footwork meanwhile.
            repositioning = true;
            BotCommands.moveToward(server, bot, target.getX() - bot.getX(), target.getZ() - bot.getZ());
            return true;
        }
        if (CrystalSkill.fumble(bot) || !select(bot, Items.END_CRYSTAL)) { wait = 2; return true; }
        placeOn(bot, seat, Direction.UP);
        EndCrystal c = crystalAt(seat);
        if (c == null) { wait = 1; return true; }
        if (CrystalSkill.noInstantHit(bot)) {
            tap = c;
            tapDue = bot.tickCount + 1 + ThreadLocalRandom.current().nextInt(2);
        } else {
            hit(c);
        }
        return true;
    }

    /** Finishes a held-back crystal hit once it is due; drops it when the target or crystal is gone. */
    public void tickDetap(LivingEntity target) {
        if (tap == null) return;
        if (!tap.isAlive() || target == null || !target.isAlive()
                || bot.getEyePosition().distanceToSqr(tap.position()) > (REACH + 1) * (REACH + 1)) {
            tap = null;
            return;
        }
        if (bot.tickCount >= tapDue) hit(tap);
    }

    /** The target stands in a one-block hole: solid floor and all four sides. */
    public boolean targetInHole(LivingEntity t) {
        if (t == null) return false;
        Level level = t.level();
        BlockPos feet = t.blockPosition();
        if (!McCompat.blocksMotion(level.getBlockState(feet.below()))) return false;
        for (Direction d : SIDES) {
            if (!McCompat.blocksMotion(level.getBlockState(feet.relative(d)))) return false;
        }
        return true;
    }

    public void reset() {
        if (active) stop();
    }

    private void hit(EndCrystal c) {
        ExplosionRules.note(bot, c.position());
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, c.getX(), c.getY() + 0.5, c.getZ());
        bot.setYRot(a[0]);
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
        bot.attack(c);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        tap = null;
        rounds++;
        wait = Math.max(0, EffectiveSettings.of(bot.getScoreboardName()).difficultyParams().crystalCooldownTicks);
    }

    private void stop() {
        if (repositioning) BotCommands.stopMoving(server, bot.getScoreboardName());
        active = false;
        repositioning = false;
        tap = null;
        cooldown = CrystalSkill.sessionGap(bot);
        InventoryUtils.select(bot.getInventory(), prevSlot);
    }

    /** Obsidian or bedrock near the target with room for a crystal, in reach and not too close to us. */
    private BlockPos findSeat(LivingEntity target, double minSelf) {
        Level level = bot.level();
        BlockPos feet = target.blockPosition();
        boolean bad = CrystalSkill.badSeat(bot);
        BlockPos best = null;
        double bestScore = 0;
        for (int dy = -1; dy <= 0; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = feet.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(p);
                    if (!s.is(Blocks.OBSIDIAN) && !s.is(Blocks.BEDROCK)) continue;
                    BlockPos up = p.above();
                    if (!level.getBlockState(up).isAir() || !level.getBlockState(up.above()).isAir()) continue;
                    if (!level.getEntitiesOfClass(Entity.class, new AABB(up).expandTowards(0, 1, 0)).isEmpty()) continue;
                    if (!inReach(bot, p)) continue;
                    Vec3 at = Vec3.atBottomCenterOf(up);
                    if (bot.position().distanceTo(at) < minSelf) continue;
                    // Closest to the target wins; a bad seat takes the farthest instead.
                    double score = target.position().distanceTo(at) * (bad ? -1 : 1);
                    if (best == null || score < bestScore) { best = p; bestScore = score; }
                }
            }
        }
        return best;
    }

    private EndCrystal crystalAt(BlockPos seat) {
        var found = bot.level().getEntitiesOfClass(EndCrystal.class, new AABB(seat.above()));
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- shared with the anchor and cart controllers ----

    /**
     * A free cell at the target's foot level (its own cell only with {@code underEntities}) with a
     * sturdy floor, in reach and at least {@code minSelf} from the bot; the one nearest the target.
     */
    static BlockPos openCellNear(ServerPlayer bot, LivingEntity target, double minSelf, boolean underEntities) {
        Level level = bot.level();
        BlockPos feet = target.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos p = feet.offset(dx, 0, dz);
                if (!level.getBlockState(p).canBeReplaced() || !level.getFluidState(p).isEmpty()) continue;
                if (!level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) continue;
                if (!underEntities && !level.getEntitiesOfClass(LivingEntity.class, new AABB(p)).isEmpty()) continue;
                if (!inReach(bot, p.below()) || bot.position().distanceTo(Vec3.atBottomCenterOf(p)) < minSelf) continue;
                double d = target.position().distanceToSqr(Vec3.atBottomCenterOf(p));
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best;
    }

    static boolean inReach(ServerPlayer bot, BlockPos p) {
        return bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(p)) <= REACH * REACH;
    }

    /** Brings the item into the hotbar and holds it; false without one. */
    static boolean select(ServerPlayer bot, Item item) {
        int slot = InventoryWatcher.find(bot, item);
        if (slot >= 0) slot = InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
        if (slot < 0) return false;
        InventoryUtils.select(bot.getInventory(), slot);
        EquipmentSync.syncNow(bot);
        return true;
    }

    /** Uses the held item on a face of {@code against}, as a client click would. */
    static boolean placeOn(ServerPlayer bot, BlockPos against, Direction face) {
        if (!(bot.level() instanceof ServerLevel level)) return false;
        WebPlacer.lookAt(bot, against);
        bot.setShiftKeyDown(false);
        Vec3 hit = Vec3.atCenterOf(against).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        boolean used = bot.gameMode.useItemOn(bot, level, bot.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, against, false)).consumesAction();
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        return used;
    }
}
