package tellarix.march;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.BotManager;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/**
 * The whole team rings one player at a set radius and stands guard; as soon as a settled member
 * is within {@code engageDist} of the target, or is hit by the target, everyone breaks formation
 * and attacks the target.
 *
 * <p>Slots are evenly spaced around the target, ordered by each member's bearing when the ring was
 * placed, and spread over whichever members are live this tick.
 */
public final class TeamSurround {

    public static final double DEFAULT_RADIUS = 8;
    public static final double MIN_RADIUS = 4;
    public static final double MAX_RADIUS = 32;
    public static final double DEFAULT_ENGAGE = 4;
    private static final double SLOT_ARRIVE = 1.2;   // close enough to the slot to hold it
    private static final int HIT_TICKS = 20;         // "attacked" = hurt by them within a second
    private static final double ARC_STEP = Math.toRadians(40); // largest step around the ring per chase target

    public static final class Surround {
        public final String teamName;
        public final String target;
        public final double radius;
        public final double engageDist;
        /** Member names in ring order, sorted by bearing when placed. */
        final List<String> ring = new ArrayList<>();
        /** Bearing from the target of the first member when the ring was placed. */
        double baseAngle;
        boolean placed;
        /** Members who reached their slot once — only they count as coming too close. */
        final Set<String> settled = new HashSet<>();
        /** The intruder check runs once per server tick, however many members call tick(). */
        int checkedTick = -1;

        Surround(String teamName, String target, double radius, double engageDist) {
            this.teamName = teamName;
            this.target = target;
            this.radius = radius;
            this.engageDist = engageDist;
        }
    }

    /**
     * Keyed by lower-cased team name; start() replaces any surround the team already had.
     */
    private static final Map<String, Surround> BY_TEAM = new ConcurrentHashMap<>();

    private TeamSurround() {
    }

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    public static Surround start(String teamName, String target, double radius, double engageDist) {
        Surround s = new Surround(teamName, target, radius, engageDist);
        BY_TEAM.put(key(teamName), s);
        return s;
    }

    public static Surround stop(String teamName) {
        return BY_TEAM.remove(key(teamName));
    }

    public static Surround get(String teamName) {
        return BY_TEAM.get(key(teamName));
    }

    private static Surround forBot(String botName) {
        if (BY_TEAM.isEmpty()) return null;
        TeamManager.BotTeam t = TeamManager.getTeamForBot(botName);
        return t == null ? null : BY_TEAM.get(key(t.getName()));
    }

    /**
     * Returns true when this bot is doing surround duty this tick.
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        if (BY_TEAM.isEmpty()) return false;            // off-job bots — the common case — pay nothing
        String name = bot.getName().getString();
        Surround s = forBot(name);
        if (s == null) return false;
        ServerPlayer target = server.getPlayerList().getPlayerByName(s.target);
        if (target == null || !target.isAlive() || target.isSpectator()) {
            // A target that is offline, dead or spectating ends the job for the whole team.
            BY_TEAM.remove(key(s.teamName));                        // target gone — guard duty over
            announce(server, "[TellaRix] Team §e" + s.teamName + "§r stopped surrounding §e" + s.target + "§r — they're gone.");
            return false;
        }
        // Target in another dimension: sit this tick out.
        if (target.level() != bot.level()) {
            // The job stays in place, and the bot picks it up again once it shares a level with
            // the target.
            return false;
        }
        // No live members near the target: nothing to do.
        List<ServerPlayer> ring = liveRing(server, s, target);
        if (ring.isEmpty()) return false;

        // Assign slots on the first run, or when this bot isn't in the ring yet.
        if (!s.placed || !s.ring.contains(name)) place(s, ring, target);
        // Once per tick: a settled member too close to the target, or one the target just hit,
        // sends the whole team after the target.
        int liveServer = server.getTickCount();
        // Every member calls tick() each server tick. checkedTick lets only the first of them run
        // the scan.
        if (s.checkedTick != liveServer) {
            s.checkedTick = liveServer;
            for (ServerPlayer m : ring) {
                // Only settled members count as close, so a bot passing the target on its way to a
                // slot doesn't start the attack.
                boolean close = s.settled.contains(m.getName().getString().toLowerCase(Locale.ROOT))
                        && m.distanceTo(target) <= s.engageDist;
                boolean hit = m.getLastHurtByMob() == target
                        && m.tickCount - m.getLastHurtByMobTimestamp() <= HIT_TICKS;
                if (!close && !hit) continue;
                // One member seeing it ends the job for the whole guard — no reason to double-fire.
                engage(server, s, ring, target, close ? "came too close" : "attacked");
                // engage() has already removed the job, so later members this tick find no
                // surround and return false.
                return false;
            }
        }
        // Recently hurt by someone else who is still alive — leave the bot free to fight back
        // rather than return to the slot.
        LivingEntity hurtBy = bot.getLastHurtByMob();
        // Hits from the target itself are handled by the engage check above instead.
        if (hurtBy != null && hurtBy != target && hurtBy.isAlive()
                && bot.tickCount - bot.getLastHurtByMobTimestamp() <= HIT_TICKS) {
            return false;
        }

        // This bot's index among the live members, in ring order.
        int i = 0, n = 0;
        int mine = -1;
        for (String member : s.ring) {
            if (ring.stream().noneMatch(p -> p.getName().getString().equalsIgnoreCase(member))) continue;
            if (member.equalsIgnoreCase(name)) mine = i;
            i++; n++;
        }
        // mine stays -1 when this bot isn't among the live members in the target's level.
        if (mine < 0 || n == 0) return false;
        // With n = 4, the slots sit at baseAngle plus 0, 90, 180 and 270 degrees.
        double angle = s.baseAngle + 2 * Math.PI * mine / n;
        Vec3 spot = onRing(target, angle, s.radius);
        double dx = spot.x - bot.getX(), dz = spot.z - bot.getZ();
        double away = Math.sqrt(dx * dx + dz * dz);
        if (away > SLOT_ARRIVE) {
            // Walk around the ring toward the slot in steps of at most ARC_STEP, rather than
            // cutting straight across past the target.
            double cur = Math.atan2(bot.getZ() - target.getZ(), bot.getX() - target.getX());
            // Wrapped, so a bot just past the seam turns a short sidestep instead of a full lap
            double diff = Math.atan2(Math.sin(angle - cur), Math.cos(angle - cur));
            // More than 40 degrees off: aim at a point 40 degrees further round the ring in the
            // short direction. Otherwise head straight for the slot.
            Vec3 go = Math.abs(diff) > ARC_STEP ? onRing(target, cur + Math.copySign(ARC_STEP, diff), s.radius)
                    : spot;
            // Sprints only while more than 4 blocks from its slot.
            bot.setSprinting(away > 4);
            chase.accept(go);
        } else {
            s.settled.add(name.toLowerCase(Locale.ROOT));
            BotCommands.stopMoving(server, name);   // planted: hold the slot, don't shuffle on the spot
            bot.setSprinting(false);
            face(bot, target);
        }
        return true;
    }

    /** A point on the guard ring at {@code angle} around the target, at the target's height. */
    private static Vec3 onRing(ServerPlayer target, double angle, double radius) {
        // x uses cos and z uses sin, the same frame bearing() uses with atan2(dz, dx).
        return new Vec3(target.getX() + Math.cos(angle) * radius,
                target.getY(),
                target.getZ() + Math.sin(angle) * radius);
    }

