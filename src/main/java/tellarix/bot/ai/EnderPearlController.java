package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Ender pearl throws for a bot: escape throws away from a threat, offensive
 * throws toward a target, and a straight-down drop onto a target below.
 *
 * From the ground, throws are queued behind a jump and fire on the first
 * tick the bot is rising (or once the queue runs out).
 */
public final class EnderPearlController {
    /**
     * Logger name used to tag every pearl message from this controller.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Pearl");

    private static final float THROW_PITCH = -22.0f;
    private static final int COOLDOWN_TICKS = 120;
    /**
     * 44 ticks is the offensive back-off. It is armed once a shot is solvable, even if the throw
     * is then delayed by a jump or fails.
     */
    private static final int OFFENSIVE_COOLDOWN_TICKS = 44;
    // After an offensive pearl lands, veto new cobwebs for this many ticks.
    private static final int POST_LAND_WEB_BLOCK_TICKS = 20;
    private static final int PEARL_FLIGHT_MAX_TICKS = 60;
    // A queued jump-throw fires after this many ticks even if the bot
    // never started rising.
    private static final int JUMP_QUEUE_MAX_TICKS = 4;
    /**
     * Bot-to-target distance, in blocks, at or beyond which an offensive throw is queued behind a
     * jump.
     */
    private static final double JUMP_BOOST_MIN_DIST = 20.0;

    // Chain-pearl: one extra escape pearl per cooldown window, only while
    // 20-90 ticks of the cooldown have elapsed and only if the threat is
    // still close.
    private static final int CHAIN_MIN_ELAPSED = 20;
    /**
     * Elapsed = COOLDOWN_TICKS - cooldownLeft. The window 20..90 therefore matches cooldownLeft
     * from 100 down to 30.
     */
    private static final int CHAIN_MAX_ELAPSED = 90;
    private static final double CHAIN_THREAT_DIST = 9.0;

    // ── Offensive pearl ──────────────────────────────────────────────
    // The target's horizontal velocity is led over at most LEAD_MAX_TICKS
    // of the shot's flight, scaled down by LEAD_TRUST.
    private static final int LEAD_MAX_TICKS = 25;
    /**
     * Worked example: a 30-tick shot gives horizon min(30, 25) = 25 and dt = 25 * 0.85 = 21.25. At
     * 0.2 blocks/tick the aim point moves 4.25 blocks.
     */
    private static final double LEAD_TRUST = 0.85;

    // Escape-aim candidates: yaw offsets from straight away from the
    // threat, and pitches.
    private static final float[] ESCAPE_YAWS = {
            0.0f, 25.0f, -25.0f, 50.0f, -50.0f};
    /**
     * Candidates are tried yaw-major in this order, 15 in all. Ties keep the earlier one, so
     * straight away at -22 wins an even score.
     */
    private static final float[] ESCAPE_PITCHES = {-22.0f, -30.0f, -14.0f};
    /** Escape landings closer than this to the bot are rejected. */
    private static final double ESCAPE_MIN_DIST = 5.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    /**
     * Escape cooldown. It is set to COOLDOWN_TICKS again on a chain throw, and chainUsed stays
     * true until this reaches 0.
     */
    private int cooldownLeft = 0;
    private int offensiveCooldownLeft = 0;
    /** True once this cooldown window already fired a chain pearl. */
    private boolean chainUsed = false;
    /** Ticks left before a queued jump-throw fires even without rising. */
    private int pendingTicks = 0;
    /**
     * Non-null exactly while a jump-throw is queued. It also blocks new throws and drop-ins.
     */
    private LivingEntity pendingEntity = null;
    /** True when the queued throw is offensive (toward the target) rather
     *  than an escape throw. Picks which fire path runs. */
    private boolean pendingToward = false;

    /** True while an offensively-thrown pearl is probably still in the
     *  air. Cleared when the bot teleports or the 60-tick cap passes. */
    private boolean offensivePearlInFlight = false;
    /** Ticks remaining where offensive-pearl aftermath vetoes webs. */
    private int postLandWebBlock = 0;
    private int flightTicks = 0;
    /**
     * Bot position on the previous tick, used to spot the teleport of a landed pearl.
     */
    private net.minecraft.world.phys.Vec3 prevBotPos = null;

