package tellarix.nullsys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.march.TeamMine;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Team griefing: each bot of a team is granted TNT (and, optionally, a number of
 * fires to set), lays the TNT in straight lines, lights the first block of each
 * line and retreats. Primed TNT nearby makes a griefer brace behind an off-hand
 * shield. A griefer that takes a fight target stands down and may rejoin later
 * with its leftover TNT. Every job has a time limit; starting a job for a team
 * replaces its running one.
 * <p>
 * Granted TNT and flint and steel are put into hotbar slots; items displaced from
 * those slots are stashed and put back when the griefer is released.
 */
public final class NullGrief {
	private NullGrief() {
	}

	/** Reach from the eye for placing TNT and lighting. */
	private static final double PLACE_REACH = 4.2;
	/** Fire spots are picked within this horizontal radius. */
	private static final int FIRE_SEARCH = 12;
	/** Each griefer's fire count is rolled once in this band, at join. */
	private static final int MIN_FIRES = 5;
	private static final int MAX_FIRES = 10;
	/** The planned line length, clamped to the TNT left. */
	private static final int LINE_MAX = 16;
	private static final int LINE_MIN = 4;
	/** Radius in which primed TNT makes a griefer brace. */
	private static final int SHIELD_RANGE = 10;
	/** At or below this fuse the bot stands still behind its shield instead of walking off. */
	private static final int BRACE_FUSE = 25;
	/** After lighting, how far (horizontal blocks) back it falls before laying again. */
	private static final int RETREAT_MIN = 8;
	/** Limits that break a stall instead of waiting forever in place. */
	private static final int LAY_STALL_TICKS = 40, MAX_LIGHT_TRIES = 5;
	/** A fire spot gets this many ticks to be reached; the fire phase ends after this many abandoned spots. */
	private static final int FIRE_STALL_TICKS = 60, MAX_FIRE_GIVEUPS = 6;

