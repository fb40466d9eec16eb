package tellarix.util;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.team.TeamManager;
import tellarix.tierlab.TierLab;

/**
 * Decides whether an explosion may destroy blocks. The rule is a per-team knob
 * with a {@link BotSettings global default}. An explosion is attributed to a
 * player through its damage source, through recent strikes for ownerless TNT,
 * or through recent notes for entity-less and end crystal blasts; unattributed
 * explosions always may destroy blocks.
 */
public final class ExplosionRules {

	private static final double NOTE_RADIUS = 12.0;
	private static final int MAX_NOTES = 256;

	private record Note(UUID player, ServerLevel level, Vec3 pos, int tick) {}

	/**
	 * Notes stay in tick order, so pruning only ever inspects the head.
	 */
	private static final ArrayDeque<Note> NOTES = new ArrayDeque<>();

	/**
	 * Records a player's position and the point they are aiming at, so ownerless
	 * TNT exploding near either within {@link #STRIKE_TICKS} can be attributed to
	 * them.
	 */
	public static synchronized void noteStrike(ServerPlayer player) {
		MinecraftServer server = TellaRix.SERVER;
		if (server == null || !(player.level() instanceof ServerLevel level)) return;
		int tick = server.getTickCount();
		// Strikes stay in tick order, so expired ones (older than STRIKE_TICKS) sit only at the
		// head.
		while (!STRIKES.isEmpty() && STRIKES.peekFirst().tick < tick - STRIKE_TICKS) {
			STRIKES.removeFirst();
		}
		// At capacity the oldest strike is dropped to make room.
		if (STRIKES.size() >= MAX_NOTES) STRIKES.removeFirst();
		Vec3 eye = player.getEyePosition();
		// The aim ray runs AIM_RANGE blocks against block outlines and ignores fluids.
		Vec3 end = eye.add(player.getViewVector(1.0f).scale(AIM_RANGE));
		Vec3 target = level.clip(new ClipContext(eye, end,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)).getLocation();
		// Only horizontal coordinates are kept, so strike matching ignores height.
		STRIKES.addLast(new Strike(player.getUUID(), level, player.getX(), player.getZ(),
				target.x, target.z, tick));
	}

	/** Records a position a player acted on, for attributing explosions in the same or next tick. */
	public static synchronized void note(ServerPlayer player, Vec3 pos) {
		MinecraftServer server = TellaRix.SERVER;
		if (server == null || !(player.level() instanceof ServerLevel level)) return;
		int tick = server.getTickCount();
		// Keeps only notes from this tick and the one before.
		while (!NOTES.isEmpty() && NOTES.peekFirst().tick() < tick - 1) {
			NOTES.removeFirst();
		}
		// At capacity the oldest note is dropped to make room.
		if (NOTES.size() >= MAX_NOTES) NOTES.removeFirst();
		NOTES.addLast(new Note(player.getUUID(), level, pos, tick));
	}

	/**
	 * @param direct    the entity that caused the explosion directly
	 * @param indirect  the entity responsible for it
	 * @param source    the damage source, whose causing entity may be a player
	 */
	public static boolean blocksAllowed(ServerLevel level, Vec3 center,
			Entity direct, Entity indirect, DamageSource source) {
		// While TierLab is active, explosions never destroy blocks, whatever the team settings.
		if (TierLab.active(level.getServer())) return false;
		// Fast path: if nothing forbids block damage, attribution is skipped.
		if (allEnabled()) return true;
		ServerPlayer actor = actor(level, center, direct, indirect, source);
		// An explosion with no attributed player always may destroy blocks.
		return actor == null || allowedFor(actor);
	}

	/** Whether explosions attributed to this player may destroy blocks, per their team or the global default. */
	public static boolean allowedFor(ServerPlayer player) {
		TeamManager.BotTeam team = TeamManager.getTeamForMember(player.getScoreboardName());
		// A team's setting overrides the global default in both directions.
		return team != null ? team.doBlockExplosion : BotSettings.doBlockExplosion;
	}