    /**
     * Its track() result is read as the target's per-tick velocity. Only x and z are used.
     */
    private final DiveLead lead = new DiveLead();

    /** Back-off after no offensive shot could be solved. */
    private int noShotTicks = 0;
    private static final int NO_SHOT_RETRY_TICKS = 8;

    // ── Ceiling drop-in (facing-down pearl from above the target) ────
    private int dropInTicks = 0;
    /**
     * Tick of the last drop-in step. tickPearlState ends a drop-in when this is more than one tick
     * old.
     */
    private int dropInLastTick = -10;
    private static final int DROP_IN_MAX_TICKS = 60;
    public EnderPearlController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isThrowPending() { return pendingEntity != null; }

    /** Escape throw away from {@code threat}. On the ground, queues a jump
     *  and throws once rising; airborne, throws at once. */
    public boolean tryThrow(LivingEntity threat) {
        if (pendingEntity != null) return false;
        // The vanilla item cooldown is checked before the controller's own cooldown, so a chain
        // throw can never bypass it.
        if (pearlOnItemCooldown()) return false; // real pearl on CD
        if (cooldownLeft > 0) {
            // Chain-pearl: a second escape throw inside the cooldown, once,
            // when the threat followed the first one.
            int elapsed = COOLDOWN_TICKS - cooldownLeft;
            boolean chased = !chainUsed
                    && elapsed >= CHAIN_MIN_ELAPSED
                    && elapsed <= CHAIN_MAX_ELAPSED
                    && threat != null && threat.isAlive()
                    && bot.distanceTo(threat) <= CHAIN_THREAT_DIST;
            // Still inside the cooldown and not a qualifying chase, so no throw.
            if (!chased) return false;
            chainUsed = true;
            VexLog.detail(LOGGER, "[Pearl] {} double-pearls — {} chased through the first",
                    botName, threat.getName().getString());
        }
        if (findInInventory() < 0) return false;
        // Armed before the throw happens. If fireEscape later finds no acceptable landing, the
        // window is spent anyway.
        cooldownLeft = COOLDOWN_TICKS;

        if (bot.onGround()) {
            BotCommands.jumpOnce(server, botName);
            pendingEntity = threat;
            pendingToward = false;
            pendingTicks = JUMP_QUEUE_MAX_TICKS;
            return true;
        }
        // Already airborne, so no jump is needed.
        return fireEscape(threat);
    }

    /** Offensive: pearl toward a target. Only when both the bot and the
     *  target are on the ground. Far targets get a jump first
     *  ({@code pendingToward}); others are thrown at once. */
    public boolean tryThrowToward(LivingEntity target) {
        if (pendingEntity != null) return false;
        if (pearlOnItemCooldown()) return false;
        if (offensiveCooldownLeft > 0) return false;
        if (target == null || !target.isAlive()) return false;

        // ── Web-safety gates ──────────────────────────────────────────
        if (!bot.onGround()) return false;       // no midair pearling
        if (!target.onGround()) return false;    // no airborne target

        if (findInInventory() < 0) return false;
        // Checked after the inventory test, so a missing pearl does not start the back-off.
        if (noShotTicks > 0) return false;       // recent unsolvable shot
        // No launch lands on the target: back off briefly without arming
        // the offensive cooldown.
        if (aimAt(target) == null) {
            // Only the short retry back-off is set here. offensiveCooldownLeft stays untouched.
            noShotTicks = NO_SHOT_RETRY_TICKS;
            return false;
        }
        offensiveCooldownLeft = OFFENSIVE_COOLDOWN_TICKS;

        // Long-range grounded target: jump first and throw while rising.
        if (bot.onGround() && bot.distanceTo(target) >= JUMP_BOOST_MIN_DIST) {
            BotCommands.jumpOnce(server, botName);
            pendingEntity = target;
            pendingToward = true;
            pendingTicks = JUMP_QUEUE_MAX_TICKS;
            return true;
        }
        // The aim is solved again inside fireOffensive, right before throwing.
        return fireOffensive(target);
    }

