package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.i18n.VexText;
import tellarix.nav.VexNav;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/**
 * A "march": a team (or a single bot) walks to one destination together, then (depending on {@link Arrival}) holds or
 * launches an attack.
 *
 * <p>The bot's tick hands control here every frame while it has an active march. Slots are anchored to the centroid of
 * the marcher pack ({@link #packCentre}), and a bot that is off its route may tunnel toward the destination through a
 * {@link MarchTunneler} when mining is enabled.</p>
 */
public final class TeamMarch {
    /** How far ahead of the rearmost slot the formation anchor is pulled toward the destination. */
    private static final double FORWARD_PULL = 6.0;
    /** Below this team-to-destination distance, the formation contracts onto the destination. */
    private static final double FORM_COLLAPSE_DIST = 10.0;
    /** Maximum height difference between a bot and the destination for the bot to hold its slot. */
    private static final double VERTICAL_ARRIVE = 2.0;
    /** Maximum height difference between the pack centre and a fixed destination to count as arrived. */
    private static final double SPOT_VERTICAL_ARRIVE = 1.2;
    /** Distance to the slot at which a walking bot stops. */
    private static final double SLOT_ENTER = 0.45;
    /** Distance to the slot at which a holding bot starts walking again. */
    private static final double SLOT_LEAVE = 0.9;
    /** Bots sprint while the team is farther than this from the destination. */
    private static final double WALK_IN_DIST = 6.0;
    /** Marchers farther than this from the lead are left out of the pack centre. */
    private static final double PACK_SPREAD = 32.0;

    /** Where a march ends. Exactly one of {@link #pos} / {@link #playerName} is set. */
    public record Destination(Vec3 pos, String playerName) {
        public static Destination at(final Vec3 pos) { return new Destination(pos, null); }
        public static Destination following(final String playerName) { return new Destination(null, playerName); }
        public boolean isPlayer() { return playerName != null; }
    }

    /** What the team does once it arrives. */
    public record Arrival(Arrival.Kind kind, String target) {
        public enum Kind { HOLD, ATTACK }
        public static Arrival hold() { return new Arrival(Kind.HOLD, null); }
        public static Arrival attack(final String target) { return new Arrival(Kind.ATTACK, target); }
    }

    /** One active march. {@link #order} is built once at start. */
    public static final class March {
        public final String teamName;
        public final Destination destination;
        public final String dimension;
        public final FollowFormation.Type formation;
        public final int rowWidth;
        public final List<String> order;
        public final Arrival arrival;
        public boolean arrived = false;
        private final Set<String> settled = new HashSet<>(); // slot-held hysteresis, see tick()
        private double deepest = Double.NaN;            // how far back the rearmost slot sits — cached, the shape is static
        private Map<String, Integer> slotIndex;
        private boolean slotIndexAscii;                 // every roster name is ASCII, so the lower-cased map key is exact
        /**
         * MIN_VALUE ensures the first call never matches a real tick count.
         */
        private int viewTick = Integer.MIN_VALUE;       // the tick the per-team snapshot was last built on
        private TeamView view;
        March(final String teamName, final Destination destination, final String dimension,
            final FollowFormation.Type formation, final int rowWidth, final List<String> order, final Arrival arrival) {
            this.teamName = teamName; this.destination = destination; this.dimension = dimension;
            this.formation = formation; this.rowWidth = rowWidth; this.order = order;
            this.arrival = arrival;
        }
    }

    /** Active marches keyed by lower-case team name. */
    private static final Map<String, March> MARCHES = new HashMap<>();

    /** Solo marches keyed by lower-case bot name — a single bot ordered to a destination with no team involved. */
    private static final Map<String, March> SOLO = new HashMap<>();

    /** Per-bot tunnelers keyed by lower-case bot name. */
    private static final Map<String, MarchTunneler> DIGGERS = new HashMap<>();

    /** Close enough to the slot to call it held (blocks). */
    private static final double SLOT_TOLERANCE = 1.6;

    /** Share of marchers that must be within SLOT_TOLERANCE before a formation counts as formed up. */
    private static final double FORMED_FRACTION = 0.8;

