package tellarix.bot.ai;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.BrainLanes;
import tellarix.util.InventoryUtils;

/**
 * Digging fallback for a target that is walled off or below the bot.
 *
 * Once the bot has been blocked long enough, it mines the blocks in the step
 * direction toward the target, walks into the gap, and replans - until the
 * target is in sight and reach, progress stalls, or nothing can be dug.
 */
public final class TunnelController {
	private static final double MAX_DIST = 14.0;
	private static final int BLOCKED_TRIGGER_TICKS = 30;    // ~1.5 s blocked before tunneling starts
	private static final int PER_BLOCK_TIMEOUT = 100;       // ~5 s before we give up on one block
	private static final int STUCK_TICKS = 140;             // ~7 s without getting closer -> abort
	private static final int WALK_TICKS = 10;               // ~0.5 s walk into the opened gap
	private static final int ABORT_COOLDOWN = 120;          // ~6 s - never spin in place
	// A target below within this distance still counts as reachable.
	private static final double MELEE_REACH = 3.5;

	private final ServerPlayer bot;
	private final MinecraftServer server;
	private final String botName;

	private enum Mode { MINING, WALKING }

	private boolean active = false;
	private Mode mode = Mode.MINING;
	private final ArrayDeque<BlockPos> cells = new ArrayDeque<>();
	private boolean stepUp = false;               // target is above: jump while walking
	private int cellTicks = 0;
	private int walkTicks = 0;
	private int blockedTicks = 0;
	/** Cached line-of-sight verdict, refreshed every 4 ticks. */
	private final BrainLanes.Slot sightSlot =
			new BrainLanes.Slot();
	private boolean sightBlocked;
	private double bestDist = Double.POSITIVE_INFINITY;
	private int noProgress = 0;
	private int cooldown = 0;

	/** {@link #blockedTicks} after which {@link #stuck()} reports a stuck state. */
	private static final int STUCK_TICKS_FOR_PEARL = 16; // ~0.8s