    /** Escape pearl: scan a spread of leads around away-from-threat,
     *  throw the candidate whose landing is farthest from the threat
     *  and reject lava/close landings. */
    private boolean fireEscape(LivingEntity threat) {
        double dx = bot.getX() - threat.getX();
        double dz = bot.getZ() - threat.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Threat on the same column: fall back to +X, which gives away = -90.
        if (len < 0.01) { dx = 1; dz = 0; } else { dx /= len; dz /= len; }
        // Yaw 0 faces +Z. Worked example: dx=1, dz=0 gives atan2(-1, 0) = -90, facing +X.
        float away = (float) Math.toDegrees(Math.atan2(-dx, dz));

        float bestYaw = away, bestPitch = THROW_PITCH;
        double best = -1.0;
        for (float off : ESCAPE_YAWS) {
            for (float pitch : ESCAPE_PITCHES) {
                float yaw = away + off;
                net.minecraft.world.phys.Vec3 at = PearlAim.landing(bot, yaw, pitch);
                if (at == null) continue;                        // no hit
                // Rejects throws that land at the bot's feet, such as into a nearby wall.
                if (at.distanceTo(bot.position()) < ESCAPE_MIN_DIST) continue;
                net.minecraft.core.BlockPos cell =
                        net.minecraft.core.BlockPos.containing(at);
                net.minecraft.world.level.Level lvl = bot.level();
                // Lava is checked in the landing cell and in the cell below it.
                if (lvl.getFluidState(cell).is(net.minecraft.tags.FluidTags.LAVA)
                        || lvl.getFluidState(cell.below()).is(
                                net.minecraft.tags.FluidTags.LAVA)) continue;
                double fromThreat = at.distanceTo(threat.position());
                if (fromThreat > best) {
                    best = fromThreat; bestYaw = yaw; bestPitch = pitch;
                }
            }
        }
        // The starting bestYaw/bestPitch are never thrown. Any throw comes from an accepted
        // candidate.
        if (best < 0) return false;   // no acceptable landing
        bot.setYRot(bestYaw);
        bot.setXRot(bestPitch);
        // The head is turned along with the body so the throw follows the chosen yaw.
        bot.yHeadRot = bestYaw;
        if (!useHeldPearl()) return false;
        VexLog.detail(LOGGER, "[Pearl] {} threw ender pearl away from {}",
                botName, threat.getName().getString());
        return true;
    }

    private boolean fireOffensive(LivingEntity target) {
        PearlAim.Shot shot = aimAt(target);
        if (shot == null) return false;
        bot.setYRot(shot.yaw());
        bot.setXRot(shot.pitch());
        bot.yHeadRot = shot.yaw();
        if (!useHeldPearl()) return false;
        // Flight tracking starts only after a successful use.
        offensivePearlInFlight = true;
        flightTicks = 0;
        prevBotPos = bot.position();
        VexLog.detail(LOGGER, "[Pearl] {} pearled TOWARD {} ({} ticks of flight)",
                botName, target.getName().getString(), shot.ticks());
        return true;
    }

    /** Offensive: solve the ballistic arc to the target (see
     *  {@link PearlAim}). Moving grounded targets are led in two
     *  refinement rounds: aim at p0 → flight ticks T1 → aim at
     *  p0+v·T1·trust → flight ticks T2 → use that shot.
     *  Returns null when no launch can land on the target at all. */
    private PearlAim.Shot aimAt(LivingEntity target) {
        net.minecraft.world.phys.Vec3 base = new net.minecraft.world.phys.Vec3(
                target.getX(), target.getY() + 0.4, target.getZ());
        PearlAim.Shot shot = PearlAim.solve(bot, base);
        if (shot == null) return null;

        net.minecraft.world.phys.Vec3 v = lead.track(target);
        // Lead only grounded targets that are actually moving.
        if (target.onGround()
                && Math.sqrt(v.x * v.x + v.z * v.z) > 0.06) {
            for (int i = 0; i < 2; i++) {
                // The second round uses the flight time of the first led shot, not the unled one.
                int horizon = Math.min(shot.ticks(), LEAD_MAX_TICKS);
                double dt = horizon * LEAD_TRUST;
                PearlAim.Shot led = PearlAim.solve(bot,
                        base.add(v.x * dt, 0, v.z * dt));
                if (led == null) break;        // predicted-out-of-range: keep current
                shot = led;
            }
        }
        return shot;
    }