    private TeamMarch() {}

    private static String key(final String s) { return s.toLowerCase(Locale.ROOT); }

    // ---- lifecycle ----

    /** Start a march for a team. Snapshots the roster in a stable order. */
    public static March start(final TeamManager.BotTeam team, final Destination dest, final String dimension,
        final FollowFormation.Type formation, final int rowWidth, final Arrival arrival) {
        // Sorting makes slot assignment independent of the team's own iteration order and of name
        // case.
        final List<String> order = new ArrayList<>(team.getBotNames());
        order.sort(String.CASE_INSENSITIVE_ORDER);
        final March m = new March(team.getName(), dest, dimension, formation, rowWidth, order, arrival == null ? Arrival.hold() : arrival);
        // Starting a march replaces any existing march for the same team.
        MARCHES.put(key(team.getName()), m);
        return m;
    }

    /** Order a single bot to walk to {@code dest} — no team involved. */
    public static March startSolo(final String botName, final Destination dest, final String dimension, final Arrival arrival) {
        // A solo march uses the bot's name as its team name, has no shape and a one-name roster.
        final March m = new March(botName, dest, dimension, FollowFormation.Type.NONE, 0, List.of(botName), arrival == null ? Arrival.hold() : arrival);
        SOLO.put(key(botName), m);
        return m;
    }

    /** Cancel a solo march and let go of its tunneler. */
    public static March stopSolo(final String botName) {
        final March m = SOLO.remove(key(botName));
        final MarchTunneler d = DIGGERS.remove(key(botName));
        if (d != null) d.reset();
        return m;
    }

    public static March getSolo(final String botName) { return SOLO.get(key(botName)); }

    /** Cancel a march and let go of its tunnelers. */
    public static March stop(final String teamName) {
        final March m = MARCHES.remove(key(teamName));
        // Tunnelers are freed for every roster name, including bots that are offline.
        if (m != null) for (final String bot : m.order) {
            final MarchTunneler d = DIGGERS.remove(key(bot));
            if (d != null) d.reset();
        }
        return m;
    }

    public static March get(final String teamName) {
        // Marches of deleted teams are dropped before the lookup, so callers never see them.
        pruneDeadTeams();
        return MARCHES.get(key(teamName));
    }

    /**
     * Solo marches are not counted, and dead teams are not pruned here.
     */
    public static boolean any() { return !MARCHES.isEmpty(); }

    public static List<March> all() {
        pruneDeadTeams();
        return new ArrayList<>(MARCHES.values());
    }