	/**
	 * Faces tried for an open air neighbour when picking a fire spot.
	 */
	private static final Direction[] FIRE_FACES = {Direction.UP, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

	/** Cooldown before a bot that stood down to fight may rejoin. */
	private static final int REJOIN_TICKS = 200;

	private enum Phase { FIRE, PLACE, LIGHT, RETREAT, DONE }

	/** One griefing job per team name (lowercased key); a new job replaces the old. */
	private static final class Job {
		final String team;
		final long endTick;
		final int tnt;
		final boolean setFire;
		/**
		 * Griefers are keyed by lowercased bot name and kept in join order.
		 */
		final Map<String, Griefer> griefers = new LinkedHashMap<>();
		/** Griefers that completed their run and won't rejoin. */
		final Set<String> finished = new HashSet<>();
		/** Release tick of griefers that stood down to fight. */
		final Map<String, Long> released = new HashMap<>();
		/** TNT left when a griefer stood down to fight, by lowercased bot key. */
		final Map<String, Integer> leftover = new HashMap<>();

		Job(String team, long endTick, int tnt, boolean setFire) {
			this.team = team;
			this.endTick = endTick;
			this.tnt = tnt;
			this.setFire = setFire;
		}
	}

	private static final class Griefer {
		final String name;
		/** Hotbar slot selected at join, restored at release. */
		final int previousSlot;
		Phase phase;
		/** TNT not yet granted into a slot. */
		int reserve;
		/** Fires to light, rolled once in {@code [MIN_FIRES, MAX_FIRES]}. */
		final int firesWanted;
		/** Fires set so far this job. */
		int firesLit;
		/** Inventory slot holding the granted TNT, {@code -1} if none. */
		int tntSlot = -1;
		/** Inventory slot holding the granted flint and steel, {@code -1} if none. */
		int fireSlot = -1;
		/** Items displaced by the granted stacks, put back at release. */
		final Map<Integer, ItemStack> stash = new HashMap<>();
		/** The off-hand before the brace shield went over. */
		ItemStack offhandBefore;
		/**
		 * Inventory slot the brace shield came from, or -1 when a new shield was granted.
		 */
		int shieldFrom = -1;
		/** The planned line of TNT spots. */
		List<BlockPos> line;
		/** Index of the next spot to place. */
		int next;
		/**
		 * Light attempts on the current line. At 5 the bot retreats anyway.
		 */
		int lightTries;
		// ---- stall clock for laying, and the fire phase's target with its stall clock ----
		int layTicks;
		BlockPos fireTarget;
		Direction fireFace;
		int fireTicks;
		int fireGiveUps;

		Griefer(String name, ServerPlayer bot, int tnt, boolean setFire) {
			this.name = name;
			this.previousSlot = InventoryUtils.selected(bot.getInventory());
			this.reserve = tnt;
			// nextInt(6) yields 0 to 5, so the fire count falls in 5 to 10 inclusive. With fires
			// off it is 0 and the griefer starts straight at placing TNT.
			this.firesWanted = setFire ? MIN_FIRES + bot.getRandom().nextInt(MAX_FIRES - MIN_FIRES + 1) : 0;
			this.phase = setFire ? Phase.FIRE : Phase.PLACE;
		}

		/** TNT left: the reserve plus the granted stack still in its slot. */
		int tntLeft(ServerPlayer bot) {
			// The granted slot is counted only while it still holds TNT. Once the stack is used up
			// or replaced, only the reserve is left.
			int inHand = tntSlot < 0 ? 0 : bot.getInventory().getItem(tntSlot).is(Items.TNT) ? bot.getInventory().getItem(tntSlot).getCount() : 0;
			return reserve + inHand;
		}
	}

	private static final Map<String, Job> JOBS = new LinkedHashMap<>();

	/**
	 * A null name maps to the empty key.
	 */
	private static String key(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}

	/** Returned by {@link #start} when the team doesn't exist. */
	public static final int NO_SUCH_TEAM = -1;

	/**
	 * Start griefing with {@code teamName} for {@code seconds}, stopping the
	 * team's mining and replacing its running job. Returns the griefer count,
	 * {@link #NO_SUCH_TEAM}, or 0 when nobody is online to grief with.
	 */
	public static int start(MinecraftServer server, String teamName, int seconds, int tnt, boolean setFire) {
		String team = TeamManager.canonicalName(teamName);
		if (team == null || !TeamManager.exists(team)) {
			return NO_SUCH_TEAM;
		}
		TeamMine.stop(team);
		// The old job is stopped before the new one is stored. This releases its griefers first,
		// so the new roster can take them back cleanly.
		stop(server, team);
		// The end tick assumes 20 ticks a second, so 30 seconds ends 600 ticks after the current
		// tick.
		Job job = new Job(team, tick + seconds * 20L, tnt, setFire);
		JOBS.put(key(team), job);
		refreshRoster(server, job);
		int roster = job.griefers.size();
		if (roster == 0) {
			// A job with an empty roster is dropped at once rather than kept until it expires.
			JOBS.remove(key(team));
			TellaRix.LOGGER.info("[TellaRix] [Grief] team '{}' has no bot online to grief with.", team);
			return 0;
		}
		TellaRix.LOGGER.info("[TellaRix] [Grief] team '{}' griefing for {}s with {} TNT each (fires: {}), roster {}.",
				team, seconds, tnt, setFire, roster);
		return roster;
	}

	/**
	 * Stop a team's job and release its griefers. Returns the released count,
	 * 0 if the team had no job.
	 */
	public static int stop(MinecraftServer server, String teamName) {
		// If the team no longer resolves, the raw name is used as the key. A job can still be
		// stopped after its team is gone.
		Job job = JOBS.remove(key(TeamManager.canonicalName(teamName) == null ? teamName : TeamManager.canonicalName(teamName)));
		if (job == null) {
			return 0;
		}
		int n = job.griefers.size();
		// A copy is iterated because release removes each griefer from this map.
		for (Griefer g : new ArrayList<>(job.griefers.values())) {
			release(server, job, g);
		}
		return n;
	}

	public static boolean isGriefing(ServerPlayer bot) {
		if (bot == null || JOBS.isEmpty()) {
			return false;
		}
		String k = key(bot.getGameProfile().name());
		for (Job job : JOBS.values()) {
			if (job.griefers.containsKey(k)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The job clock. It only advances in serverTick, and end ticks and rejoin cooldowns are
	 * measured against it.
	 */
	private static long tick;

	/** Advances the job clock, ends expired jobs, stands down fighters and refreshes rosters once a second. */
	public static void serverTick(MinecraftServer server) {
		tick++;
		if (JOBS.isEmpty()) {
			return;
		}
		// A copy is iterated because stop removes entries from JOBS.
		for (Job job : new ArrayList<>(JOBS.values())) {
			if (tick >= job.endTick) {
				stop(server, job.team);
				continue;
			}
			standDownFighters(server, job);
			if (tick % 20L == 0L) {
				refreshRoster(server, job);
			}
		}
	}

	/**
	 * Adds team bots that are online, not griefing, not finished and past their
	 * rejoin cooldown. A returning fighter keeps its leftover TNT and sets no fires.
	 */
	private static void refreshRoster(MinecraftServer server, Job job) {
		TeamManager.BotTeam team = TeamManager.get(job.team);
		if (team == null) {
			return;
		}
		for (String name : team.getBotNames()) {
			String k = key(name);
			if (job.griefers.containsKey(k) || job.finished.contains(k)) {
				continue;
			}
			Long when = job.released.get(k);
			// The rejoin cooldown is 200 ticks, about ten seconds at 20 ticks a second.
			if (when != null && tick - when < REJOIN_TICKS) {
				continue;
			}
			ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, name);
			if (bot == null) {
				continue;
			}
			// Leftover TNT is consumed on rejoin. A returning fighter gets that amount and no
			// fires. A leftover of 0 makes it finish on its first placing tick.
			Integer left = job.leftover.remove(k);
			Griefer g = new Griefer(name, bot, left != null ? left : job.tnt, left == null && job.setFire);
			// Clearing the release record stops an older cooldown from blocking a later rejoin.
			job.released.remove(k);
			job.griefers.put(k, g);
			BotCommands.stopMoving(server, name);
		}
	}

	/**
	 * Withdraw a griefer from the job: the granted TNT and flint and steel are
	 * removed, stashed items and the off-hand are put back, and the selected
	 * slot from join is restored.
	 */
	private static void release(MinecraftServer server, Job job, Griefer g) {
		job.griefers.remove(key(g.name));
		ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, g.name);
		if (bot == null) {
			return;
		}
		BotCommands.stopMoving(server, g.name);
		if (bot.isUsingItem()) {
			bot.stopUsingItem();
		}
		Inventory inv = bot.getInventory();
		for (int slot : new int[] {g.tntSlot, g.fireSlot}) {
			if (slot < 0) {
				continue;
			}
			ItemStack in = inv.getItem(slot);
			// The slot is cleared only if it still holds a granted item.
			if (in.is(Items.TNT) || in.is(Items.FLINT_AND_STEEL)) {
				inv.setItem(slot, ItemStack.EMPTY);
			}
			ItemStack back = g.stash.get(slot);
			if (back != null && !back.isEmpty()) {
				inv.setItem(slot, back);
			}
		}
		if (g.offhandBefore != null) {
			ItemStack held = bot.getOffhandItem();
			bot.setItemInHand(InteractionHand.OFF_HAND, g.offhandBefore);
			g.offhandBefore = null;
			// A shield taken from the inventory goes back to its slot. A newly granted one
			// (shieldFrom -1) is simply replaced by the old off-hand.
			if (held.is(Items.SHIELD) && g.shieldFrom >= 0) {
				inv.setItem(g.shieldFrom, held);
			}
			g.shieldFrom = -1;
		}
		// The selected slot is restored only for a living bot.
		if (bot.isAlive()) {
			InventoryUtils.select(inv, g.previousSlot);
		}
	}

	/**
	 * Per-tick griefing for one bot: nearby primed TNT makes it brace first,
	 * otherwise its current phase runs. Returns true when the tick was taken.
	 */
	public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
		if (JOBS.isEmpty() || bot == null) {
			return false;
		}
		String k = key(bot.getGameProfile().name());
		Job job = null;
		Griefer g = null;
		// The first job holding this bot key drives it.
		for (Job j : JOBS.values()) {
			Griefer cand = j.griefers.get(k);
			if (cand != null) {
				job = j;
				g = cand;
				break;
			}
		}
		if (job == null) {
			return false;
		}
		if (DEBUG && tick % 10L == 0L) {
			TellaRix.LOGGER.info("[TellaRix] [GriefDBG] {} phase={} reserve={} primed={} off={}",
					bot.getGameProfile().name(), g.phase, g.reserve,
					nearestPrimed(bot) == null ? "-" : String.valueOf((int) nearestPrimed(bot).distanceTo(bot)),
					bot.getOffhandItem().isEmpty() ? "-" : bot.getOffhandItem().getItem());
		}
		// Returning false hands the tick back to the caller once the griefer is released.
		if (g.phase == Phase.DONE) {
			finish(server, job, g);
			return false;
		}
		ServerLevel level = bot.level() instanceof ServerLevel sl ? sl : null;
		if (level == null) {
			return false;
		}
		/* Primed TNT within shield range overrides the phase: brace until it's gone. */
		PrimedTnt live = nearestPrimed(bot);
		if (live != null && live.distanceTo(bot) <= SHIELD_RANGE) {
			brace(server, bot, g, live, chase);
			return true;
		}
		// Once no primed TNT is close, the raised shield is lowered. Only off-hand use is stopped,
		// so other item use is left alone.
		if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND) {
			bot.stopUsingItem();
		}
		return switch (g.phase) {
			case FIRE -> doFire(server, level, bot, g, chase);
			case PLACE -> doPlace(server, level, bot, job, g, chase);
			case LIGHT -> doLight(server, level, bot, g, chase);
			case RETREAT -> doRetreat(server, bot, g, chase);
			case DONE -> {
				finish(server, job, g);
				yield false;
			}
		};
	}