    /**
     * One tick of the ceiling drop-in: when the bot stands at least two
     * blocks above a grounded target and near its column, sneak toward
     * the column and, once over it with a clear line down, throw a pearl
     * straight down.
     *
     * <p>Owns the bot's movement while running. Returns false (and
     * cleans up) as soon as the setup no longer holds.</p>
     */
    public boolean tickDropIn(LivingEntity target) {
        if (target == null || !target.isAlive() || !target.onGround()) return endDropIn();
        // Steer toward the center of the target's block.
        final double tx = Math.floor(target.getX()) + 0.5;
        final double tz = Math.floor(target.getZ()) + 0.5;
        double dx = tx - bot.getX(), dz = tz - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Not high enough above the target, or too far off its column.
        if (bot.getY() - target.getY() < 2.0 || horiz > 2.5) return endDropIn();
        // Once a drop-in has started, being briefly airborne does not end it.
        if (!bot.onGround() && dropInTicks == 0) return endDropIn(); // midair, nothing committed
        if (pendingEntity != null || pearlOnItemCooldown()
                || offensiveCooldownLeft > 0 || findInInventory() < 0)
            return endDropIn();

        // At most 60 driven ticks. Running out arms the offensive cooldown so the bot does not
        // retry at once.
        if (++dropInTicks > DROP_IN_MAX_TICKS) {
            // Took too long to get over the target — back off.
            offensiveCooldownLeft = OFFENSIVE_COOLDOWN_TICKS;
            return endDropIn();
        }
        dropInLastTick = bot.tickCount;

        // Sneak during the approach.
        bot.setShiftKeyDown(true);

        if (bot.onGround() && clearDownTo(target)) {
            BotCommands.stopMoving(server, botName);
            // Pitch 90 looks straight down.
            bot.setXRot(90.0F);
            // A failed use leaves cooldowns and flight state unchanged, but the drop-in still
            // ends.
            if (useHeldPearl()) {
                offensiveCooldownLeft = OFFENSIVE_COOLDOWN_TICKS;
                offensivePearlInFlight = true;
                flightTicks = 0;
                prevBotPos = bot.position();
                VexLog.detail(LOGGER, "[Pearl] {} dropped a pearl down onto {}",
                        botName, target.getName().getString());
            }
            // Ending here clears sneaking and movement for the throw tick too.
            endDropIn();
            return true;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw); bot.yHeadRot = yaw;
        // Look steeply down while creeping toward the target's column.
        bot.setXRot(60.0F);
        // Forward movement at half input while sneaking.
        BotCommands.setMovement(server, botName, 0.5F, 0.0F);
        return true;
    }

