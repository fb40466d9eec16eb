/*
 * Throttles how often server-side bot AI runs when ticks run long and that AI is a measurable
 * share of the tick. Each tick the caller runs beginPass, then skipThink once per bot, then
 * endPass. beginPass marks bots as engaged by or in view of a real player. skipThink uses those
 * marks, plus urgent bot conditions, to let the remaining bots think only on staggered turns.
 * endPass times the whole pass, and every 20 passes adjusts a level from 0 to 4 with hysteresis.
 * All state is static and shared: weak per-bot and per-player maps, per-tick and per-second
 * counters, and the level.
 */
package tellarix.perf;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.bot.ai.SwordPvpController;
import tellarix.platform.Internals;
import tellarix.util.BotIdentity;

public final class LagMinimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Lag");

	/**
	 * When positive and the setting is enabled, pins the level to min(MAX_LEVEL, FORCE) each
	 * second and skips all measuring logic.
	 */
	private static final int FORCE = Integer.getInteger("tellarix.lagmin.force", 0);
	/**
	 * Zero means the budget comes from the server's own nanoseconds per tick.
	 */
	private static final double BUDGET_MS = Double.parseDouble(System.getProperty("tellarix.lagmin.budgetMs", "0"));
	private static final boolean DEBUG = Boolean.getBoolean("tellarix.lagmin.debug");
	/**
	 * Converted to nanoseconds; every counted think then spins this long, adding artificial AI
	 * cost.
	 */
	private static final long BURN_NANOS = Long.getLong("tellarix.lagmin.burnMicros", 0L) * 1000L;

	/**
	 * Fraction of the budget the average tick must reach to turn on; with a 50 ms budget that is
	 * 40 ms.
	 */
	private static final double ON_AT = 0.80;

	/**
	 * Step up needs 85% of budget, step down 75%, and fully off 70%, so a tick hovering near one
	 * threshold cannot flip the level every second.
	 */
	private static final double STEP_UP_AT = 0.85;
	private static final double STEP_DOWN_AT = 0.75;
	private static final double OFF_AT = 0.70;

	/**
	 * AI must be at least 15% of the average tick to count as the cause; while active the check
	 * halves to 7.5% of the estimated unthrottled tick.
	 */
	private static final double MIN_AI_SHARE = 0.15;

	private static final int ON_SECONDS = 3;
	private static final int OFF_SECONDS = 10;

	/**
	 * Ticks between repeated warnings; step-change logs use a tenth of this, 1200 ticks.
	 */
	private static final long REMIND_TICKS = 12_000;

	/**
	 * Squared, like the other *_SQ distances, so comparisons need no square root.
	 */
	private static final double NEAR_SQ = 6.0 * 6.0;

	/**
	 * The crosshair cone's radius grows with distance t along the look ray: at t = 40 it is 1.5 +
	 * 0.12 * 40 = 6.3 blocks, and the horizontal aim cone is 2 + 0.15 * 40 = 8 blocks.
	 */
	private static final double LOOK_RANGE = 128.0;
	private static final double LOOK_RADIUS = 1.5;
	private static final double LOOK_SPREAD = 0.12;
	private static final double AIM_RADIUS = 2.0;
	private static final double AIM_SPREAD = 0.15;

	/**
	 * A launched player's velocity is projected 60 ticks ahead, capped at 160 blocks, and bots
	 * within 8 blocks of that segment are engaged.
	 */
	private static final int PATH_TICKS = 60;
	private static final double PATH_MAX = 160.0;
	private static final double PATH_RADIUS_SQ = 8.0 * 8.0;
	private static final double FAST_SQ = 0.6 * 0.6;
	/**
	 * A move of more than 10 blocks between consecutive ticks counts as a teleport and engages
	 * bots within 16 blocks.
	 */
	private static final double TELEPORT_SQ = 10.0 * 10.0;
	private static final double TELEPORT_WAKE_SQ = 16.0 * 16.0;
	/**
	 * Engagement lasts this many ticks past the last tick a test matched.
	 */
	private static final int STICKY_TICKS = 100;

	private static final double VIEW_RANGE_SQ = 64.0 * 64.0;
	private static final double VIEW_ALWAYS_SQ = 12.0 * 12.0;

	/**
	 * Cosine threshold against the unit look vector, so a bot must lie within about 75 degrees of
	 * where the player faces.
	 */
	private static final double VIEW_COS = 0.26;

	/**
	 * An in-view mark lasts 40 ticks while each bot is rechecked every 20, so a bot that stays
	 * visible keeps the mark continuously.
	 */
	private static final int VIEW_TICKS = 40;

	private static final int PERIOD_ACTIVE = 2;

	private static final int NEAR_FULL = 48;
	private static final double FIGHT_SQ = 8.0 * 8.0;
	private static final double LAUNCH_SPEED = 0.45;

	/**
	 * Tick stamps start at Long.MIN_VALUE so "stamp >= now" is false until set; fire and water
	 * hold the previous reading for edge detection.
	 */
	private static final class BotState {
		long engagedUntil = Long.MIN_VALUE;
		long inViewUntil = Long.MIN_VALUE;
		long lastThink = Long.MIN_VALUE;

		boolean fire;
		boolean water;

		/**
		 * Latched by midAir on a strong upward launch and cleared only on landing.
		 */
		boolean launched;
	}

	/**
	 * Last sampled position and smoothed per-tick velocity of a real player; tick tells whether
	 * the sample is from the previous tick.
	 */
	private static final class PlayerState {
		double x;
		double y;
		double z;
		double vx;
		double vy;
		double vz;
		long tick = Long.MIN_VALUE;
	}

	/**
	 * Weak keys let entries for removed players be collected; both maps are also cleared whenever
	 * the level drops to 0.
	 */
	private static final java.util.Map<ServerPlayer, BotState> BOTS = new java.util.WeakHashMap<>();
	private static final java.util.Map<ServerPlayer, PlayerState> PLAYERS = new java.util.WeakHashMap<>();
	/**
	 * Non-bot players, rebuilt at the start of every classify and reused by seenByAnyone in the
	 * same pass.
	 */
	private static final java.util.List<ServerPlayer> REAL = new java.util.ArrayList<>();

	/**
	 * Scratch arrays for bots within NEAR_SQ of the current player, reused across players and
	 * grown by doubling.
	 */
	private static ServerPlayer[] nearBots = new ServerPlayer[64];
	private static double[] nearDist = new double[64];
	private static int nearCount;

	private static final int MAX_LEVEL = 4;

	/**
	 * 0 is off. At 1 only background bots take turns every 2 ticks; at 2 in-view bots take turns
	 * too; at 3 and 4 background bots think every 3rd or 4th tick.
	 */
	private static int level;
	private static long levelSince;

	/**
	 * Set when leaving level 0 so the first classify checks every bot's visibility instead of one
	 * slice.
	 */
	private static boolean fullViewScan;

	/**
	 * After a level change, over and under seconds are not counted for 120 ticks, giving the
	 * averages time to reflect the new level.
	 */
	private static final int SETTLE_TICKS = 120;
	private static int overSeconds;
	private static int underSeconds;
	private static int notUsSeconds;

	/**
	 * Half of Long.MIN_VALUE keeps "now - lastReminder" from overflowing while still exceeding
	 * REMIND_TICKS at startup.
	 */
	private static long lastReminder = Long.MIN_VALUE / 2;

	private static long lastStepLog = Long.MIN_VALUE / 2;

	/**
	 * Set after classify, so aiNanosPerTick excludes classification and covers only the thinks and
	 * skip decisions.
	 */
	private static long passStart;

	private static int thinks;
	private static int skipsBackground;
	private static int skipsInView;

	private static int secThinks;
	private static int secSkipsBackground;
	private static int secSkipsInView;
	private static int secEngaged;
	private static int secInView;
	private static int secBackground;

	private static int secTicks;

	/**
	 * Exponential moving averages with weight 0.05, updated once per pass in endPass.
	 */
	private static double aiNanosPerTick;
	private static double nanosPerThink;

	/**
	 * Per-tick averages from the last completed second, read by status().
	 */
	private static int shownEngaged;
	private static int shownInView;
	private static int shownBackground;
	private static int shownSlowed;
	private static int shownBots;
	private static double shownTickMs;
	private static double shownAiShare;

	private LagMinimizer() {
	}

	public static boolean active() {
		return level > 0;
	}

	/**
	 * Clears per-tick counters; classify runs only while active, since at level 0 skipThink never
	 * reads the marks.
	 */
	public static void beginPass(MinecraftServer server, Iterable<SwordPvpController> bots) {
		thinks = skipsBackground = skipsInView = 0;
		if (level > 0) {
			classify(server, bots);
		}
		passStart = System.nanoTime();
	}

	/**
	 * Returns true when the caller should skip this bot's AI this tick. Engaged bots always think,
	 * and in-view bots think at level 1; others think if mustReact finds a reason or on their
	 * turn. The period is 2 for in-view bots or below level 3, otherwise the level, and doubles
	 * when idle. Adding the entity id staggers turns across bots. Example: level 3, background bot
	 * id 7, tick 100: 107 mod 3 is 2, not its turn, and with lastThink at 98 the gap 2 is under 3,
	 * so it skips.
	 */
	public static boolean skipThink(MinecraftServer server, ServerPlayer bot, SwordPvpController ai) {
		if (level == 0) {
			thinks++;
			if (BURN_NANOS > 0) {
				burn();
			}
			return false;
		}

		long now = server.getTickCount();
		BotState s = BOTS.computeIfAbsent(bot, k -> new BotState());

		boolean engaged = s.engagedUntil >= now;
		boolean inView = !engaged && s.inViewUntil >= now;
		if (engaged) {
			secEngaged++;
		} else if (inView) {
			secInView++;
		} else {
			secBackground++;
		}

		if (engaged || (inView && level < 2)) {
			return think(s, now);
		}

		int why = mustReact(bot, s, ai);
		if (why >= 0) {
			if (DEBUG) {
				WHY[why]++;
			}
			return think(s, now);
		}

		int period = (inView || level < 3) ? PERIOD_ACTIVE : level;
		if (isIdle(bot, ai)) {
			period *= 2;
		}
		boolean turn = Math.floorMod(now + bot.getId(), period) == 0;
		// The lastThink gap forces a think once a full period has passed since the last one, even
		// if the turn test never lines up.
		if (!turn && now - s.lastThink < period) {
			if (inView) {
				skipsInView++;
			} else {
				skipsBackground++;
			}
			return true;
		}
		return think(s, now);
	}

	// Debug counters: reasons a slowed bot thought anyway, indexed by mustReact's result.
	private static final int[] WHY = new int[11];

	// Debug counters: how a bot got engaged by a player, indexed by the "how" code in classify.
	private static final int[] ENG = new int[8];

	/**
	 * Returns false, meaning "do not skip", so callers can return its result directly.
	 */
	private static boolean think(BotState s, long now) {
		s.lastThink = now;
		thinks++;
		if (BURN_NANOS > 0) {
			burn();
		}
		return false;
	}

	private static void burn() {
		long until = System.nanoTime() + BURN_NANOS;
		while (System.nanoTime() < until) {
			Thread.onSpinWait();
		}
	}

	/**
	 * Measures from passStart to now, so the time spans every skipThink call and the AI work
	 * between them. Dividing that by the think count gives nanosPerThink, which therefore includes
	 * the skip bookkeeping.
	 */
	public static void endPass(MinecraftServer server) {
		long ai = System.nanoTime() - passStart;
		secThinks += thinks;
		secSkipsBackground += skipsBackground;
		secSkipsInView += skipsInView;
		aiNanosPerTick += (ai - aiNanosPerTick) * 0.05;
		if (thinks > 0) {
			nanosPerThink += ((double) ai / thinks - nanosPerThink) * 0.05;
		}

		if (++secTicks >= 20) {
			everySecond(server);
		}
	}

	/**
	 * Per real player, this updates its smoothed velocity and collects bots within 6 blocks. It
	 * engages other same-dimension bots hit by the teleport, crosshair, aim or flight-path tests,
	 * then engages the nearest NEAR_FULL of the close bots. Finally, one slice of bots not already
	 * engaged gets a visibility check.
	 */
	private static void classify(MinecraftServer server, Iterable<SwordPvpController> bots) {
		long now = server.getTickCount();

		REAL.clear();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (!BotIdentity.isBot(p)) {
				REAL.add(p);
			}
		}
		// With no real players nothing is engaged or marked in view; old stamps simply expire and
		// fullViewScan stays pending.
		if (REAL.isEmpty()) {
			return;
		}

		long sticky = now + STICKY_TICKS;

		for (ServerPlayer p : REAL) {
			PlayerState ps = PLAYERS.computeIfAbsent(p, k -> new PlayerState());
			double px = p.getX();
			double py = p.getY();
			double pz = p.getZ();

			// Smoothed per-tick velocity; a large jump between consecutive ticks counts as a teleport.
			boolean teleported = false;
			// Velocity is only meaningful between consecutive ticks; after a gap it resets to
			// zero. Each step moves halfway toward the latest displacement.
			if (ps.tick == now - 1) {
				double mx = px - ps.x;
				double my = py - ps.y;
				double mz = pz - ps.z;
				if (sq(mx, my, mz) > TELEPORT_SQ) {
					teleported = true;
					ps.vx = ps.vy = ps.vz = 0;
				} else {
					ps.vx += (mx - ps.vx) * 0.5;
					ps.vy += (my - ps.vy) * 0.5;
					ps.vz += (mz - ps.vz) * 0.5;
				}
			} else {
				ps.vx = ps.vy = ps.vz = 0;
			}
			ps.x = px;
			ps.y = py;
			ps.z = pz;
			ps.tick = now;

			Vec3 eye = p.getEyePosition();
			Vec3 look = p.getLookAngle();

			double hx = look.x;
			double hz = look.z;
			double hLen = Math.sqrt(hx * hx + hz * hz);
			// Aim needs a nonzero horizontal look component, which is then normalized to a unit
			// horizontal direction.
			boolean aiming = hLen > 0.001 && (ranged(p.getMainHandItem()) || ranged(p.getOffhandItem()));
			if (aiming) {
				hx /= hLen;
				hz /= hLen;
			}

			// Projected flight path of the player, capped in length.
			double speedSq = sq(ps.vx, ps.vy, ps.vz);
			boolean launched = !p.onGround() || p.isFallFlying() || speedSq > FAST_SQ;
			double sx = 0, sy = 0, sz = 0, segLenSq = 0;
			// Example: 1 block/tick gives a 60-block segment; 4 blocks/tick gives 240, so scale
			// becomes 60 * 160 / 240 = 40 and the segment is 160 blocks.
			if (launched && speedSq > 1.0E-4) {
				double scale = PATH_TICKS;
				double len = Math.sqrt(speedSq) * scale;
				if (len > PATH_MAX) {
					scale *= PATH_MAX / len;
				}
				sx = ps.vx * scale;
				sy = ps.vy * scale;
				sz = ps.vz * scale;
				segLenSq = sx * sx + sy * sy + sz * sz;
			}

			nearCount = 0;
			for (SwordPvpController ai : bots) {
				ServerPlayer bot = ai.getBot();
				if (bot.level() != p.level()) {
					continue;
				}
				double bx = bot.getX();
				// Both bot and player are measured from 0.9 above their feet.
				double by = bot.getY() + 0.9;
				double bz = bot.getZ();
				double dx = bx - px;
				double dy = by - (py + 0.9);
				double dz = bz - pz;
				double distSq = dx * dx + dy * dy + dz * dz;
				// Close bots are only collected here so the NEAR_FULL cap can apply after all bots
				// are seen; continue skips the other tests.
				if (distSq <= NEAR_SQ) {
					if (nearCount == nearBots.length) {
						nearBots = java.util.Arrays.copyOf(nearBots, nearCount * 2);
						nearDist = java.util.Arrays.copyOf(nearDist, nearCount * 2);
					}
					nearBots[nearCount] = bot;
					nearDist[nearCount++] = distSq;
					continue;
				}
				boolean hit = false;
				int how = 0;

				if (teleported && distSq <= TELEPORT_WAKE_SQ) {
					hit = true;
					how = 1;
				}

				// Inside a cone around the crosshair, or around the horizontal aim when holding a ranged item.
				if (!hit) {
					how = 5;
					double vx = bx - eye.x;
					double vy = by - eye.y;
					double vz = bz - eye.z;
					// t is the bot's distance along the unit look vector, and perpSq is its
					// squared distance from that ray by Pythagoras.
					double t = vx * look.x + vy * look.y + vz * look.z;
					if (t > 0 && t <= LOOK_RANGE) {
						double perpSq = vx * vx + vy * vy + vz * vz - t * t;
						double r = LOOK_RADIUS + LOOK_SPREAD * t;
						if (perpSq <= r * r) {
							hit = true;
						}
					}
					if (!hit && aiming) {
						how = 6;
						// The aim test ignores height, so a bot at any height in the horizontal
						// aim direction can match.
						double th = vx * hx + vz * hz;
						if (th > 0 && th <= LOOK_RANGE) {
							double perpSq = vx * vx + vz * vz - th * th;
							double r = AIM_RADIUS + AIM_SPREAD * th;
							if (perpSq <= r * r) {
								hit = true;
							}
						}
					}
				}

				// Below an airborne player, or close to the player's projected flight path.
				if (!hit && launched) {
					how = 7;
					// A bot under an airborne player within 8 blocks horizontally counts, whatever
					// the projected path.
					if (!p.onGround() && py > by && dx * dx + dz * dz <= PATH_RADIUS_SQ) {
						hit = true;
					} else if (segLenSq > 0) {
						// u is the position of the nearest point on the segment from the player to
						// player + s, clamped to its ends.
						double u = (dx * sx + dy * sy + dz * sz) / segLenSq;
						u = u < 0 ? 0 : (u > 1 ? 1 : u);
						if (sq(dx - sx * u, dy - sy * u, dz - sz * u) <= PATH_RADIUS_SQ) {
							hit = true;
						}
					}
				}

				if (hit) {
					BOTS.computeIfAbsent(bot, k -> new BotState()).engagedUntil = sticky;
					if (DEBUG) {
						ENG[how]++;
					}
				}
			}

			// Only the closest NEAR_FULL bots next to a player count as engaged.
			double cut = Double.MAX_VALUE;
			if (nearCount > NEAR_FULL) {
				double[] sorted = java.util.Arrays.copyOf(nearDist, nearCount);
				java.util.Arrays.sort(sorted);
				// cut is the 48th smallest squared distance; bots tied at cut all pass, so
				// slightly more than 48 may be engaged.
				cut = sorted[NEAR_FULL - 1];
			}
			for (int i = 0; i < nearCount; i++) {
				if (nearDist[i] > cut) {
					continue;
				}
				BOTS.computeIfAbsent(nearBots[i], k -> new BotState()).engagedUntil = sticky;
				if (DEBUG) {
					ENG[0]++;
				}
			}
			// Drops references so the scratch array does not hold bots after this player.
			java.util.Arrays.fill(nearBots, 0, nearCount, null);
		}

		// Visibility checks are spread over ticks by entity id, unless a full scan was requested.
		int slice = (int) Math.floorMod(now, VIEW_TICKS / 2);
		boolean all = fullViewScan;
		fullViewScan = false;
		for (SwordPvpController ai : bots) {
			ServerPlayer bot = ai.getBot();
			if (!all && Math.floorMod(bot.getId(), VIEW_TICKS / 2) != slice) {
				continue;
			}
			BotState s = BOTS.computeIfAbsent(bot, k -> new BotState());
			if (s.engagedUntil >= now) {
				continue;
			}
			if (seenByAnyone(bot)) {
				s.inViewUntil = now + VIEW_TICKS;
			}
		}
	}

	/**
	 * Counts a bot as seen when any real player in its dimension is within 12 blocks eye to eye,
	 * facing direction and walls ignored. Beyond that, out to 64 blocks, it must be within the
	 * view cone with an unobstructed visual ray; fluids do not block the ray.
	 */
	private static boolean seenByAnyone(ServerPlayer bot) {
		Vec3 botEye = bot.getEyePosition();
		for (ServerPlayer p : REAL) {
			if (p.level() != bot.level()) {
				continue;
			}
			Vec3 eye = p.getEyePosition();
			double vx = botEye.x - eye.x;
			double vy = botEye.y - eye.y;
			double vz = botEye.z - eye.z;
			double distSq = vx * vx + vy * vy + vz * vz;
			if (distSq <= VIEW_ALWAYS_SQ) {
				return true;
			}
			if (distSq > VIEW_RANGE_SQ) {
				continue;
			}
			Vec3 look = p.getLookAngle();
			double dot = (vx * look.x + vy * look.y + vz * look.z) / Math.sqrt(distSq);
			if (dot < VIEW_COS) {
				continue;
			}
			HitResult res = p.level().clip(new ClipContext(eye, botEye,
					ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
			if (res.getType() == HitResult.Type.MISS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A real player hitting a bot engages that bot for STICKY_TICKS; bot-on-bot hits and level 0
	 * do nothing.
	 */
	public static void playerAttacked(ServerPlayer attacker, net.minecraft.world.entity.Entity target) {
		if (level == 0) {
			return;
		}
		if (target instanceof ServerPlayer bot && !BotIdentity.isBot(attacker) && BotIdentity.isBot(bot)) {
			MinecraftServer server = bot.level().getServer();
			if (server == null) {
				return;
			}
			BOTS.computeIfAbsent(bot, k -> new BotState()).engagedUntil = server.getTickCount() + STICKY_TICKS;
		}
	}

	/**
	 * True while gliding, after falling more than 1.5 blocks, or while the launched latch holds
	 * between a strong upward push and landing.
	 */
	private static boolean midAir(ServerPlayer bot, BotState s) {
		if (bot.onGround()) {
			s.launched = false;
			return false;
		}
		if (bot.getDeltaMovement().y > LAUNCH_SPEED) {
			s.launched = true;
		}
		return s.launched || bot.isFallFlying() || bot.fallDistance > 1.5;
	}

	// Returns the reason a slowed bot must think this tick anyway, or -1 if it may skip.
	private static int mustReact(ServerPlayer bot, BotState s, SwordPvpController ai) {
		boolean fire = bot.isOnFire();
		boolean water = bot.isInWater();
		boolean caught = fire && !s.fire;
		boolean entered = water && !s.water;
		s.fire = fire;
		s.water = water;

		boolean air = midAir(bot, s);

		// hurtTime is set on damage and counts down, so this matches only right after being hit.
		if (bot.hurtTime >= 9) {
			return 0;
		}
		if (bot.getHealth() <= 8.0F) {
			return 1;
		}
		if (bot.isFallFlying()) {
			return 2;
		}
		if (bot.fallDistance > 1.5) {
			return 3;
		}
		if (caught) {
			return 4;
		}
		if (entered) {
			return 5;
		}
		if (bot.isInLava()) {
			return 6;
		}
		LivingEntity target = ai.getTarget();
		if (target != null) {
			if (air) {
				return 7;
			}
			if (bot.isUsingItem()) {
				return 8;
			}
			if (!(target instanceof ServerPlayer tp) || BotIdentity.isBot(tp)) {
				if (bot.getAttackStrengthScale(0) < 1.0F) {
					return 9;
				}
				if (bot.distanceToSqr(target) <= FIGHT_SQ) {
					return 10;
				}
			}
		}
		return -1;
	}

	/**
	 * False at level 0, for engaged bots, and on the bot's turn tick. The turn uses the same
	 * staggering as skipThink but without the idle doubling or the in-view period.
	 */
	public static boolean keepsTarget(MinecraftServer server, ServerPlayer bot) {
		if (level == 0) {
			return false;
		}
		long now = server.getTickCount();
		BotState s = BOTS.get(bot);
		if (s != null && s.engagedUntil >= now) {
			return false;
		}
		int period = level < 3 ? PERIOD_ACTIVE : level;
		return Math.floorMod(now + bot.getId(), period) != 0;
	}

	/**
	 * Idle means no target, standing on ground, not using an item, and moving under 0.01 blocks
	 * per tick horizontally.
	 */
	private static boolean isIdle(ServerPlayer bot, SwordPvpController ai) {
		if (ai.getTarget() != null || !bot.onGround() || bot.isUsingItem()) {
			return false;
		}
		Vec3 v = bot.getDeltaMovement();
		return v.x * v.x + v.z * v.z < 1.0E-4;
	}

	private static boolean ranged(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		Item i = stack.getItem();
		return i == Items.BOW || i == Items.CROSSBOW || i == Items.TRIDENT
				|| i == Items.ENDER_PEARL || i == Items.WIND_CHARGE
				|| i == Items.SNOWBALL || i == Items.EGG
				|| i == Items.SPLASH_POTION || i == Items.LINGERING_POTION
				|| i == Items.FISHING_ROD || i == Items.FIREWORK_ROCKET;
	}

	private static double sq(double x, double y, double z) {
		return x * x + y * y + z * z;
	}

	private static void everySecond(MinecraftServer server) {
		long now = server.getTickCount();
		int ticks = secTicks;
		// Budget is in nanoseconds.
		double budget = BUDGET_MS > 0 ? BUDGET_MS * 1_000_000.0 : server.tickRateManager().nanosecondsPerTick();
		// When end-of-tick work is not counted in the server's tick times, the AI average is added
		// so avg covers it.
		double avg = server.getAverageTickTimeNanos()
				+ (Internals.get().endTickCountedInTickTimes() ? 0 : aiNanosPerTick);
		double aiShare = avg > 0 ? Math.min(1.0, aiNanosPerTick / avg) : 0;

		// Estimated time saved per tick: skips per tick times the average cost of one think.
		double savedBackground = (double) secSkipsBackground / ticks * nanosPerThink;
		double savedInView = (double) secSkipsInView / ticks * nanosPerThink;

		shownBots = (secThinks + secSkipsBackground + secSkipsInView) / ticks;
		// Slowed counts background bots, plus in-view bots from level 2 up.
		shownSlowed = level == 0 ? 0 : (secBackground + (level >= 2 ? secInView : 0)) / ticks;
		shownEngaged = secEngaged / ticks;
		shownInView = secInView / ticks;
		shownBackground = secBackground / ticks;
		shownTickMs = avg / 1_000_000.0;
		shownAiShare = aiShare;

		// While the tick rate is frozen, stepping or sprinting, tick times say nothing about lag,
		// so counters reset and the level stays.
		boolean normal = server.tickRateManager().runsNormally()
				&& !server.tickRateManager().isSprinting();

		int was = level;
		if (FORCE > 0) {
			int want = tellarix.BotSettings.lagMinimizer ? Math.min(MAX_LEVEL, FORCE) : 0;
			if (want != level) {
				setLevel(want, now);
			}
		} else if (!normal) {
			notUsSeconds = underSeconds = overSeconds = 0;
		} else if (!tellarix.BotSettings.lagMinimizer) {
			if (level != 0) {
				setLevel(0, now);
			}
			boolean lagging = avg >= ON_AT * budget && aiShare >= MIN_AI_SHARE;
			overSeconds = lagging ? overSeconds + 1 : 0;
			if (overSeconds >= ON_SECONDS && now - lastReminder >= REMIND_TICKS) {
				lastReminder = now;
				LOGGER.warn(
						"[TellaRix] TellaRix has been detected to be lagging the server "
								+ "(ticks {} ms of {} ms, bot AI {}% of it), and the "
								+ "Lag Minimizer is OFF. Turn it on with "
								+ "/tellarix settings lagminimizer on",
						ms(avg), ms(budget), pct(aiShare));
			}
		} else if (level == 0) {
			// Turning on needs three consecutive seconds that are both over budget and caused by
			// AI. Seconds that are over budget but not caused by AI count separately, and after 15
			// they trigger an info log.
			boolean over = avg >= ON_AT * budget;
			boolean ours = aiShare >= MIN_AI_SHARE;
			overSeconds = (over && ours) ? overSeconds + 1 : 0;
			notUsSeconds = (over && !ours) ? notUsSeconds + 1 : 0;
			if (overSeconds >= ON_SECONDS) {
				setLevel(1, now);
				LOGGER.warn(
						"[TellaRix] TellaRix has been detected to be lagging the server "
								+ "(ticks {} ms of {} ms, bot AI {}% of it). Lag Minimizer is ON: "
								+ "bots that no player is fighting or watching now think every 2nd "
								+ "tick (every 4th when idle).",
						ms(avg), ms(budget), pct(aiShare));
			} else if (notUsSeconds >= 15 && now - lastReminder >= REMIND_TICKS) {
				lastReminder = now;
				LOGGER.info(
						"[TellaRix] The server is lagging (ticks {} ms of {} ms), "
								+ "but TellaRix's bot AI is only {}% of it, so the Lag Minimizer has nothing to slow down.",
						ms(avg), ms(budget), pct(aiShare));
			}
		} else {
			// Adding back the skipped cost estimates what tick and AI would cost unthrottled, so
			// throttling's own savings cannot make the lag look gone.
			boolean settled = now - levelSince >= SETTLE_TICKS;

			// Estimated tick and AI cost if no bot had been skipped.
			double fullAi = aiNanosPerTick + savedBackground + savedInView;
			double fullTick = avg + savedBackground + savedInView;
			boolean stillOurs = fullTick > 0 && fullAi / fullTick >= MIN_AI_SHARE / 2;

			// Level 1 goes to 2 only if some bots are in view; otherwise max(3, level + 1) lifts
			// level 1 straight to 3. With no candidate, up equals level and overSeconds never
			// counts.
			int up = level;
			if (level == 1 && shownInView > 0) {
				up = 2;
			} else if (level < MAX_LEVEL && shownBackground > 0) {
				up = Math.max(PERIOD_ACTIVE + 1, level + 1);
			}
			overSeconds = (settled && up != level && avg >= STEP_UP_AT * budget) ? overSeconds + 1 : 0;

			boolean allClear = fullTick <= OFF_AT * budget || !stillOurs;
			if (level == 1) {
				underSeconds = (settled && allClear) ? underSeconds + 1 : 0;
			} else {
				// Estimated time the next step down would add back: all in-view savings at level
				// 2, or a fraction of background savings at 3 and 4.
				double lastStep = level == 2 ? savedInView
						: savedBackground * (level == 3 ? 0.25 : 0.1111111111111111);
				underSeconds = (settled && (allClear || avg + lastStep <= STEP_DOWN_AT * budget
						|| level == 2 && shownInView == 0)) ? underSeconds + 1 : 0;
			}
			if (overSeconds >= ON_SECONDS) {
				setLevel(up, now);
				if (now - lastStepLog >= REMIND_TICKS / 10) {
					if (up == 2) {
						lastStepLog = now;
						LOGGER.warn(
								"[TellaRix] Lag Minimizer stepped up (ticks still {} ms of {} ms): "
										+ "bots a player can see but isn't fighting now take turns too. "
										+ "Bots in a fight with a player are never slowed.",
								ms(avg), ms(budget));
					} else {
						lastStepLog = now;
						LOGGER.warn(
								"[TellaRix] Lag Minimizer stepped up (ticks still {} ms of {} ms): "
										+ "bots no player can see now think every {} tick. "
										+ "Bots in a fight with a player are never slowed.",
								ms(avg), ms(budget), up == 3 ? "3rd" : "4th");
					}
				}
			} else if (underSeconds >= OFF_SECONDS) {
				// Level 1 or all clear turns fully off; otherwise 4 goes to 3, 3 goes to 2 only if
				// bots are in view, else 1, and 2 goes to 1.
				if (level == 1 || allClear) {
					setLevel(0, now);
					if (fullTick <= OFF_AT * budget) {
						LOGGER.info(
								"[TellaRix] The server is keeping up again (ticks {} ms of {} ms). "
										+ "Lag Minimizer is off: every bot thinks every tick.",
								ms(avg), ms(budget));
					} else {
						LOGGER.info(
								"[TellaRix] TellaRix's bots are no longer a real part of the lag "
										+ "(ticks {} ms of {} ms). Lag Minimizer is off: every bot thinks every tick.",
								ms(avg), ms(budget));
					}
				} else {
					int down = level == MAX_LEVEL ? 3 : (level == 3 && shownInView > 0 ? 2 : 1);
					setLevel(down, now);
					boolean say = now - lastStepLog >= REMIND_TICKS / 10;
					if (say) {
						lastStepLog = now;
					}
					if (say) {
						LOGGER.info(down >= 3
								? "[TellaRix] Lag Minimizer stepped down (ticks {} ms of {} ms): "
										+ "bots no player can see think every 3rd tick now."
								: down == 2
										? "[TellaRix] Lag Minimizer stepped down (ticks {} ms of {} ms): "
												+ "bots no player can see think every 2nd tick now."
										: "[TellaRix] Lag Minimizer stepped down (ticks {} ms of {} ms): "
												+ "only bots no player can see take turns now.",
								ms(avg), ms(budget));
					}
				}
			}
		}
		// Dropping to 0 discards all stamps and samples so stale engagement or velocity cannot
		// carry into the next activation.
		if (was != level && level == 0) {
			BOTS.clear();
			PLAYERS.clear();
		}

		if (DEBUG) {
			StringBuilder names = new StringBuilder();
			for (java.util.Map.Entry<ServerPlayer, BotState> e : BOTS.entrySet()) {
				if (e.getValue().engagedUntil >= now) {
					names.append(e.getKey().getScoreboardName()).append(' ');
				}
			}
			LOGGER.info("[LagMin] engaged: {}", names);
		}
		if (DEBUG) {
			LOGGER.info("[LagMin] level={} tick={}ms ai={}% think={}us bots={} engaged={} "
					+ "inView={} background={} skipped/tick: background={} inView={}",
					level, ms(avg), pct(aiShare),
					String.format(java.util.Locale.ROOT, "%.1f", nanosPerThink / 1000.0),
					shownBots, shownEngaged, shownInView, shownBackground,
					String.format(java.util.Locale.ROOT, "%.1f", (double) secSkipsBackground / ticks),
					String.format(java.util.Locale.ROOT, "%.1f", (double) secSkipsInView / ticks));
		}
		if (DEBUG && level > 0) {
			LOGGER.info("[LagMin] thought anyway/tick: hit={} low={} gliding={} falling={} "
							+ "caughtFire={} enteredWater={} lava={} midAir={} usingItem={} justActed={} targetClose={}",
					WHY[0] / ticks, WHY[1] / ticks, WHY[2] / ticks, WHY[3] / ticks,
					WHY[4] / ticks, WHY[5] / ticks, WHY[6] / ticks, WHY[7] / ticks,
					WHY[8] / ticks, WHY[9] / ticks, WHY[10] / ticks);
			LOGGER.info("[LagMin] engaged by/tick: near={} teleport={} huntClose={} huntUsingItem={} "
							+ "huntMidAir={} crosshair={} aim={} flightPath={}",
					ENG[0] / ticks, ENG[1] / ticks, ENG[2] / ticks, ENG[3] / ticks,
					ENG[4] / ticks, ENG[5] / ticks, ENG[6] / ticks, ENG[7] / ticks);
		}
		// Counters reset every second whether or not debug output ran.
		java.util.Arrays.fill(WHY, 0);
		java.util.Arrays.fill(ENG, 0);
		secTicks = secSkipsInView = secSkipsBackground = secThinks = 0;
		secBackground = secInView = secEngaged = 0;
	}

	/**
	 * Resetting all three counters makes every level need fresh consecutive seconds before it
	 * changes again.
	 */
	private static void setLevel(int to, long now) {
		if (level == 0 && to > 0) {
			fullViewScan = true;
		}
		level = to;
		levelSince = now;
		notUsSeconds = underSeconds = overSeconds = 0;
	}

	private static String ms(double nanos) {
		return String.format(java.util.Locale.ROOT, "%.0f", nanos / 1_000_000.0);
	}

	private static String pct(double share) {
		return String.format(java.util.Locale.ROOT, "%.0f", share * 100);
	}

	/**
	 * Reports the last second's snapshot, not live values.
	 */
	public static String status() {
		if (!tellarix.BotSettings.lagMinimizer) {
			return "\u00A76Lag Minimizer\u00A77 is \u00A7cOFF\u00A77 (not recommended).";
		}
		String tick = String.format(java.util.Locale.ROOT, "%.0f", shownTickMs);
		if (level == 0) {
			return "\u00A76Lag Minimizer\u00A77 is \u00A7aON\u00A77 and idle: the server is keeping up (ticks "
					+ tick + " ms).";
		}
		return "\u00A76Lag Minimizer\u00A77 is \u00A7aON\u00A77 and \u00A7eACTIVE\u00A77: ticks " + tick + " ms, slowing "
				+ shownSlowed + " of " + shownBots + " bots (" + shownEngaged + " in a fight with a player, "
				+ shownInView + " in view, " + shownBackground + " in the background).";
	}

	public static final String[] EXPLANATION = {
			"\u00A7fWhat it does: \u00A77when TellaRix is making the server lag, it slows down the bots nobody is fighting, so the bots you are fighting, and your own swings and movement, stay smooth.",
			"\u00A7fWhen it turns on: \u00A77only when server ticks stay long (over 40 ms of the 50 ms a tick has) and TellaRix's bots are a real part of that. The console then says \"TellaRix has been detected to be lagging the server\". It turns itself off when the server keeps up again.",
			"\u00A7fBots in a fight with a player \u00A77(you are fighting it, aiming or flying at it from any distance, it is next to you, or it is closing on you): \u00A7anever slowed\u00A77.",
			"\u00A7fBots you can see but aren't fighting: \u00A77take turns, thinking every 2nd tick, and only if the server is still behind.",
			"\u00A7fBots no player can see: \u00A77think every 2nd tick, and if the server is still behind after that, every 3rd and then every 4th. Standing idle doubles it.",
			"\u00A7fAlways exact: \u00A77Minecraft's own physics runs for every bot every tick, and a bot you turn to, dive at or teleport next to is back to full speed on that same tick. A bot that is hit, low, falling, gliding or catching fire thinks at once, and a bot in a fight (its target within 8 blocks, or in the middle of a move: launched, gliding, swinging or using an item) is never slowed.",
			"\u00A7fWhat you might notice: \u00A77only while it is active, bots with nothing to do or still far from their target react a little slower, and bots no player is fighting switch targets a few ticks later. Fights with a real player are never touched.",
			"\u00A7fAlways on: \u00A77it can't be turned off. While the server keeps up it does nothing at all." };

	/**
	 * Read once from a system property; false unless it is set to true.
	 */
	public static final boolean CAN_TURN_OFF = Boolean.getBoolean("tellarix.lagmin.allowOff");

	public static final String[] ALWAYS_ON = {
			"\u00A76[TellaRix] \u00A77The Lag Minimizer is always on and can't be turned off.",
			"\u00A77It only acts while TellaRix is lagging the server, and it never slows a bot that a player is fighting." };

	public static final String[] OFF_WARNING = {
			"\u00A7c\u00A7l[TellaRix] Turning the Lag Minimizer off is SUPER NOT RECOMMENDED.",
			"\u00A77It only acts when TellaRix is lagging the server, and it never slows a bot that a player is fighting. "
					+ "With it off, a server that falls behind stays behind, and everyone's hits and movement are delayed.",
			"\u00A77Turn it back on with \u00A7e/tellarix settings lagminimizer on" };
}