	public TunnelController(ServerPlayer bot, MinecraftServer server) {
		this.bot = bot;
		this.server = server;
		this.botName = bot.getScoreboardName();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * True when the tunnel is not active but the bot has been blocked for a
	 * while.
	 */
	public boolean stuck() {
		return !active && blockedTicks >= STUCK_TICKS_FOR_PEARL;
	}

	public void reset() {
		if (active) {
			BotCommands.stopMining(server, botName);
			BotCommands.stopMoving(server, botName);
		}
		active = false;
		cells.clear();
		cellTicks = 0;
		walkTicks = 0;
		blockedTicks = 0;
		bestDist = Double.POSITIVE_INFINITY;
		noProgress = 0;
	}

	/**
	 * @return true when the tunnel phase steers this tick.
	 */
	public boolean tick(LivingEntity target, double dist) {
		// Runs every tick, active or not, so the abort cooldown expires even while idle.
		if (cooldown > 0) cooldown--;
		if (target == null || !target.isAlive()) {
			reset();
			return false;
		}

		if (!active) {
			// Target clearly below and nearly underfoot, but out of reach.
			boolean below = target.getY() - bot.getY() < -1.5 && horizontal(target) <= 3.0
					&& dist > MELEE_REACH;
			// Otherwise: is the view to the target blocked?
			if (dist <= MAX_DIST && !below) {
				// Skipped when the target is below or out of range, and sightBlocked then keeps
				// its last value.
				if (sightSlot.due(bot, 4)) sightBlocked = !bot.hasLineOfSight(target);
			}
			boolean walled = dist <= MAX_DIST && (below || sightBlocked);
			// A walled bot that isn't closing in counts as blocked.
			if (walled && dist > bestTriggerDist - 0.25) {
				blockedTicks++;
			} else {
				blockedTicks = 0;
				bestTriggerDist = dist;
			}
			if (!walled) bestTriggerDist = Double.POSITIVE_INFINITY;
			if (cooldown > 0 || blockedTicks < BLOCKED_TRIGGER_TICKS) return false;
			if (!bot.onGround()) return false; // never commit to the dig mid-air
			if (!planStep(target)) {
				// Nothing to dig or no safe way down: re-arm the timer.
				blockedTicks = 0;
				return false;
			}
			active = true;
			mode = Mode.MINING;
			bestDist = dist;
			noProgress = 0;
			// fall through: start working this tick
		}

		// Done only when the target is visible within 4 blocks and either in melee reach or not
		// more than 1.5 below.
		if (bot.hasLineOfSight(target)
				&& dist <= 4.0 && (dist <= MELEE_REACH || target.getY() - bot.getY() >= -1.5)) {
			reset();   // target visible and reachable: tunnel done
			return false;
		}
		if (dist > MAX_DIST + 6) {
			abort();
			return false;
		}
		// Each active tick that fails to improve by 0.3 counts toward the stall. After 140 such
		// ticks the dig is abandoned with a cooldown.
		if (dist < bestDist - 0.3) {
			bestDist = dist;
			noProgress = 0;
		} else if (++noProgress > STUCK_TICKS) {
			abort();
			return false;
		}

		return mode == Mode.MINING ? tickMining(target) : tickWalking(target);
	}

    // Best distance reached while walled.
    private double bestTriggerDist = Double.POSITIVE_INFINITY;

	private boolean tickMining(LivingEntity target) {
		Level level = bot.level();
		// Drops cells already broken or passable and gives the next cell a fresh timeout.
		while (!cells.isEmpty() && !needsMining(level, cells.peekFirst())) {
			cells.pollFirst();
			cellTicks = 0;
		}
		if (cells.isEmpty()) {
			// All cells cleared: walk into the gap.
			BotCommands.stopMining(server, botName);
			mode = Mode.WALKING;
			walkTicks = 0;
			return true;
		}
		BlockPos cell = cells.peekFirst();
		BlockState state = level.getBlockState(cell);
		// A negative destroy speed marks an unbreakable block.
		if (state.getDestroySpeed(level, cell) < 0.0F) { // unbreakable
			abort();
			return false;
		}
		int toolSlot = bestToolSlot(bot.getInventory(), state);
		if (toolSlot < 0) {
			abort();   // nothing in the kit cracks this - give up cleanly
			return false;
		}
		BotCommands.stopMoving(server, botName);
		bot.setSprinting(false);
		Inventory inv = bot.getInventory();
		// The best tool can sit in slots 9-35, so it is moved to the hotbar before being selected.
		InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, toolSlot));
		faceBlock(cell);
		BotCommands.mineContinuous(server, botName);
		if (++cellTicks > PER_BLOCK_TIMEOUT) {
			abort();   // block took too long
			return false;
		}
		return true;
	}

	private boolean tickWalking(LivingEntity target) {
		faceStepDirection(target);
		BotCommands.setMovement(server, botName, 1.0F, 0.0F);
		if (stepUp && bot.onGround()) {
			BotCommands.jumpOnce(server, botName);
		}
		// After 10 walking ticks the bot stops and plans the next step from its new position.
		if (++walkTicks >= WALK_TICKS) {
			BotCommands.stopMoving(server, botName);
			if (!planStep(target)) {
				// No further step: done if the target is visible, otherwise
				// abort with cooldown.
				if (bot.hasLineOfSight(target)) {
					reset();
					return false;
				}
				abort();
				return false;
			}
			mode = Mode.MINING;
		}
		return true;
	}

	/**
	 * Lines up the next cells to mine for the current relative height.
	 */
	private boolean planStep(LivingEntity target) {
		Level level = bot.level();
		BlockPos feet = bot.blockPosition();
		double tx = target.getX() - bot.getX();
		double tz = target.getZ() - bot.getZ();
		double dy = target.getY() - bot.getY();
		// Steps along the dominant horizontal axis, and ties go to X. tx = -3, tz = 2 gives WEST.
		Direction dir = Math.abs(tx) >= Math.abs(tz)
				? (tx > 0.0 ? Direction.EAST : Direction.WEST)
				: (tz > 0.0 ? Direction.SOUTH : Direction.NORTH);
		boolean up = dy > 1.5;
		boolean down = dy < -1.5;
		stepUp = up;
		cells.clear();
		if (up) {
			// The block at feet level ahead is left as the step to jump onto. Only the two cells
			// above it and the bot's own headroom are cleared.
			addIfMinable(level, feet.above(2));                    // headroom for the jump
			addIfMinable(level, feet.relative(dir).above(1));
			addIfMinable(level, feet.relative(dir).above(2));
		} else if (down) {
			// Dig straight down when the target is nearly underfoot,
			// otherwise dig down one step toward it.
			boolean straight = horizontal(target) < 1.5;
			// Uses 1.5 here, while the trigger counts a target below as underfoot out to 3.0.
			BlockPos drop = straight ? feet.below() : feet.relative(dir).below();
			// Never dig into lava.
			if (lavaAt(level, drop) || lavaAt(level, drop.below())) return false;
			if (!straight) {
				addIfMinable(level, feet.relative(dir).above(1));
				addIfMinable(level, feet.relative(dir));
			}
			addIfMinable(level, drop);
		} else {
			// Same level: open a 1x2 passage toward the target.
			addIfMinable(level, feet.relative(dir).above(1));
			addIfMinable(level, feet.relative(dir));
		}
		cellTicks = 0;
		if (cells.isEmpty()) return false; // nothing to dig
		// All-or-nothing: one unbreakable cell, or one no tool can speed up, rejects the whole
		// step.
		for (BlockPos c : cells) {
			BlockState cellState = level.getBlockState(c);
			if (cellState.getDestroySpeed(level, c) < 0.0F) return false; // never dig into unbreakable blocks
			if (bestToolSlot(bot.getInventory(), cellState) < 0) return false; // no tool beats bare hands
		}
		return true;
	}

	private double horizontal(LivingEntity target) {
		double dx = target.getX() - bot.getX();
		double dz = target.getZ() - bot.getZ();
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** True if the block at {@code p} holds lava. */
	public static boolean lavaAt(Level level, BlockPos p) {
		return level.getFluidState(p).is(FluidTags.LAVA);
	}

	private void addIfMinable(Level level, BlockPos p) {
		if (needsMining(level, p)) cells.addLast(p);
	}

	public static boolean needsMining(Level level, BlockPos p) {
		BlockState s = level.getBlockState(p);
		// Air and blocks without collision, such as fluids, are walked through rather than mined.
		return !s.isAir() && !s.getCollisionShape(level, p).isEmpty();
	}

	/**
	 * Inventory slot of the fastest tool for breaking {@code state}, or -1 if
	 * none beats bare hands.
	 */
	public static int bestToolSlot(Inventory inv, BlockState state) {
		int best = -1;
		// 1.0 is the bare-hand speed. A tool must beat it strictly, and ties keep the lower slot.
		float bestSpeed = 1.0F;
		for (int i = 0; i < 36; i++) {
			ItemStack stack = inv.getItem(i);
			if (stack.isEmpty()) continue;
			float speed = stack.getDestroySpeed(state);
			if (speed > bestSpeed) {
				bestSpeed = speed;
				best = i;
			}
		}
		return best;
	}

	private void abort() {
		reset();
		// reset() leaves cooldown alone, so it is set after it.
		cooldown = ABORT_COOLDOWN;
	}

	private void faceBlock(BlockPos p) {
		Vec3 center = Vec3.atCenterOf(p);
		double dx = center.x - bot.getEyePosition().x;
		double dy = center.y - bot.getEyeY();
		double dz = center.z - bot.getEyePosition().z;
		double horiz = Math.sqrt(dx * dx + dz * dz);
		// A block due east (dx = 1, dz = 0) gives yaw atan2(-1, 0) = -90. Pitch is negated because
		// positive pitch looks down.
		bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
		bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
		bot.yHeadRot = bot.getYRot();
	}

	private void faceStepDirection(LivingEntity target) {
		double dx = target.getX() - bot.getX();
		double dz = target.getZ() - bot.getZ();
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		bot.setYRot(yaw);
		bot.yHeadRot = yaw;
		bot.setXRot(0.0F);
	}
}