    /** True when the bot is over the target and nothing blocks the column
     *  from its eyes down to the target. */
    private boolean clearDownTo(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // 0.81 = 0.9 squared, so within 0.9 blocks horizontally of the target's actual position.
        if (dx * dx + dz * dz > 0.81) return false; // not over the target yet
        net.minecraft.world.phys.Vec3 from = new net.minecraft.world.phys.Vec3(
                bot.getX(), bot.getEyeY() - 0.1, bot.getZ());
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(
                bot.getX(), target.getY() + 0.3, bot.getZ());
        // Only block colliders count. Fluids never block the column.
        return bot.level().clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, bot))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    private boolean endDropIn() {
        // Sneak and movement are only undone when a drop-in was actually running.
        if (dropInTicks > 0) {
            bot.setShiftKeyDown(false);
            BotCommands.stopMoving(server, botName);
        }
        dropInTicks = 0;
        return false;
    }

    /** Moves a pearl to the hotbar, selects it and uses it with the
     *  current aim. */
    private boolean useHeldPearl() {
        int pearlSlot = findInInventory();
        if (pearlSlot < 0) return false;
        // Moving to the hotbar can change the slot, so the returned slot is the one used.
        pearlSlot = moveToHotbar(pearlSlot);
        InventoryUtils.select(bot.getInventory(), pearlSlot);
        ItemStack stack = bot.getInventory().getItem(pearlSlot);
        // The stack is checked again in case the moved item is no longer a pearl.
        if (!stack.is(Items.ENDER_PEARL)) return false;
        try {
            return bot.gameMode
                    .useItem(bot, bot.level(), stack, net.minecraft.world.InteractionHand.MAIN_HAND)
                    .consumesAction();
        } catch (Exception e) {
            LOGGER.warn("[Pearl] {} throw failed: {}", botName, e.getMessage());
            return false;
        }
    }

    /** Vanilla item cooldown on ender pearls. */
    private boolean pearlOnItemCooldown() {
        return bot.getCooldowns().isOnCooldown(
                new ItemStack(Items.ENDER_PEARL));
    }

    /** Tick. Fires queued pearl while rising, advances offensive-pearl
     *  flight state, decays cooldowns. Call every tick. */
    public void tickPearlState(LivingEntity target) {
        if (target != null && target.isAlive()) {
            // Tracking runs every tick so the lead velocity stays current between throws.
            lead.track(target);
        }

        if (cooldownLeft > 0) {
            // The chain allowance resets only when the whole window has run out.
            if (--cooldownLeft == 0) chainUsed = false; // window closed
        }
        if (offensiveCooldownLeft > 0) {
            offensiveCooldownLeft--;
        }
        if (noShotTicks > 0) noShotTicks--;
        // A drop-in is driven every tick; a gap in ticks means it was
        // abandoned, so clean it up.
        if (dropInTicks > 0 && bot.tickCount - dropInLastTick > 1) {
            // A drop-in is abandoned when tickDropIn skipped a tick.
            endDropIn();
        }

        if (pendingEntity != null) {
            pendingTicks--;
            // Jump-throw fires on the first tick the bot is airborne and
            // still moving upward, or when the queue runs out.
            boolean rising = !bot.onGround() && bot.getDeltaMovement().y > 0.05;
            if (rising || pendingTicks <= 0) {
                LivingEntity e = pendingEntity;
                boolean toward = pendingToward;
                // The queue is cleared before firing, so fire paths never see a pending throw. A
                // dead target drops the throw, but the cooldown stays spent.
                pendingEntity = null;
                if (e != null && e.isAlive()) {
                    if (toward) fireOffensive(e);
                    else fireEscape(e);
                }
            }
        }

        if (postLandWebBlock > 0) postLandWebBlock--;
        if (!offensivePearlInFlight) return;
        flightTicks++;
        // A jump of more than 3 blocks in one tick means the pearl landed
        // and teleported the bot; otherwise fall back to the flight cap.
        net.minecraft.world.phys.Vec3 now = bot.position();
        // A move of more than 3 blocks in one tick is treated as the pearl's teleport.
        boolean teleported = prevBotPos != null && now.distanceTo(prevBotPos) > 3.0;
        if (teleported || flightTicks >= PEARL_FLIGHT_MAX_TICKS) {
            offensivePearlInFlight = false;
            postLandWebBlock = POST_LAND_WEB_BLOCK_TICKS;
        }
        // Updated every tick so the check compares single-tick steps.
        prevBotPos = now;
    }

    /** True while an offensive pearl is in flight or has just landed;
     *  cobwebs should not be placed then. */
    public boolean suppressesWebs() {
        return offensivePearlInFlight || postLandWebBlock > 0;
    }

    /** Inventory slot holding the first pearl (hotbar preferred) or -1. */
    private int findInInventory() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        // Slots 0-8 are the hotbar and are searched first. Slots 9-35 are the main inventory.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        }
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).is(Items.ENDER_PEARL)) return i;
        }
        return -1;
    }

    private int moveToHotbar(int slot) {
        return InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }
}