    /** Bot members of the team that are alive and standing in the target's dimension this tick. */
    private static List<ServerPlayer> liveRing(MinecraftServer server, Surround s, ServerPlayer target) {
        TeamManager.BotTeam team = TeamManager.get(s.teamName);
        List<ServerPlayer> out = new ArrayList<>();
        if (team == null) return out;
        for (String b : team.getBotNames()) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(b);
            if (p != null && p.isAlive() && p.level() == target.level()) out.add(p);
        }
        return out;
    }

    /**
     * Order the members by their bearing around the target and start the ring at the first one's
     * bearing, so each walks only a short way to its slot.
     */
    private static void place(Surround s, List<ServerPlayer> ring, ServerPlayer target) {
        List<ServerPlayer> sorted = new ArrayList<>(ring);
        // Bearings run from -pi to pi, so the ring starts with the member at the smallest angle.
        sorted.sort(Comparator.comparingDouble(p -> bearing(p, target)));
        s.ring.clear();
        for (ServerPlayer p : sorted) {
            s.ring.add(p.getName().getString());
        }
        // Member 0's slot is its own bearing, so it needs no walk at all.
        s.baseAngle = sorted.isEmpty() ? 0 : bearing(sorted.get(0), target);
        s.placed = true;
    }

    /** Angle from the target to a bot — where it stands on the guard ring. */
    private static double bearing(ServerPlayer p, ServerPlayer target) {
        return Math.atan2(p.getZ() - target.getZ(), p.getX() - target.getX());
    }

    private static void engage(MinecraftServer server, Surround s, List<ServerPlayer> ring,
            ServerPlayer target, String why) {
        // Removed before targets are assigned, so the surround ends for every member at once.
        BY_TEAM.remove(key(s.teamName));
        String t = target.getName().getString();
        for (ServerPlayer m : ring) {
            String b = m.getName().getString();
            // Bots allied with the target don't attack it.
            if (TeamManager.isAlliedWithBot(b, t)) continue;
            BotManager.setAttackTarget(b, t);
        }
        announce(server, "[TellaRix] §e" + t + "§r " + why + " — team §e" + s.teamName + "§r closes in.");
    }

    private static void face(ServerPlayer bot, ServerPlayer target) {
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double dy = target.getEyeY() - bot.getEyeY();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Same yaw and pitch convention as the mining aim: yaw 0 faces +Z.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        bot.setYRot(yaw);
        bot.setXRot(pitch);
        bot.yHeadRot = yaw;
    }

    /** Broadcast to every player on the server. */
    private static void announce(MinecraftServer server, String text) {
        // false sends it as a chat message rather than to the action bar.
        server.getPlayerList().broadcastSystemMessage(VexText.literal(text), false);
    }
}
