package tellarix.util;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.BotSettings;
import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.platform.Internals;

/**
 * Movement and action commands for tracked bots, issued through the
 * {@link BotPlayerActionPack} returned by {@link Internals#actionPack}.
 * Movement commands are ignored while {@link BotSettings#movementFrozen} is set.
 */
public final class BotCommands {

	private BotCommands() {
	}

	/**
	 * Returns null when the name does not resolve to a tracked bot; every caller treats that as a
	 * silent no-op.
	 */
	private static BotPlayerActionPack getActionPack(MinecraftServer server, String botName) {
		final ServerPlayer player = BotManager.resolveTrackedBotPlayer(server, botName);
		return player != null ? Internals.get().actionPack(player) : null;
	}

	/** Begins moving the bot forward. */
	public static void moveForward(MinecraftServer server, String botName) {
		// Movement inputs are dropped while movementFrozen is set, and nothing is queued for after
		// the freeze lifts.
		if (BotSettings.movementFrozen) return;
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.setForward(1f);
	}

	/** Begins moving the bot backward. */
	public static void moveBackward(MinecraftServer server, String botName) {
		if (BotSettings.movementFrozen) return;
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.setForward(-1f);
	}

	/** Begins sidestepping the bot to the left. */
	public static void moveLeft(MinecraftServer server, String botName) {
		if (BotSettings.movementFrozen) return;
		BotPlayerActionPack ap = getActionPack(server, botName);
		// Positive strafing is leftward and negative is rightward, matching the sign convention
		// moveToward produces.
		if (ap != null) ap.setStrafing(1f);
	}

	/** Begins sidestepping the bot to the right. */
	public static void moveRight(MinecraftServer server, String botName) {
		if (BotSettings.movementFrozen) return;
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.setStrafing(-1f);
	}

	/** Sets the bot's movement speed scale via
	 * {@link BotPlayerActionPack#setSpeedScale}. */
	public static void setSpeedScale(MinecraftServer server, String botName, float scale) {
		// The speed scale is not gated by movementFrozen, so it can be changed while the bot is
		// frozen.
		final BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.setSpeedScale(scale);
	}

	/** Sets combined forward and strafing input in one ActionPack update. */
	public static void setMovement(MinecraftServer server, String botName, float forward, float strafe) {
		if (BotSettings.movementFrozen) return;
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) {
			ap.setForward(forward);
			ap.setStrafing(strafe);
		}
	}

	/** Sets movement input toward the horizontal world direction {@code (dx, dz)},
	 * converted relative to the bot's yaw; stops moving for a zero direction. */
	public static void moveToward(MinecraftServer server, ServerPlayer bot, double dx, double dz) {
		final double len = Math.sqrt(dx * dx + dz * dz);
		if (len < 1e-6) {
			// A zero direction goes through stopMoving, which ignores movementFrozen, so a frozen
			// bot still gets halted.
			stopMoving(server, bot.getScoreboardName());
			return;
		}
		final double yaw = Math.toRadians(bot.getYRot());
		final double sin = Math.sin(yaw);
		final double cos = Math.cos(yaw);
		// Normalising keeps the rotated components within -1..1 however far away the target is.
		dx /= len;
		dz /= len;
		// Rotates the world direction into the bot's frame. At yaw 0 (sin 0, cos 1) forward = dz
		// and strafe = dx, so +Z gives (1, 0) and +X gives (0, 1), a left strafe. At yaw 90
		// forward = -dx and strafe = dz.
		final float forward = (float) (-sin * dx + cos * dz);
		final float strafe = (float) (cos * dx + sin * dz);
		// This goes through setMovement, so the freeze check still applies after the math.
		setMovement(server, bot.getScoreboardName(), forward, strafe);
	}

	/** Clears all four movement directions at once. */
	public static void stopMoving(MinecraftServer server, String botName) {
		// Not gated by movementFrozen, so stopping always goes through.
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.stopMovement();
	}

	/** Clears all movement for the given player if it is a bot, without a name lookup. */
	public static void stopMoving(ServerPlayer bot) {
		// The instanceof test stands in for the tracked-name lookup; players that are not
		// BotPlayer are ignored.
		if (bot instanceof BotPlayer) Internals.get().actionPack(bot).stopMovement();
	}

	/** Stops the smooth-look system from continuing to interpolate the bot's
	 * view toward the last commanded rotation, leaving it exactly where it is. */
	public static void stopLookInterpolation(MinecraftServer server, String botName) {
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.stopInterpolation();
	}

	/** Toggles sprinting on or off for the bot. Turning it on is refused while
	 * movement is frozen. */
	public static void setSprinting(MinecraftServer server, String botName, boolean sprinting) {
		// Only starting a sprint is refused while frozen; turning it off is always allowed.
		if (BotSettings.movementFrozen && sprinting) return;
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.setSprinting(sprinting);
	}

	/** Makes the bot jump exactly once. */
	public static void jumpOnce(MinecraftServer server, String botName) {
		if (BotSettings.movementFrozen) return;
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.start(BotPlayerActionPack.ActionType.JUMP, BotPlayerActionPack.Action.once());
	}

	/** Makes the bot swing once, attacking whatever it is currently targeting. */
	public static void attackOnce(MinecraftServer server, String botName) {
		// Attack, mining and item use are not gated by movementFrozen.
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.start(BotPlayerActionPack.ActionType.ATTACK, BotPlayerActionPack.Action.once());
	}

	/** Begins (or continues) holding the attack key continuously, as used to mine blocks. */
	public static void mineContinuous(MinecraftServer server, String botName) {
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.start(BotPlayerActionPack.ActionType.ATTACK, BotPlayerActionPack.Action.continuous());
	}

	/** Stops any in-progress mining. */
	public static void stopMining(MinecraftServer server, String botName) {
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.stop(BotPlayerActionPack.ActionType.ATTACK);
	}

	/** Begins continuously using whatever is in the bot's hand — e.g.
	 * holding right-click to draw a bow or block with a shield. */
	public static void startUsingItem(MinecraftServer server, String botName) {
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.start(BotPlayerActionPack.ActionType.USE, BotPlayerActionPack.Action.continuous());
	}

	/** Stops holding the use key. */
	public static void stopUsingItem(MinecraftServer server, String botName) {
		BotPlayerActionPack ap = getActionPack(server, botName);
		if (ap != null) ap.stop(BotPlayerActionPack.ActionType.USE);
	}
}
