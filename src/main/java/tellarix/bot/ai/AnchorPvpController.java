/*
 * Runs one respawn-anchor attack as a tick-driven state machine: the caller invokes tick once per
 * bot tick with the target and its distance, and a true result means the controller used that
 * tick. A session starts in IDLE, then steps through PLACE, CHARGE and BLOW, with a wait counter
 * spacing the steps. Any failed check, lost target or timeout goes through finish. finish clears
 * the anchor, starts the cooldown and restores the hotbar slot saved at the start. The owner can
 * read lastDetonateTick and takeChainEnded after ticks, and reset aborts a running session.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.bot.InventoryWatcher;
import tellarix.util.EquipmentSync;
import tellarix.util.ExplosionRules;
import tellarix.util.InventoryUtils;

/**
 * Respawn-anchor PvP: place an anchor beside the target, charge it with glowstone and set it off
 * with any other item. In chain mode the cycle repeats up to {@link CrystalSkill#maxRounds} times
 * and then reports the finished chain once. Never in the Nether, where anchors do not explode.
 * Steps are {@code anchorIntervalTicks} apart; {@code anchorCooldownTicks} follows each cycle.
 */
public final class AnchorPvpController {
    /**
     * A session only starts within this distance, but a running one tolerates up to 3 blocks more
     * before it aborts.
     */
    private static final double ENGAGE_DIST = 6.0;

    private enum Phase { IDLE, PLACE, CHARGE, BLOW }

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private Phase phase = Phase.IDLE;
    private BlockPos anchor;
    private boolean chain;
    private boolean chainEnded;
    private int rounds;
    /**
     * Ticks still to wait before the current phase acts; each waiting call returns true without
     * acting.
     */
    private int wait;
    /**
     * Calls spent in the current phase, counting waiting calls; above interval + 20 the session
     * aborts.
     */
    private int phaseTicks;
    private int cooldown;
    /**
     * Hotbar slot held when the session started, selected again by finish.
     */
    private int prevSlot = -1;
    /**
     * Starts far below any real bot tick, so it reads as long ago until the first detonation.
     */
    private int lastDetonate = -10000;

    public AnchorPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    public boolean isCoolingDown() { return cooldown > 0; }

    /** The bot tick of the last anchor the bot set off. */
    public int lastDetonateTick() { return lastDetonate; }

    /** True once after a chain has run out. */
    public boolean takeChainEnded() {
        boolean ended = chainEnded;
        chainEnded = false;
        return ended;
    }

    /**
     * With interval 4, PLACE acts on the first call and CHARGE waits out four calls, acting on the
     * fifth, so steps are interval + 1 calls apart.
     */
    public boolean tick(LivingEntity target, double dist, boolean chain) {
        if (cooldown > 0) cooldown--;
        if (phase == Phase.IDLE) {
            if (cooldown > 0 || target == null || !target.isAlive() || dist > ENGAGE_DIST) return false;
            if (bot.level().dimension() == Level.NETHER || !hasKit()) return false;
            // A skipped session still costs a hesitation cooldown, so the next try cannot come on
            // the very next tick.
            if (CrystalSkill.skipSession(bot)) {
                cooldown = CrystalSkill.hesitateTicks(bot);
                return false;
            }
            this.chain = chain;
            rounds = 0;
            // Saved before any item is selected, so finish can hand back the player's own slot.
            prevSlot = InventoryUtils.selected(bot.getInventory());
            enter(Phase.PLACE, 0);
        }
        int interval = Math.max(0, params().anchorIntervalTicks);
        // The timeout leaves 20 spare calls beyond the wait that enter set.
        if (target == null || !target.isAlive() || dist > ENGAGE_DIST + 3 || ++phaseTicks > interval + 20) {
            finish();
            return false;
        }
        if (wait > 0) { wait--; return true; }
        Level level = bot.level();
        switch (phase) {
            case PLACE -> {
                // The kit is checked again on each pass, because a chained round may have used up
                // the last anchor or glowstone.
                BlockPos cell = hasKit() ? CrystalPvpController.openCellNear(bot, target,
                        2.0 * CrystalSkill.selfCare(bot), false) : null;
                if (cell == null || !CrystalPvpController.select(bot, Items.RESPAWN_ANCHOR)) { finish(); return false; }
                CrystalPvpController.placeOn(bot, cell.below(), Direction.UP);
                // A placement can fail without any error, so the block itself is checked before
                // the position is kept.
                if (!level.getBlockState(cell).is(Blocks.RESPAWN_ANCHOR)) { finish(); return false; }
                anchor = cell;
                enter(Phase.CHARGE, interval);
            }
            case CHARGE -> {
                // The anchor may have been broken during the wait.
                if (!level.getBlockState(anchor).is(Blocks.RESPAWN_ANCHOR)) { finish(); return false; }
                // A dud skips the glowstone, so the blow does nothing.
                if (!CrystalSkill.anchorDud(bot) && CrystalPvpController.select(bot, Items.GLOWSTONE)) {
                    CrystalPvpController.placeOn(bot, anchor, Direction.UP);
                }
                enter(Phase.BLOW, interval);
            }
            case BLOW -> {
                // If the anchor is gone or no detonator can be held, nothing goes off, yet the
                // round still counts below.
                if (level.getBlockState(anchor).is(Blocks.RESPAWN_ANCHOR) && holdDetonator()) {
                    ExplosionRules.note(bot, Vec3.atCenterOf(anchor));
                    CrystalPvpController.placeOn(bot, anchor, Direction.UP);
                    lastDetonate = bot.tickCount;
                }
                rounds++;
                // With maxRounds 3, rounds 1 and 2 loop back to PLACE and the third ends the
                // chain; running out of kit ends it early.
                if (this.chain && rounds < CrystalSkill.maxRounds(bot) && hasKit()) {
                    enter(Phase.PLACE, interval);
                } else {
                    // Only a chain reports its end; a single cycle leaves chainEnded false.
                    chainEnded = this.chain;
                    finish();
                }
            }
            default -> { }
        }
        return true;
    }

    public void reset() {
        if (phase != Phase.IDLE) finish();
    }

    private void enter(Phase next, int delay) {
        phase = next;
        phaseTicks = 0;
        wait = delay;
    }

    private void finish() {
        phase = Phase.IDLE;
        anchor = null;
        // Aborts and normal ends alike start the cooldown, so a failing spot is not retried every
        // tick.
        cooldown = Math.max(0, params().anchorCooldownTicks);
        InventoryUtils.select(bot.getInventory(), prevSlot);
    }

    private DifficultyParams params() {
        // Read fresh on every call, so changed settings apply to the next step.
        return EffectiveSettings.of(bot.getScoreboardName()).difficultyParams();
    }

    private boolean hasKit() {
        return InventoryWatcher.find(bot, Items.RESPAWN_ANCHOR) >= 0 && InventoryWatcher.find(bot, Items.GLOWSTONE) >= 0;
    }

    /** Holds a hotbar item that sets a charged anchor off: anything but glowstone, a sword first. */
    private boolean holdDetonator() {
        Inventory inv = bot.getInventory();
        int pick = -1;
        // Only hotbar slots 0 to 8 are scanned, and empty slots count. The first non-glowstone
        // slot is taken unless a sword appears, and each later sword replaces the pick. The result
        // is false only when all nine slots hold glowstone.
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.GLOWSTONE)) continue;
            if (pick < 0 || s.is(ItemTags.SWORDS)) pick = i;
        }
        if (pick < 0) return false;
        InventoryUtils.select(inv, pick);
        // The selection is pushed out before the anchor is used.
        EquipmentSync.syncNow(bot);
        return true;
    }
}