	/** True when the global default and every team allow block damage. */
	private static boolean allEnabled() {
		if (!BotSettings.doBlockExplosion) return false;
		for (TeamManager.BotTeam team : TeamManager.allTeams()) {
			if (!team.doBlockExplosion) return false;
		}
		return true;
	}

	private static ServerPlayer actor(ServerLevel level, Vec3 center, Entity direct,
			Entity indirect, DamageSource source) {
		if (indirect instanceof ServerPlayer player) return player;
		if (source != null && source.getEntity() instanceof ServerPlayer player) {
			return player;
		}
		// Ownerless TNT is attributed to a player who recently stood or aimed
		// near the blast.
		if (direct instanceof PrimedTnt tnt && tnt.getOwner() == null) {
			ServerPlayer striker = striker(level, center, tnt.tickCount);
			if (striker != null) return striker;
		}
		// Other direct entities that no player can be tied to end as unattributed, which lets them
		// destroy blocks.
		if (direct != null && !(direct instanceof EndCrystal)) return null;
		// Entity-less blasts and end crystals fall back to a player noted near
		// the blast within the last tick.
		return noted(level, center);
	}

	// Strikes are kept for STRIKE_TICKS and matched within STRIKE_RADIUS.
	private static final double STRIKE_RADIUS = 96.0;
	private static final int STRIKE_TICKS = 600;

	private static final ArrayDeque<Strike> STRIKES = new ArrayDeque<>();

	private record Strike(UUID player, ServerLevel level,
			double cx, double cz, double hx, double hz, int tick) {}

	private static final double AIM_RANGE = 256.0;

	/**
	 * The player whose strike, recorded around the time the TNT was spawned
	 * ({@code age} ticks ago), lies nearest {@code center} by standing or aim
	 * point, within {@link #STRIKE_RADIUS}.
	 */
	private static synchronized ServerPlayer striker(ServerLevel level, Vec3 center, int age) {
		MinecraftServer server = TellaRix.SERVER;
		if (server == null || STRIKES.isEmpty()) return null;
		// Uses the TNT's age to estimate its spawn tick. Worked example: at tick 1000 with age 80
		// it spawned at 920, and strikes from ticks 320 to 921 are accepted.
		int spawned = server.getTickCount() - age;
		Strike best = null;
		// Starting at the radius squared rejects anything farther than STRIKE_RADIUS.
		double bestD = STRIKE_RADIUS * STRIKE_RADIUS;
		for (Strike strike : STRIKES) {
			if (strike.level() != level) continue;
			if (strike.tick() > spawned + 1 || spawned - strike.tick() > STRIKE_TICKS) continue;
			double dh = sq(center.x - strike.hx()) + sq(center.z - strike.hz());
			double dc = sq(center.x - strike.cx()) + sq(center.z - strike.cz());
			double d = Math.min(dh, dc);
			// With <= and oldest-first iteration, ties go to the most recent strike.
			if (d <= bestD) {
				bestD = d;
				best = strike;
			}
		}
		if (best == null) return null;
		// Returns null if the matched player is no longer online.
		return server.getPlayerList().getPlayer(best.player());
	}

	private static double sq(double v) {
		return v * v;
	}

	/** The player whose note from the last tick lies nearest {@code center}, within {@link #NOTE_RADIUS}. */
	private static synchronized ServerPlayer noted(ServerLevel level, Vec3 center) {
		MinecraftServer server = TellaRix.SERVER;
		if (server == null) return null;
		int tick = server.getTickCount();
		Note best = null;
		double bestD = NOTE_RADIUS * NOTE_RADIUS;
		// Iterates newest first; with <=, ties go to the older note.
		Iterator<Note> it = NOTES.descendingIterator();
		while (it.hasNext()) {
			Note n = it.next();
			// Stale notes are skipped here rather than removed.
			if (n.tick() < tick - 1 || n.level() != level) continue;
			double d = n.pos().distanceToSqr(center);
			if (d <= bestD) { bestD = d; best = n; }
		}
		if (best == null) return null;
		return server.getPlayerList().getPlayer(best.player());
	}
}
