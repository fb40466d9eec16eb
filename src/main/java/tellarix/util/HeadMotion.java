package tellarix.util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import tellarix.compat.McCompat;

/**
 * Head motion like a player's. The AI may snap its aim in one tick, so the
 * head's <em>shown</em> rotation (head yaw and pitch) is eased toward the AI's
 * aim instead of copying it.
 *
 * <p>Anything that must act from the AI's true aim is run under
 * {@link #withAim}, which shows the AI rotation for the duration.
 */
public final class HeadMotion {

	// Per-tick easing: each step is the given fraction of the remaining angle,
	// capped at the maximum in degrees and at least one degree, so the head
	// always arrives.
	private static final float YAW_EASE = 0.50f;
	private static final float YAW_MAX = 50f;
	private static final float PITCH_EASE = 0.45f;
	private static final float PITCH_MAX = 35f;
	/** At this remaining angle the head snaps to the target instead of dithering. */
	private static final float SNAP = 0.8f;

	/** Per-bot AI aim and shown rotation. */
	private static final class State {
		float aiYaw, aiPitch, shownYaw, shownPitch;
		boolean pitchShown;
	}

	/**
	 * Weak keys let a bot's state go once its player object is collected.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

	private HeadMotion() {
	}

	/**
	 * Puts the AI aim back wherever the eased shown rotation is still in place.
	 */
	public static void restore(ServerPlayer bot) {
		final State s = STATES.get(bot);
		if (s == null) return;
		// Exact float equality means the AI aim is restored only if nothing else changed the head
		// since present().
		if (bot.getYHeadRot() == s.shownYaw) bot.setYHeadRot(s.aiYaw);
		if (s.pitchShown && bot.getXRot() == s.shownPitch) bot.setXRot(s.aiPitch);
	}

	/**
	 * Displays this tick's AI aim eased from the previous shown rotation, or
	 * passes it through untouched while the bot is swinging, using an item or
	 * in a mace drop.
	 */
	public static void present(ServerPlayer bot) {
		State s = STATES.get(bot);
		final float aiYaw = bot.getYHeadRot();
		final float aiPitch = bot.getXRot();
		// On first sight the shown rotation starts at the AI aim, so there is no easing in from
		// zero.
		if (s == null) {
			s = new State();
			s.shownYaw = aiYaw;
			s.shownPitch = aiPitch;
			STATES.put(bot, s);
		}
		s.aiYaw = aiYaw;
		s.aiPitch = aiPitch;
		// While acting or in a mace drop the AI's exact aim goes out this tick,
		// and the eased state tracks it so the next turn eases from here.
		if (acting(bot) || maceDrop(bot)) {
			s.shownYaw = aiYaw;
			s.shownPitch = aiPitch;
			// With pitchShown false, restore and withAim leave the pitch alone.
			s.pitchShown = false;
			bot.setYHeadRot(aiYaw);
			return;
		}
		// Wrapping makes the head turn the short way. Worked example: AI yaw 170 and shown -170
		// give d = -20, not 340.
		final float d = BotMath.wrapDegrees(aiYaw - s.shownYaw);
		s.shownYaw = Math.abs(d) < SNAP ? aiYaw
				: BotMath.wrapDegrees(s.shownYaw + clampStep(d * YAW_EASE, YAW_MAX, d));
		bot.setYHeadRot(s.shownYaw);
		if (pitchSteers(bot)) {
			// The pitch steers movement here, so the AI's exact pitch is kept.
			s.shownPitch = aiPitch;
			s.pitchShown = false;
		} else {
			// Pitch is not wrapped, so the difference is taken directly.
			final float dp = aiPitch - s.shownPitch;
			s.shownPitch = Math.abs(dp) < SNAP ? aiPitch
					: s.shownPitch + clampStep(dp * PITCH_EASE, PITCH_MAX, dp);
			bot.setXRot(s.shownPitch);
			s.pitchShown = true;
		}
	}

	/**
	 * Runs a gaze-dependent action from the AI's true aim: the AI rotation is
	 * swapped in for {@code r} and the shown rotation back afterwards, unless
	 * {@code r} changed it. A nested call that finds the AI aim already shown
	 * leaves it shown.
	 */
	public static void withAim(ServerPlayer bot, Runnable r) {
		final State s = STATES.get(bot);
		if (s == null) {
			r.run();
			return;
		}
		// Swaps in the AI aim per axis, and only if the shown rotation is still in place.
		final boolean yaw = bot.getYHeadRot() == s.shownYaw;
		final boolean pitch = s.pitchShown && bot.getXRot() == s.shownPitch;
		if (yaw) bot.setYHeadRot(s.aiYaw);
		if (pitch) bot.setXRot(s.aiPitch);
		try {
			r.run();
		} finally {
			// Restores the shown rotation only if r left the AI aim untouched, so a rotation set
			// by r survives.
			if (yaw && bot.getYHeadRot() == s.aiYaw) bot.setYHeadRot(s.shownYaw);
			if (pitch && bot.getXRot() == s.aiPitch) bot.setXRot(s.shownPitch);
		}
	}

	/** Eased step: proportional, but at least 1 degree so it always converges. */
	private static float clampStep(float step, float max, float left) {
		// Worked example with ease 0.5 and a max of 50: 10 degrees left gives a 5 degree step, 1.5
		// left gives 0.75 raised to 1, and -160 gives -80 capped to -50. Limiting to left prevents
		// overshoot.
		float mag = Math.max(1f, Math.min(max, Math.abs(step)));
		return Math.copySign(Math.min(mag, Math.abs(left)), left);
	}

	private static boolean acting(ServerPlayer bot) {
		return McCompat.justSwung(bot) || bot.isUsingItem();
	}

	private static boolean maceDrop(ServerPlayer bot) {
		// A mace drop needs more than 1.5 blocks of fall, off the ground, not gliding, with a mace
		// in the main hand.
		return bot.fallDistance > 1.5F && !bot.onGround()
				&& !bot.isFallFlying() && bot.getMainHandItem().is(Items.MACE);
	}

	/**
	 * Modes in which the pitch must show the exact aim: gliding, swimming,
	 * spin attacking, using an item, riding or being in water.
	 */
	private static boolean pitchSteers(ServerPlayer bot) {
		return bot.isFallFlying() || bot.isSwimming() || bot.isAutoSpinAttack()
				|| bot.isUsingItem() || bot.isPassenger() || bot.isInWater();
	}
}