    /**
     * Drive one bot a single step toward its slot. Returns true while the bot is being steered by (or has just
     * completed) a march, false when it belongs to no active, un-arrived march it can follow.
     */
    public static boolean tick(final ServerPlayer bot, final MinecraftServer server, final Consumer<Vec3> chase) {
        // Idle fast path: with no marches at all, only free a tunneler that may be left over from an ended march.
        if (MARCHES.isEmpty() && SOLO.isEmpty()) {
            if (!DIGGERS.isEmpty()) releaseDigger(bot.getName().getString());
            return false;
        }
        final String botName = bot.getName().getString();
        final March m = marchFor(botName);
        // An arrived march no longer steers the bot, so any tunneler it holds is freed.
        if (m == null || m.arrived) { releaseDigger(botName); return false; }
        // A bot in the wrong dimension can't be steered by the march.
        if (!bot.level().dimension().identifier().toString().equals(m.dimension)) { releaseDigger(botName); return false; }

        final TeamView v = teamView(server, m);
        // A null view also means no marcher is alive and present in the march dimension.
        if (v == null) { releaseDigger(botName); return false; }                // the destination is gone or in another dimension
        final Vec3 dest = v.dest();
        final List<ServerPlayer> marchers = v.marchers();
        final Vec3 centre = v.centre();
        final double teamToDest = v.teamToDest();
        final ServerPlayer destPlayer = v.destPlayer();
        // canReach is this bot's own line of sight; arrival uses the team-wide flag instead.
        final boolean canReach = destPlayer == null || bot.hasLineOfSight(destPlayer);
        final boolean teamCanReach = v.teamCanReach();                // ANY marcher sees the destination player
        final Vec3 heading = v.heading();
        final float yaw = v.yaw();
        final boolean centred = v.centred();
        final float shapeYaw = v.shapeYaw();

        // For a player destination, arrival also needs at least one marcher with line of sight to
        // that player.
        if (v.atDest() && teamCanReach) {
            m.arrived = true;
            for (final ServerPlayer p : marchers) {
                final String n = p.getName().getString();
                BotCommands.stopMoving(server, n);
                final MarchTunneler d = DIGGERS.remove(key(n));
                if (d != null) d.reset();
            }
            fireArrival(server, m);
            // A single-bot march is cleared from the solo map once it arrives.
            if (m.order.size() == 1) SOLO.remove(key(m.order.get(0)));
            return true;
        }

        // Anchor the shape ahead of where the team actually is, but never past the destination.
        final double lead = Math.min(deepestSlot(m) + FORWARD_PULL, teamToDest);
        final Vec3 anchor = centre.add(heading.scale(lead));
        final int slot = slotOf(m, botName);
        if (slot < 0) { releaseDigger(botName); return false; }                               // not in the roster
        // Centred shapes sit on the destination; others are laid out at the anchor and contract onto the destination when close.
        Vec3 goal = m.formation == FollowFormation.Type.NONE ? dest
            : FollowFormation.slotWorld(m.formation, slot, m.order.size(), m.rowWidth, centred ? dest : anchor, centred ? shapeYaw : yaw);
        if (!centred && teamToDest < FORM_COLLAPSE_DIST) {
            // Example: at 5 blocks out keep is 0.5, so each slot sits half as far from the
            // destination as laid out; at 0 every slot collapses onto it.
            final double keep = teamToDest / FORM_COLLAPSE_DIST;
            goal = new Vec3(dest.x + (goal.x - dest.x) * keep, goal.y, dest.z + (goal.z - dest.z) * keep);
        }
        goal = new Vec3(goal.x, dest.y, goal.z);   // slots share the destination's height

        // Slot holding uses hysteresis: a walking bot stops within SLOT_ENTER, a holding bot only walks again beyond SLOT_LEAVE.
        final String k = key(botName);
        // The NONE shape never holds a slot; such a bot walks to the destination until the whole
        // march arrives. Between 0.45 and 0.9 blocks the bot keeps whichever state it was already
        // in.
        if (m.formation != FollowFormation.Type.NONE && bot.onGround() && Math.abs(bot.getY() - dest.y) <= VERTICAL_ARRIVE
            && horiz(bot.position(), goal) <= (m.settled.contains(k) ? SLOT_LEAVE : SLOT_ENTER)) {
            m.settled.add(k);
            releaseDigger(botName);
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            final float face = centred ? shapeYaw : yaw;
            bot.setYRot(face); bot.setYHeadRot(face); bot.setYBodyRot(face);
            return true;
        }
        // Leaving the slot clears the held state, so the bot must come back within SLOT_ENTER
        // before it holds again.
        m.settled.remove(k);

        // The tunneling guard uses this bot's own distance to the destination, not the team centroid.
        final double myDist = horiz(bot.position(), dest);
        // Only a fixed destination can leave a bot too high; player destinations never set this.
        final boolean above = !m.destination.isPlayer() && bot.getY() - dest.y > VERTICAL_ARRIVE;

        // Off the route, a bot that is still far, can't see the destination player, or is above a fixed destination may tunnel.
        if (BotSettings.gotoMining && !VexNav.onRoute(bot, dest)) {
            // If the tunneler declines this tick, the bot falls through to walking toward its
            // slot.
            if ((myDist > arriveRadius(m) || !canReach || above) && digger(bot, server).tick(dest, myDist)) return true;
        } else {
            releaseDigger(bot.getScoreboardName());
        }

        chase.accept(goal);
        // Sprinting depends on the team's distance, not the bot's own, so the pack slows down
        // together.
        bot.setSprinting(teamToDest > WALK_IN_DIST);
        return true;
    }

