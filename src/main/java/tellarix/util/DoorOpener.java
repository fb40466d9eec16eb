package tellarix.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;

/**
 * Opens the closed door or gate directly in a fake player's path, and closes the
 * one it opened once the bot has moved away from it.
 *
 * <p>Doors that cannot be opened by hand are opened through an unpowered button
 * or lever near them, if one is in reach; without one they stay shut.
 *
 * <p>Closing only touches the door or gate this bot opened itself.
 */
public final class DoorOpener {

	/** How far ahead of the bot, in the walking direction, to look for a door. */
	private static final double REACH = 0.9;
	/** Distance the bot must be from the opened door before it is closed. */
	private static final double CLOSE_DIST = 2.2;

	/**
	 * Keyed by lower-cased scoreboard name, one entry per bot; a later open replaces the earlier
	 * record.
	 */
	private static final Map<String, BlockPos> OPENED = new ConcurrentHashMap<>();

	private DoorOpener() {
	}

	/**
	 * Opens the door or gate whose block the bot is about to enter, walking toward
	 * {@code (dx, dz)}. A closed door that cannot be opened by hand is switched open
	 * through a nearby button or lever instead.
	 *
	 * @return whether a door, gate or switch was operated
	 */
	public static boolean openAhead(ServerPlayer bot, double dx, double dz) {
		final double len = Math.sqrt(dx * dx + dz * dz);
		// A direction of near-zero length gives no cell ahead, so nothing is operated.
		if (len < 1e-4) return false;
		final Level level = bot.level();
		// The cell just ahead of the feet, slightly above them; both it and
		// the cell above are checked.
		final BlockPos feet = BlockPos.containing(bot.getX() + dx / len * REACH,
				bot.getY() + 0.2, bot.getZ() + dz / len * REACH);
		for (BlockPos p : new BlockPos[] {feet, feet.above()}) {
			BlockState s = level.getBlockState(p);
			if (s.getBlock() instanceof DoorBlock door) {
				if (door.isOpen(s)) continue;
				// Doors that cannot be opened by hand are never recorded in OPENED, so closeBehind
				// never touches them.
				if (!door.type().canOpenByHand()) {
					if (pressSwitchNear(bot, level, p)) return true;
					continue;
				}
				door.setOpen(bot, level, s, p, true);
				McCompat.swing(bot, InteractionHand.MAIN_HAND);
				// Always stores the lower half, so closeBehind's two-block-tall doorway box and
				// its state lookup both start at the bottom.
				OPENED.put(key(bot), s.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? p.below() : p);
				return true;
			}
			if (s.getBlock() instanceof FenceGateBlock && !s.getValue(FenceGateBlock.OPEN)) {
				// Using the gate opens it as a player's click would.
				Vec3 at = Vec3.atCenterOf(p);
				s.useWithoutItem(level, bot, new BlockHitResult(at, Direction.UP, p, false));
				McCompat.swing(bot, InteractionHand.MAIN_HAND);
				OPENED.put(key(bot), p);
				return true;
			}
		}
		return false;
	}

	/** Presses the nearest unpowered button or lever within two blocks of the door and within 4.5 blocks of the bot's eyes. */
	private static boolean pressSwitchNear(ServerPlayer bot, Level level, BlockPos door) {
		BlockPos best = null;
		double bestD = Double.MAX_VALUE;
		// Scans a 5×5×5 cube, 125 positions, centred on the door cell.
		for (BlockPos q : BlockPos.betweenClosed(door.offset(-2, -2, -2), door.offset(2, 2, 2))) {
			BlockState s = level.getBlockState(q);
			final boolean sw = s.getBlock() instanceof ButtonBlock || s.getBlock() instanceof LeverBlock;
			// Already-powered switches are skipped, so a lever that is already on is never flipped
			// back off.
			if (!sw || s.getValue(BlockStateProperties.POWERED)) continue;
			double d = bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(q));
			// Compares squared distances: 4.5 × 4.5 = 20.25.
			if (d < bestD && d <= 4.5 * 4.5) {
				bestD = d;
				// The iterated position is reused between iterations, so it is copied before being
				// kept.
				best = q.immutable();
			}
		}
		if (best == null) return false;
		final BlockState s = level.getBlockState(best);
		s.useWithoutItem(level, bot, new BlockHitResult(Vec3.atCenterOf(best), Direction.UP, best, false));
		McCompat.swing(bot, InteractionHand.MAIN_HAND);
		return true;
	}

	/** Closes the door or gate this bot opened once the bot is clear of it; forgets it when the bot is far away. */
	public static void closeBehind(ServerPlayer bot) {
		final BlockPos p = OPENED.get(key(bot));
		if (p == null) return;
		final Level level = bot.level();
		// Too far away to close it; forget it.
		double d = Math.sqrt(bot.distanceToSqr(Vec3.atBottomCenterOf(p)));
		// Past 12 blocks the entry is dropped without closing the door.
		if (d > 12) {
			OPENED.remove(key(bot));
			return;
		}
		// Wait until the bot is clear of the doorway.
		if (d < CLOSE_DIST || bot.getBoundingBox().intersects(new AABB(p).expandTowards(0, 1, 0))) return;
		BlockState s = level.getBlockState(p);
		if (s.getBlock() instanceof DoorBlock door) {
			if (door.isOpen(s)) {
				door.setOpen(bot, level, s, p, false);
				McCompat.swing(bot, InteractionHand.MAIN_HAND);
			}
		} else if (s.getBlock() instanceof FenceGateBlock && s.getValue(FenceGateBlock.OPEN)) {
			s.useWithoutItem(level, bot, new BlockHitResult(Vec3.atCenterOf(p), Direction.UP, p, false));
			McCompat.swing(bot, InteractionHand.MAIN_HAND);
		}
		// The record is cleared even if the block is no longer a door or gate, or is already shut.
		OPENED.remove(key(bot));
	}

	/** Forgets the door or gate this bot opened. */
	public static void forget(ServerPlayer bot) {
		OPENED.remove(key(bot));
	}

	private static String key(ServerPlayer bot) {
		return bot.getScoreboardName().toLowerCase(Locale.ROOT);
	}
}