	/** The griefer is done: mark it finished and release it. */
	private static void finish(MinecraftServer server, Job job, Griefer g) {
		job.finished.add(key(g.name));
		release(server, job, g);
	}

	/**
	 * Set fires: pick a flammable spot nearby, walk into reach, switch to the
	 * flint and steel and light the open face. Once all fires are lit, no spot
	 * is found, too many spots are abandoned or no slot is free, the bot moves
	 * on to placing TNT.
	 */
	private static boolean doFire(MinecraftServer server, ServerLevel level, ServerPlayer bot, Griefer g, Consumer<Vec3> chase) {
		if (g.firesLit >= g.firesWanted) {
			g.phase = Phase.PLACE;
			return true;
		}
		if (g.fireTarget == null && !pickFireTarget(level, bot, g)) {
			g.phase = Phase.PLACE;
			return true;
		}
		// The aim point is the centre of the chosen face: block centre plus half a block toward
		// that face.
		Vec3 aim = Vec3.atCenterOf(g.fireTarget).relative(g.fireFace, 0.5);
		if (bot.getEyePosition().distanceTo(aim) > PLACE_REACH) {
			// Only ticks spent out of reach count toward the stall. After 60 of them the spot is
			// dropped and another is picked.
			if (++g.fireTicks > FIRE_STALL_TICKS) {
				g.fireTarget = null;
				g.fireTicks = 0;
				if (++g.fireGiveUps >= MAX_FIRE_GIVEUPS) {
					g.phase = Phase.PLACE;
				}
				return true;
			}
			chase.accept(aim);
			return true;
		}
		g.fireTicks = 0;
		if (!holdFlint(bot, g)) {
			g.phase = Phase.PLACE;
			return true;
		}
		BotCommands.stopMoving(server, g.name);
		lookAt(bot, aim);
		BlockHitResult hit = new BlockHitResult(aim, g.fireFace, g.fireTarget, false);
		bot.gameMode.useItemOn(bot, level, bot.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
		// Each use counts as a fire, whether or not fire actually appeared.
		g.firesLit++;
		g.fireTarget = null;
		return true;
	}

	/** Random spots nearby: a flammable block with air on its top or a side face. */
	private static boolean pickFireTarget(ServerLevel level, ServerPlayer bot, Griefer g) {
		BlockPos at = bot.blockPosition();
		for (int tries = 0; tries < 160; tries++) {
			// X and Z offsets fall in [-12, 12] and Y in [-3, 3], over at most 160 random tries.
			BlockPos p = at.offset(bot.getRandom().nextInt(FIRE_SEARCH * 2 + 1) - FIRE_SEARCH, bot.getRandom().nextInt(7) - 3, bot.getRandom().nextInt(FIRE_SEARCH * 2 + 1) - FIRE_SEARCH);
			// ignitedByLava serves as the test for a flammable block.
			if (!level.getBlockState(p).ignitedByLava()) {
				continue;
			}
			// DOWN is not among the faces, so fire is only set on top of a block or on its side.
			for (Direction d : FIRE_FACES) {
				if (level.getBlockState(p.relative(d)).isAir()) {
					g.fireTarget = p;
					g.fireFace = d;
					g.fireTicks = 0;
					return true;
				}
			}
		}
		return false;
	}

	/** Lay the planned line one TNT at a time, then move on to lighting. */
	private static boolean doPlace(MinecraftServer server, ServerLevel level, ServerPlayer bot, Job job, Griefer g, Consumer<Vec3> chase) {
		if (g.tntLeft(bot) <= 0) {
			// Out of TNT: what is laid of the line is still lit.
			g.phase = g.line != null && g.next > 0 ? Phase.LIGHT : Phase.DONE;
			g.lightTries = 0;
			return true;
		}
		// The plan is one straight ground line ahead, planned once (retried after a stall).
		if (g.line == null && !planLine(level, bot, g)) {
			wander(server, bot, g, chase);
			return true;
		}
		if (g.next >= g.line.size()) {
			g.phase = Phase.LIGHT;
			g.lightTries = 0;
			return true;
		}
		// Every tick spent on the current spot counts, walking included. Placing a spot resets the
		// count. After 40 ticks the line is dropped and replanned from where the bot stands.
		if (++g.layTicks > LAY_STALL_TICKS) {
			g.line = null;
			g.next = 0;
			g.layTicks = 0;
			return true;
		}
		BlockPos spot = g.line.get(g.next);
		// This aims at the centre of the ground block's top face, half a block above its centre.
		Vec3 aim = Vec3.atCenterOf(spot.below()).add(0, 0.5, 0);
		if (bot.getEyePosition().distanceTo(aim) > PLACE_REACH) {
			chase.accept(aim);
			return true;
		}
		if (!holdTnt(bot, g)) {
			g.phase = Phase.DONE;
			return true;
		}
		// Place the TNT on top of the ground block below the spot.
		BotCommands.stopMoving(server, g.name);
		lookAt(bot, aim);
		BlockHitResult hit = new BlockHitResult(aim, Direction.UP, spot.below(), false);
		bot.gameMode.useItemOn(bot, level, bot.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
		// Success is judged by the spot no longer being air, not by what useItemOn returns.
		if (!level.getBlockState(spot).isAir()) {
			g.next++;
			g.layTicks = 0;
		}
		return true;
	}

	/** A straight line in the facing direction, starting two blocks ahead, cut off where the ground ends. */
	private static boolean planLine(ServerLevel level, ServerPlayer bot, Griefer g) {
		// The line length is the TNT left clamped to [4, 16]. For example, 3 TNT plans 4 spots, 10
		// plans 10, and 40 plans 16.
		int want = Math.min(LINE_MAX, Math.max(LINE_MIN, g.tntLeft(bot)));
		Direction dir = Direction.fromYRot(bot.getYRot());
		// The line starts two blocks ahead of the bot rather than at its own block.
		BlockPos start = bot.blockPosition().relative(dir, 2);
		List<BlockPos> line = new ArrayList<>();
		for (int i = 0; i < want; i++) {
			BlockPos p = start.relative(dir, i);
			BlockPos ground = standOn(level, p);
			if (ground == null) {
				// The line stops at the first column without ground, so its spots stay contiguous.
				// Fewer than 4 spots fails the plan and the bot wanders.
				break;
			}
			line.add(ground);
		}
		if (line.size() < LINE_MIN) {
			return false;
		}
		g.line = line;
		g.next = 0;
		g.layTicks = 0;
		return true;
	}

	/** The highest air block in this column with solid ground below, from two above to three below. */
	private static BlockPos standOn(ServerLevel level, BlockPos p) {
		// The column is scanned top down, so the highest standing spot from 2 above to 3 below
		// wins.
		for (int dy = 2; dy >= -3; dy--) {
			BlockPos at = p.offset(0, dy, 0);
			if (level.getBlockState(at).isAir() && !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty()) {
				return at;
			}
		}
		return null;
	}

	/**
	 * Light the first TNT of the line, then retreat. If it is gone, a new line
	 * is planned; after a few failed tries the bot retreats anyway.
	 */
	private static boolean doLight(MinecraftServer server, ServerLevel level, ServerPlayer bot, Griefer g, Consumer<Vec3> chase) {
		if (g.line == null || g.line.isEmpty()) {
			g.phase = Phase.PLACE;
			return true;
		}
		BlockPos first = g.line.get(0);
		// Only the first spot of the line is lit.
		if (!level.getBlockState(first).is(Blocks.TNT)) {
			// The first TNT is gone: plan a new line.
			g.line = null;
			g.next = 0;
			g.phase = Phase.PLACE;
			return true;
		}
		Vec3 aim = Vec3.atCenterOf(first);
		if (bot.getEyePosition().distanceTo(aim) > PLACE_REACH) {
			chase.accept(aim);
			return true;
		}
		if (!holdFlint(bot, g)) {
			g.phase = Phase.DONE;
			return true;
		}
		BotCommands.stopMoving(server, g.name);
		lookAt(bot, aim);
		BlockHitResult hit = new BlockHitResult(aim, Direction.UP, first, false);
		bot.gameMode.useItemOn(bot, level, bot.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
		// The bot retreats after 5 uses, or as soon as the first block stops being TNT.
		if (++g.lightTries >= MAX_LIGHT_TRIES || !level.getBlockState(first).is(Blocks.TNT)) {
			g.phase = Phase.RETREAT;
		}
		return true;
	}

	/** Move away from the line until no primed TNT is near and the bot is far enough, then lay again or finish. */
	private static boolean doRetreat(MinecraftServer server, ServerPlayer bot, Griefer g, Consumer<Vec3> chase) {
		PrimedTnt live = nearestPrimed(bot);
		// Distance is measured horizontally from the first spot, or from the bot itself when there
		// is no line.
		BlockPos from = g.line != null && !g.line.isEmpty() ? g.line.get(0) : bot.blockPosition();
		double away = Math.sqrt(bot.distanceToSqr(from.getX() + 0.5, bot.getY(), from.getZ() + 0.5));
		if (live == null && away >= RETREAT_MIN) {
			g.line = null;
			g.next = 0;
			g.lightTries = 0;
			g.phase = g.tntLeft(bot) > 0 ? Phase.PLACE : Phase.DONE;
			return true;
		}
		Vec3 here = bot.position();
		Vec3 dir = here.subtract(Vec3.atCenterOf(from)).normalize();
		// When the bot stands on the reference point, normalize gives a zero vector. A fixed east
		// heading is used instead.
		if (dir.lengthSqr() < 1.0E-6) {
			dir = new Vec3(1, 0, 0);
		}
		// Each tick the target is set 12 blocks farther along the away direction.
		chase.accept(here.add(dir.scale(FIRE_SEARCH)));
		return true;
	}

	/**
	 * Brace behind the off-hand shield: with a short fuse the bot stands still
	 * and faces the TNT, otherwise it walks away from it.
	 */
	private static void brace(MinecraftServer server, ServerPlayer bot, Griefer g, PrimedTnt live, Consumer<Vec3> chase) {
		holdShield(bot, g);
		if (!bot.isUsingItem()) {
			bot.startUsingItem(InteractionHand.OFF_HAND);
		}
		// With 25 fuse ticks or fewer left, the bot stops and faces the TNT so the shield blocks
		// it. Otherwise it walks away.
		if (live.getFuse() <= BRACE_FUSE) {
			BotCommands.stopMoving(server, g.name);
			lookAt(bot, live.position());
			return;
		}
		Vec3 here = bot.position();
		Vec3 dir = here.subtract(live.position()).normalize();
		if (dir.lengthSqr() < 1.0E-6) {
			dir = new Vec3(1, 0, 0);
		}
		chase.accept(here.add(dir.scale(SHIELD_RANGE)));
	}

	/**
	 * Griefers that took a fight target are released, keeping their leftover
	 * TNT for a rejoin after the cooldown.
	 */
	private static void standDownFighters(MinecraftServer server, Job job) {
		for (Griefer g : new ArrayList<>(job.griefers.values())) {
			ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, g.name);
			if (bot == null || !fighting(bot)) {
				continue;
			}
			if (DEBUG) {
				TellaRix.LOGGER.info("[TellaRix] [GriefDBG] {} stands down to fight {}", g.name, BotManager.currentTargetName(g.name));
			}
			String k = key(g.name);
			// Leftover TNT must be read before release, because release clears the granted stack
			// and tntLeft would then count only the reserve.
			job.released.put(k, tick);
			job.leftover.put(k, g.tntLeft(bot));
			release(server, job, g);
		}
	}

	/** The bot has a current fight target. */
	private static boolean fighting(ServerPlayer bot) {
		return BotManager.currentTargetName(bot.getGameProfile().name()) != null;
	}

	private static PrimedTnt nearestPrimed(ServerPlayer bot) {
		// The box grows by 10 on every axis, so corner hits can be farther than 10. The caller
		// rechecks the distance.
		java.util.List<PrimedTnt> near = bot.level().getEntitiesOfClass(PrimedTnt.class, bot.getBoundingBox().inflate(SHIELD_RANGE));
		PrimedTnt best = null;
		double bestD = Double.MAX_VALUE;
		for (PrimedTnt t : near) {
			double d = t.distanceToSqr(bot);
			if (d < bestD) {
				bestD = d;
				best = t;
			}
		}
		return best;
	}

	/** Select the granted TNT stack, or grant a new one from the reserve. */
	private static boolean holdTnt(ServerPlayer bot, Griefer g) {
		Inventory inv = bot.getInventory();
		if (g.tntSlot >= 0 && inv.getItem(g.tntSlot).is(Items.TNT)) {
			InventoryUtils.select(inv, g.tntSlot);
			return true;
		}
		if (g.reserve <= 0) {
			return false;
		}
		int slot = claimSlot(bot, g);
		if (slot < 0) {
			return false;
		}
		// At most one full stack is granted into a slot. The rest stays in the reserve for later
		// grants.
		int give = Math.min(g.reserve, Items.TNT.getDefaultMaxStackSize());
		inv.setItem(slot, new ItemStack(Items.TNT, give));
		g.reserve -= give;
		g.tntSlot = slot;
		InventoryUtils.select(inv, slot);
		return true;
	}

	/** Select the granted flint and steel, granting a new one if it is gone. */
	private static boolean holdFlint(ServerPlayer bot, Griefer g) {
		Inventory inv = bot.getInventory();
		// A new flint and steel is granted whenever the old one is gone, with no limit on how
		// many.
		if (g.fireSlot >= 0 && inv.getItem(g.fireSlot).is(Items.FLINT_AND_STEEL)) {
			InventoryUtils.select(inv, g.fireSlot);
			return true;
		}
		int slot = claimSlot(bot, g);
		if (slot < 0) {
			return false;
		}
		inv.setItem(slot, new ItemStack(Items.FLINT_AND_STEEL));
		g.fireSlot = slot;
		InventoryUtils.select(inv, slot);
		return true;
	}

	/**
	 * Put a shield in the off-hand: one from the inventory if there is one
	 * (its slot is remembered), else a new one. The old off-hand item is kept
	 * and put back by {@link #release}.
	 */
	private static void holdShield(ServerPlayer bot, Griefer g) {
		if (bot.getOffhandItem().is(Items.SHIELD)) {
			return;
		}
		if (g.offhandBefore == null) {
			// The off-hand is saved only the first time, so repeated braces keep the original item
			// for release.
			g.offhandBefore = bot.getOffhandItem().copy();
		}
		Inventory inv = bot.getInventory();
		// Slots 0 to 35 are the main inventory, hotbar included.
		for (int i = 0; i < 36; i++) {
			if (inv.getItem(i).is(Items.SHIELD)) {
				bot.setItemInHand(InteractionHand.OFF_HAND, inv.getItem(i).copy());
				inv.setItem(i, ItemStack.EMPTY);
				g.shieldFrom = i;
				return;
			}
		}
		bot.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
		g.shieldFrom = -1;
	}

	/**
	 * A hotbar slot for a granted item: an empty one first, else the last
	 * unprotected one not already granted, whose item is stashed for release.
	 */
	private static int claimSlot(ServerPlayer bot, Griefer g) {
		Inventory inv = bot.getInventory();
		for (int i = 0; i < 9; i++) {
			// Slots already granted are skipped even when empty.
			if (inv.getItem(i).isEmpty() && i != g.tntSlot && i != g.fireSlot) {
				return i;
			}
		}
		// Occupied slots are taken from the right end of the hotbar. Protected items are never
		// displaced.
		for (int i = 8; i >= 0; i--) {
			if (i == g.tntSlot || i == g.fireSlot || InventoryUtils.isProtected(inv.getItem(i))) {
				continue;
			}
			g.stash.put(i, inv.getItem(i).copy());
			inv.setItem(i, ItemStack.EMPTY);
			return i;
		}
		return -1;
	}

	/** Walk 8 to 15 blocks in a random direction. */
	private static void wander(MinecraftServer server, ServerPlayer bot, Griefer g, Consumer<Vec3> chase) {
		Direction d = Direction.from2DDataValue(bot.getRandom().nextInt(4));
		// The walk length is 8 plus 0 to 7, so 8 to 15 blocks, along one of the four horizontal
		// directions.
		chase.accept(bot.position().relative(d, 8 + bot.getRandom().nextInt(8)));
	}

	/** Turn the bot's view from its eye toward a point. */
	private static void lookAt(ServerPlayer bot, Vec3 at) {
		Vec3 eye = bot.getEyePosition();
		double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
		double flat = Math.sqrt(dx * dx + dz * dz);
		// Yaw follows atan2(-dx, dz), so facing +Z gives 0 degrees. Pitch is negated, so a point
		// above the eye gives a negative pitch.
		bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
		bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, flat)));
		// The head turn is matched to the body yaw.
		bot.yHeadRot = bot.getYRot();
	}

	/**
	 * Set on demand: {@code -Dvexbot.nulldebug=true} logs each griefer's phase,
	 * reserve and brace state every ten ticks, and each stand-down.
	 */
	static final boolean DEBUG = Boolean.getBoolean("tellarix.nulldebug");
}