    /**
     * One tick's shared view of a march. It only depends on the march and the world, so it is computed once per server
     * tick and reused by every marcher asking in the same tick.
     */
    private record TeamView(Vec3 dest, List<ServerPlayer> marchers, Vec3 centre, double teamToDest, ServerPlayer destPlayer,
        boolean teamCanReach, Vec3 heading, float yaw, boolean centred, float shapeYaw, boolean atDest) {}

    private static TeamView teamView(final MinecraftServer server, final March m) {
        final int now = server.getTickCount();
        // The snapshot is built by whichever marcher asks first in a server tick; every later
        // marcher that tick gets the same object, including a null.
        if (m.viewTick == now) return m.view;
        m.viewTick = now;
        m.view = null;   // so the null returns below memoise rather than rescan
        final Vec3 dest = destinationPos(server, m);
        if (dest == null) return null;
        final List<ServerPlayer> marchers = liveMarchers(server, m);
        if (marchers.isEmpty()) return null;
        final Vec3 centre = packCentre(marchers, dest);
        // The distance is horizontal; height is checked separately for fixed destinations.
        final double teamToDest = horiz(centre, dest);
        final ServerPlayer destPlayer = m.destination.isPlayer() ? findPlayer(server, m.destination.playerName()) : null;
        boolean teamCanReach = destPlayer == null;
        if (destPlayer != null) for (final ServerPlayer p : marchers) if (p.hasLineOfSight(destPlayer)) { teamCanReach = true; break; }
        final Vec3 toDest = dest.subtract(centre);
        final double flat = Math.sqrt(toDest.x * toDest.x + toDest.z * toDest.z);
        // When the centre is horizontally on the destination, the direction is undefined; falling
        // back to +z avoids dividing by a near-zero length.
        final Vec3 heading = flat < 1.0e-3 ? new Vec3(0, 0, 1) : new Vec3(toDest.x / flat, 0, toDest.z / flat);
        // With this formula a heading of +z gives yaw 0 and a heading of -x gives yaw 90.
        final float yaw = (float) Math.toDegrees(Math.atan2(-heading.x, heading.z));
        final boolean centred = FollowFormation.isCentred(m.formation);
        // World-aligned formations keep a fixed facing instead of turning with the march heading.
        final float shapeYaw = FollowFormation.worldAligned(m.formation) ? 0f : yaw;
        // A centred formation has arrived once it is formed up around the destination; others once the pack is within the arrive radius.
        boolean atDest = centred ? formedUp(marchers, m, dest, shapeYaw) : teamToDest <= arriveRadius(m);
        if (!m.destination.isPlayer()) {
            // A fixed destination also needs the pack at its height...
            if (Math.abs(centre.y - dest.y) > SPOT_VERTICAL_ARRIVE) atDest = false;
            // ...and every marcher on the ground.
            for (final ServerPlayer p : marchers) if (!p.onGround()) { atDest = false; break; }
        }
        m.view = new TeamView(dest, marchers, centre, teamToDest, destPlayer, teamCanReach, heading, yaw, centred, shapeYaw, atDest);
        return m.view;
    }

    /** If a tunneler is held for this bot, cancel and free it. */
    private static void releaseDigger(final String botName) {
        if (DIGGERS.isEmpty()) return;
        final MarchTunneler d = DIGGERS.remove(key(botName));
        if (d != null) d.reset();
    }

    // ---- queries ----

    private static March marchFor(final String botName) {
        // A solo order takes precedence over the bot's team march.
        final March solo = SOLO.get(key(botName));
        if (solo != null) return solo;
        final TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        return team == null ? null : MARCHES.get(key(team.getName()));
    }

    /** True while this bot has an active, un-arrived march order. */
    public static boolean hasOrder(final String botName) {
        if (MARCHES.isEmpty() && SOLO.isEmpty()) return false;
        final March m = marchFor(botName);
        return m != null && !m.arrived;
    }

    /** Where the march is heading right now, or null if its player reference is gone / in another dimension. */
    public static Vec3 destinationPos(final MinecraftServer server, final March m) {
        if (!m.destination.isPlayer()) return m.destination.pos();
        final ServerPlayer p = findPlayer(server, m.destination.playerName());
        if (p == null) return null;
        // A destination player in another dimension stalls the march without cancelling it.
        if (!p.level().dimension().identifier().toString().equals(m.dimension)) return null;
        return p.position();
    }

    /** Live, present bots still holding an order for this march (still on the roster, still in the march dimension). */
    private static List<ServerPlayer> liveMarchers(final MinecraftServer server, final March m) {
        final List<ServerPlayer> out = new ArrayList<>(m.order.size());
        for (final String n : m.order) {
            final ServerPlayer p = findPlayer(server, n);
            if (p == null || !p.isAlive()) continue;
            // The identity check drops bots whose marchFor now resolves elsewhere, for example to
            // a solo order or another team.
            if (marchFor(n) != m) continue;                                   // removed from the team / cancelled
            if (!p.level().dimension().identifier().toString().equals(m.dimension)) continue;
            out.add(p);
        }
        return out;
    }

    /** This bot's slot in {@code m.order}, or -1 if it isn't in the roster. */
    private static int slotOf(final March m, final String botName) {
        // The index is built once, on the first lookup, and never rebuilt, so it relies on order
        // keeping the layout it had at start.
        if (m.slotIndex == null) {
            final Map<String, Integer> idx = new HashMap<>();
            boolean ascii = true;
            for (int i = 0; i < m.order.size(); i++) {
                final String n = m.order.get(i);
                // A single non-ASCII name stops the build. The partial map is never consulted,
                // because the flag is false.
                if (!isAscii(n)) { ascii = false; break; }
                // With case-insensitive duplicates, the first index wins, which matches the
                // fallback scan.
                idx.putIfAbsent(n.toLowerCase(Locale.ROOT), i);  // per-bot tick probes: O(1), not an O(n) scan
            }
            m.slotIndex = idx; m.slotIndexAscii = ascii;
        }
        // Lower-casing only gives an exact case-insensitive match for ASCII names; anything else falls back to a scan.
        if (m.slotIndexAscii && isAscii(botName)) {
            final Integer i = m.slotIndex.get(botName.toLowerCase(Locale.ROOT));
            return i != null ? i : -1;
        }
        for (int i = 0; i < m.order.size(); i++) if (m.order.get(i).equalsIgnoreCase(botName)) return i;
        return -1;
    }

    private static boolean isAscii(final String s) {
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 128) return false;
        return true;
    }

    private static ServerPlayer findPlayer(final MinecraftServer server, final String name) {
        // The exact lookup is tried first; the case-insensitive scan covers names stored with
        // different case.
        final ServerPlayer exact = server.getPlayerList().getPlayerByName(name);
        if (exact != null) return exact;
        for (final ServerPlayer p : server.getPlayerList().getPlayers()) if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    private static void fireArrival(final MinecraftServer server, final March m) {
        // HOLD needs no action, since the bots were already stopped on arrival.
        if (m.arrival == null || m.arrival.kind() == Arrival.Kind.HOLD) return;
        if (m.arrival.kind() == Arrival.Kind.ATTACK) {
            final String target = m.arrival.target();
            for (final String bot : m.order) {
                // Bots that have left this march since it started get no target.
                if (marchFor(bot) != m) continue;
                // Never send a bot against a target it is allied with.
                if (TeamManager.isAlliedWithBot(bot, target)) continue;
                BotManager.setAttackTarget(bot, target);
            }
            // For a solo march, teamName is the bot's name.
            server.getPlayerList().broadcastSystemMessage(
                VexText.literal("[TellaRix] Team \u00a7e" + m.teamName + "\u00a7r arrived \u2014 attacking \u00a7e" + target + "\u00a7r."), false);
        }
    }

    /**
     * True when enough marchers stand within {@link #SLOT_TOLERANCE} of their slot around the destination.
     * {@code yaw} is the facing the slots were laid out at this tick.
     */
    private static boolean formedUp(final List<ServerPlayer> marchers, final March m, final Vec3 dest, final float yaw) {
        if (marchers.isEmpty()) return false;
        int inPlace = 0;
        for (final ServerPlayer p : marchers) {
            final int slot = slotOf(m, p.getName().getString());
            if (slot < 0) continue;
            final Vec3 want = FollowFormation.slotWorld(m.formation, slot, m.order.size(), m.rowWidth, dest, yaw);
            if (horiz(p.position(), want) <= SLOT_TOLERANCE) inPlace++;
        }
        // At least one bot must be in place. Example: 5 marchers need 4 and 2 marchers need 2.
        // Marchers without a slot count toward the total but can never be in place.
        return inPlace >= Math.max(1, (int) Math.ceil(marchers.size() * FORMED_FRACTION));
    }

    /**
     * How far back the formation's rearmost slot sits (largest backward local offset, never below zero). The shape is
     * static, so the result is cached on the {@link March}.
     */
    private static double deepestSlot(final March m) {
        // NaN marks the value as not yet computed; once computed it is at least 0.
        if (!Double.isNaN(m.deepest)) return m.deepest;
        double deepest = 0;
        // An empty roster still measures slot 0, so the result is defined.
        final int n = Math.max(1, m.order.size());
        for (int i = 0; i < n; i++) {
            final double back = FollowFormation.localOffset(m.formation, i, n, m.rowWidth)[0];
            if (back > deepest) deepest = back;
        }
        m.deepest = deepest;
        return deepest;
    }

    private static MarchTunneler digger(final ServerPlayer bot, final MinecraftServer server) {
        final String k = key(bot.getName().getString());
        MarchTunneler d = DIGGERS.get(k);
        // A tunneler bound to a different player entity under the same name is replaced with a
        // fresh one.
        if (d == null || !d.isFor(bot)) { d = new MarchTunneler(bot, server); DIGGERS.put(k, d); }
        return d;
    }

    /** Arrival radius around the destination — grows with team size, between 1.6 and 4 blocks. */
    private static double arriveRadius(final March m) { return Math.max(1.6, Math.min(4.0, 1.0 + 0.6 * m.order.size())); }

    private static double horiz(final Vec3 a, final Vec3 b) { final double dx = a.x - b.x, dz = a.z - b.z; return Math.sqrt(dx * dx + dz * dz); }

    /**
     * Centroid of the bots near the lead. Picks the marcher closest to the destination as the lead, then averages
     * everyone within {@link #PACK_SPREAD} of it, dropping far stragglers. Returns {@code dest} if there are no marchers.
     */
    private static Vec3 packCentre(final List<ServerPlayer> marchers, final Vec3 dest) {
        ServerPlayer front = null;
        double best = Double.POSITIVE_INFINITY;
        for (final ServerPlayer p : marchers) { final double d = horiz(p.position(), dest); if (d < best) { best = d; front = p; } }
        if (front == null) return dest;
        double x = 0, y = 0, z = 0; int n = 0;
        for (final ServerPlayer p : marchers) {
            if (horiz(p.position(), front.position()) > PACK_SPREAD) continue;
            x += p.getX(); y += p.getY(); z += p.getZ(); n++;
        }
        // n is at least 1, because the front marcher is always within PACK_SPREAD of itself.
        return new Vec3(x / n, y / n, z / n);
    }

    /** Drop any march whose team no longer exists so it can't keep driving bots. */
    public static void pruneDeadTeams() {
        // Iterating over a copy is needed because stop removes entries from MARCHES.
        for (final String k : new ArrayList<>(MARCHES.keySet())) if (!teamExists(k)) stop(k);
    }

    private static boolean teamExists(final String name) {
        if (TeamManager.get(name) != null) return true;
        // Keys are lower-cased, so the direct lookup can miss a team whose name has upper-case
        // letters; the scan compares ignoring case.
        for (final String tn : TeamManager.teamNames()) if (tn.equalsIgnoreCase(name)) return true;
        return false;
    }
}
