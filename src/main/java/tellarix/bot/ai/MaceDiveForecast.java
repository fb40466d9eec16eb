package tellarix.bot.ai;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.InventoryWatcher;
import tellarix.team.TeamManager;
import tellarix.util.VexLog;

/**
 * Mace-dive forecast.
 *
 * <p>Tracks airborne players near the bot that carry a mace or a spear, estimates their
 * velocity from tick-to-tick positions and simulates their fall ahead to predict when
 * and how hard they could strike the bot.
 */
public final class MaceDiveForecast {

    private static final double SCAN_RANGE = 48.0;   // only track divers within this distance
    private static final double MIN_HEIGHT = 1.5;    // an enemy this far above us ...
    private static final double MIN_DY = -4.7;       // ... or this far below us while we are airborne
    private static final double NEAR_SQ = 6.0 * 6.0; // close horizontally, even when not above us
    private static final double SPEAR_HEIGHT = 1.5;  // a spear threat needs this much height above us
    private static final double REACH = 3.1;         // strike reach used by the simulation
    private static final double SMASH_FALL = 1.5;    // minimum fall for a mace smash
    private static final int HORIZON = 40;           // ticks we simulate the fall ahead

    /** One threat we are tracking: who it is, when it can reach us, the fall and estimated damage,
     *  whether it carries an axe, and whether it was still rising when seen. */
    record Dive(Player diver, int ticks, double fall, float damage, boolean axe, boolean rising) {}

    /** {@code -Dvexbot.passverify=true}: run the forecast twice (short way and long way) and compare. */
    static final boolean VERIFY = Boolean.getBoolean("tellarix.passverify");
    private static final AtomicLong VERIFY_RUNS = new AtomicLong();
    private static final AtomicLong VERIFY_BAD = new AtomicLong();

    /** Set for the second walk in verify mode: same job, the plain walk. */
    private boolean longWay;

    /** {@code -Dvexbot.divedebug=true}: log one line per bot per tick with the forecast state.
     *  Stable prefix {@code [DiveDbg]}. */
    static final boolean DEBUG = Boolean.getBoolean("tellarix.divedebug");

    /** bot -> its forecast, so {@link #afterTick} can dump it. Weak: a disconnected bot must drop out. */
    private static final Map<ServerPlayer, MaceDiveForecast> DEBUG_OF = new WeakHashMap<>();

    private final ServerPlayer bot;
    private final String botName;

    /** uuid -> last positions, for differencing into velocity. */
    private final Map<UUID, Vec3> lastPos = new HashMap<>();
    private final Map<UUID, Vec3> vel = new HashMap<>();
    /** uuid -> forecast of when that player reaches us, refreshed every walk. */
    private final Map<UUID, Dive> dives = new HashMap<>();

    /** Last game tick walked, so a server lag spike still sees a real delta. */
    private long lastTick = Long.MIN_VALUE;

    private Dive soonest = null;
    /** Lowest relative Y we track, recomputed from the bot's own state by {@link #walk}. */
    private double minDy = MIN_HEIGHT;
    /** The ground under the <i>bot</i>, computed lazily once per walk while the bot is airborne. */
    private double botFloor = Double.NaN;

    /** The diver we last reported, so an unchanged threat is not re-logged every tick. */
    private UUID reported = null;

    MaceDiveForecast(ServerPlayer bot, String botName) {
        this.bot = bot;
        this.botName = botName;
        // Only registered with DEBUG on. Otherwise afterTick finds no entry and logs nothing.
        if (DEBUG) DEBUG_OF.put(bot, this);
    }

    /** One key=value line per tick. Called only from {@link #afterTick} with DEBUG on. */
    private void debugLine() {
        StringBuilder sb = new StringBuilder(256)
                .append("[DiveDbg] ms=").append(System.currentTimeMillis())
                .append(" gt=").append(bot.level().getGameTime())
                .append(" bot=").append(botName);

        Dive d = soonest;
        if (d == null) {
            sb.append(" none");
        } else {
            Player dv = d.diver();
            Vec3 v = vel.getOrDefault(dv.getUUID(), Vec3.ZERO);
            double dx = dv.getX() - bot.getX(), dz = dv.getZ() - bot.getZ();
            sb.append(" diver=").append(dv.getScoreboardName())
              .append(" ticks=").append(d.ticks())
              .append(String.format(Locale.ROOT,
                      " fall=%.2f dmg=%.1f axe=%b dh=%.2f horiz=%.2f dvy=%.3f dfall=%.2f",
                      d.fall(), d.damage(), d.axe(),
                      dv.getY() - bot.getY(), Math.sqrt(dx * dx + dz * dz),
                      v.y, dv.fallDistance));
        }

        ItemStack use = bot.getUseItem();
        sb.append(String.format(Locale.ROOT,
                " | using=%s used=%d blocking=%b main=%s off=%s hp=%.1f ground=%b y=%.2f",
                bot.isUsingItem() ? name(use) : "-",
                bot.isUsingItem() ? bot.getTicksUsingItem() : 0,
                bot.isBlocking(), name(bot.getMainHandItem()), name(bot.getOffhandItem()),
                bot.getHealth() + bot.getAbsorptionAmount(),
                bot.onGround(), bot.getY()));

        TellaRix.LOGGER.info(sb.toString());
    }

    /** {@code -} for empty so every field stays non-empty. */
    private static String name(ItemStack s) {
        return s.isEmpty() ? "-"
                : BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
    }

    /** Soonest threat of the last walk, or {@code null}. */
    Dive soonest() { return soonest; }

    /** The forecast for one player from the last walk, or {@code null}. */
    Dive of(Entity diver) {
        return diver == null ? null : dives.get(diver.getUUID());
    }

    /** Re-walk for this game tick. Repeated calls within the same tick do nothing. */
    void update() {
        long now = bot.level().getGameTime();
        // Repeated calls within the same game tick keep the previous forecast.
        if (now == lastTick) return;
        // Short way: nobody in this level carries a mace or spear, so nothing to track.
        if (!Carriers.any(bot.level(), now)) {
            lastTick = now;
            dives.clear();
            soonest = null;
            reported = null;
            // Clearing only when something is tracked skips the work on the common empty path.
            if (!lastPos.isEmpty()) { lastPos.clear(); vel.clear(); }
            return;
        }

        // Ticks actually passed this step, so a server lag spike keeps real velocity.
        long gap = lastTick == Long.MIN_VALUE ? 0 : now - lastTick;
        lastTick = now;

        if (VERIFY) {
            // Walk the short way, rewind the tracking maps, walk the long way and compare.
            Map<UUID, Vec3> pos0 = new HashMap<>(lastPos);
            Map<UUID, Vec3> vel0 = new HashMap<>(vel);

            walk(gap);

            Map<UUID, Vec3> pos1 = new HashMap<>(lastPos);
            Map<UUID, Vec3> vel1 = new HashMap<>(vel);
            Map<UUID, Dive> dives1 = new HashMap<>(dives);
            Dive soonest1 = soonest;

            // Rewind so the long walk starts from the same tracking state. Dives and soonest are
            // reset by walk itself.
            lastPos.clear(); lastPos.putAll(pos0);
            vel.clear();     vel.putAll(vel0);

            longWay = true;
            try {
                walk(gap);
            } finally {
                longWay = false;
            }

            long runs = VERIFY_RUNS.incrementAndGet();
            if ((!pos1.equals(lastPos) || !vel1.equals(vel) || !dives1.equals(dives)
                    || !Objects.equals(soonest1, soonest))
                    && VERIFY_BAD.incrementAndGet() <= 50) {
                TellaRix.LOGGER.warn("[PassVerify] MISMATCH dive forecast of {}: "
                        + "short way {} dives / {} tracked, long way {} / {}",
                        botName, dives1.size(), pos1.size(),
                        dives.size(), lastPos.size());
            }
            // A summary line is logged every 2^20 runs.
            if ((runs & 0xFFFFFL) == 0) TellaRix.LOGGER.info(verifyLine());
        } else {
            walk(gap);
        }

        // Tell the log when the threat we are defending against changes, not every tick.
        if (soonest != null && !soonest.diver().getUUID().equals(reported)) {
            reported = soonest.diver().getUUID();
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' sees {} diving on it: strike in {} ticks, ~{} damage",
                    botName, soonest.diver().getScoreboardName(), soonest.ticks(),
                    String.format("%.1f", soonest.damage()));
        } else if (soonest == null) {
            // Cleared when no threat remains, so a diver that returns is logged again.
            reported = null;
        }

        // Do not let the map grow without bound on servers full of players.
        if (lastPos.size() > 128) { lastPos.clear(); vel.clear(); }
    }

    /** The summary line for the {@code -Dvexbot.passverify} run. */
    public static String verifyLine() {
        return "[PassVerify] dive forecasts=" + VERIFY_RUNS.get()
                + " mismatches=" + VERIFY_BAD.get()
                + " | target searches=" + SwordPvpController.FFA_VERIFY_RUNS.get()
                + " mismatches=" + SwordPvpController.FFA_VERIFY_BAD.get();
    }

    /** Server is stopping: print the verify summary if verification is on. */
    public static void onServerStopping(MinecraftServer server) {
        if (VERIFY) TellaRix.LOGGER.info(verifyLine());
    }

    private void walk(long gap) {
        dives.clear();
        soonest = null;
        Vec3 me = bot.position();
        double r2 = SCAN_RANGE * SCAN_RANGE;

        // While the bot is itself airborne (falling or jumping), divers below it matter too.
        minDy = (bot.onGround() || bot.isFallFlying()
                || (bot.fallDistance <= 1.0 && bot.getDeltaMovement().y <= 0.45))
                ? MIN_HEIGHT : MIN_DY;
        botFloor = Double.NaN;

        boolean tracking = !lastPos.isEmpty();

        List<? extends Player> players = bot.level().players();

        // null = no pass snapshot available (or the long way): walk the raw list.
        OffGround air = longWay ? null : OffGround.of(players);
        if (air == null) {
            for (Player p : players) visit(p, me, r2, tracking, gap);
            return;
        }

        // Only airborne players can be candidates, so walk just those from the snapshot.
        int n = air.upCount();
        int[] idx = air.upIdx;
        double[] xs = air.x, ys = air.y, zs = air.z;
        double mx = bot.getX(), my = me.y, mz = bot.getZ();
        int held = 0;
        for (int k = 0; k < n; k++) {
            int i = idx[k];
            if (inWatch(xs[i] - mx, ys[i] - my, zs[i] - mz, r2)
                    && visit(air.players[i], me, r2, tracking, gap)) held++;
        }

        // Tracked players that were not visited above: drop those that left the scan.
        if (tracking && held < lastPos.size()) {
            for (Iterator<UUID> it = lastPos.keySet().iterator(); it.hasNext(); ) {
                UUID id = it.next();
                int i = air.byUuid.getInt(id);
                if (i < 0) continue;
                Player p = air.players[i];
                if (p == bot
                        || !p.onGround() && inWatch(p.getX() - bot.getX(), p.getY() - me.y,
                                p.getZ() - bot.getZ(), r2)
                        || !p.isAlive() || p.isSpectator() || p.isCreative()) continue;
                it.remove();
                vel.remove(id);
            }
        }
    }

    /** Whether an offset (threat minus bot) is inside the scan: within range, not too far below,
     *  and either high enough above us or horizontally close. */
    private boolean inWatch(double dx, double dy, double dz, double r2) {
        // Excluded are offsets below minDy, offsets outside the scan sphere, and offsets below
        // MIN_HEIGHT that are more than 6 blocks away horizontally.
        return !(dy < minDy
                || dx * dx + dy * dy + dz * dz > r2
                || (dy < MIN_HEIGHT && dx * dx + dz * dz > NEAR_SQ));
    }

    /** Check one player: forecast the threat if it carries a mace or spear, else drop it from the maps.
     *
     * @return {@code true} iff the player is a live candidate still held in the tracking map. */
    private boolean visit(Player p, Vec3 me, double r2, boolean tracking, long gap) {
        if (p == bot) return false;
        boolean candidate = !p.onGround()
                && inWatch(p.getX() - bot.getX(), p.getY() - me.y, p.getZ() - bot.getZ(), r2);
        // With nothing tracked there is nothing to drop, so non-candidates cost no further checks.
        if (!candidate && !tracking) return false;
        // Dead, spectator and creative players return false but keep any tracked entry. The drop
        // loop in walk mirrors this.
        if (!p.isAlive() || p.isSpectator() || p.isCreative()) return false;
        UUID id = p.getUUID();
        if (!candidate) { // left the scan: drop from the maps
            if (lastPos.remove(id) != null) vel.remove(id);
            return false;
        }
        // Known not to carry a mace or spear: drop from the maps.
        if (Boolean.FALSE.equals(Carriers.CARRIES.get(id))) {
            if (lastPos.remove(id) != null) vel.remove(id);
            return false;
        }

        Vec3 pos = p.position();
        Vec3 prev = lastPos.put(id, pos);
        Vec3 v = vel.getOrDefault(id, Vec3.ZERO);
        // The first sighting only stores a position. Velocity needs two positions, so no forecast
        // is made until the next walk, but the player still counts as held.
        if (prev == null) return true;

        if (gap > 0) {
            // Dividing by the gap gives a per-tick step. For example, 3 blocks moved over a 2-tick
            // gap gives 1.5 blocks a tick. On the first walk the gap is 0, so the velocity is left
            // unchanged.
            Vec3 step = pos.subtract(prev).scale(1.0 / gap);
            // A teleport-sized jump must not poison the velocity: ignore steps
            // of more than six blocks a tick.
            if (step.lengthSqr() > 36.0) step = Vec3.ZERO;
            // Exponential smoothing: 35% of the old velocity plus 65% of the new step. For
            // example, an old vy of -0.5 and a step of -1.0 give -0.175 - 0.65 = -0.825.
            v = v.scale(0.35).add(step.scale(0.65));
            vel.put(id, v);
        }

        // The long way uses the plain slot scan, so verify mode compares the two carry checks as
        // well as the two walks.
        boolean mace = longWay ? scanCarries(p, true) : carries(p, true);
        if (!mace && (longWay ? !scanCarries(p, false) : !carries(p, false))) {
            return true;
        }
        // Allies are not threats.
        if (TeamManager.isAlliedWithBot(botName, p.getScoreboardName()))
            return true;
        Dive d = simulate(p, pos, v, mace);
        if (d == null) return true;
        dives.put(id, d);
        // On a tie in ticks the diver visited first stays the soonest, so the order of the player
        // list decides between equal threats.
        if (soonest == null || d.ticks() < soonest.ticks()) soonest = d;
        return true;
    }

    /**
     * Memo of which players carry a mace or spear, shared by all bots. An entry is refreshed
     * after 20 ticks, and additionally every 10 ticks staggered by entity id.
     */
    static final class Carriers {
        private static final Map<UUID, Boolean> CARRIES = new ConcurrentHashMap<>();
        private static final Map<UUID, Long> CHECKED = new ConcurrentHashMap<>();
        /** level -> {tick, any?}, so the answer is computed once per level per tick. */
        private static final Map<Level, long[]> LEVEL = new WeakHashMap<>();

        /** Whether any player in {@code level} carries a mace or spear. */
        static boolean any(Level level, long now) {
            // Weak keys, so an unloaded level drops its memo. Index 0 holds the tick and index 1
            // the answer (1 = any carrier).
            long[] memo = LEVEL.computeIfAbsent(level, l -> new long[] { Long.MIN_VALUE, 0 });
            if (memo[0] == now) return memo[1] != 0;
            boolean any = false;
            for (Player p : level.players()) {
                UUID id = p.getUUID();
                Long at = CHECKED.get(id);
                Boolean c = CARRIES.get(id);
                // Stagger refreshes by entity id so not every player is rescanned on the same tick.
                if (c == null || at == null || now - at >= 20
                        || Math.floorMod(now + p.getId(), 10) == 0) {
                    c = carries(p, true) || carries(p, false);
                    CARRIES.put(id, c);
                    CHECKED.put(id, now);
                }
                if (c) any = true;
            }
            // Both memo maps are cleared together, so the next call rechecks every player.
            if (CARRIES.size() > 4096) { CARRIES.clear(); CHECKED.clear(); }
            memo[0] = now;
            memo[1] = any ? 1 : 0;
            return any;
        }
    }

    /** Start of an AI pass on this thread: {@link OffGround} snapshots are only used inside one. */
    public static void beginAiPass() {
        OffGround.BY_LIST.clear();
        OffGround.passThread = Thread.currentThread();
    }

    /** End of the AI pass: drop the snapshots. */
    public static void endAiPass() {
        OffGround.passThread = null;
        OffGround.BY_LIST.clear();
    }

    /** A bot has ticked: dump debug state, and refresh its entry in every pass snapshot. */
    public static void afterTick(ServerPlayer bot) {
        if (DEBUG) {
            MaceDiveForecast f = DEBUG_OF.get(bot);
            if (f != null) f.debugLine();
        }
        // Snapshots only exist inside an AI pass on this thread.
        if (Thread.currentThread() != OffGround.passThread) return;
        // Keeps snapshot positions current for bots that walk after this one in the same pass.
        for (OffGround og : OffGround.BY_LIST.values()) og.reread(bot);
    }

    /**
     * Per-AI-pass snapshot of a player list: positions and airborne flags in flat arrays,
     * shared by every bot walking the same list on the pass thread.
     */
    static final class OffGround {
        static Thread passThread;
        static final IdentityHashMap<Object, OffGround> BY_LIST = new IdentityHashMap<>();

        final int size;
        final Player last;
        Player[] players;
        double[] x, y, z;
        boolean[] up;
        /** entity id -> index. */
        Int2IntOpenHashMap slot;
        /** uuid -> index. */
        Object2IntOpenHashMap<UUID> byUuid;
        int[] upIdx;
        int upCount = -1;

        private OffGround(int size, Player last) { this.size = size; this.last = last; }

        /**
         * The snapshot for {@code list}, or {@code null} off the pass thread or on the first
         * request for this list (which only registers it). Built on the second request if the
         * list still has the same size and last element.
         */
        static OffGround of(List<? extends Player> list) {
            if (Thread.currentThread() != passThread) return null;
            OffGround g = BY_LIST.get(list);
            int size = list.size();
            Player last = size == 0 ? null : list.get(size - 1);
            // Size and last element are a cheap sign that the same list instance has not changed.
            // On any difference the entry is replaced and this request gets null.
            if (g != null && g.size == size && g.last == last) {
                // Built on the second request only, so a list walked once per pass never pays for
                // the arrays.
                if (g.players == null) g.build(list);
                return g;
            }
            BY_LIST.put(list, new OffGround(size, last));
            return null;
        }

        private void build(List<? extends Player> list) {
            int n = (players = list.toArray(new Player[0])).length;
            up = new boolean[n]; upIdx = new int[n]; x = new double[n]; y = new double[n]; z = new double[n];
            slot = new Int2IntOpenHashMap(n);
            slot.defaultReturnValue(-1);
            byUuid = new Object2IntOpenHashMap<>(n);
            byUuid.defaultReturnValue(-1);
            for (int i = 0; i < n; i++) {
                Player p = players[i]; up[i] = !p.onGround();
                x[i] = p.getX(); y[i] = p.getY(); z[i] = p.getZ();
                slot.put(p.getId(), i);
                byUuid.put(p.getUUID(), i);
            }
        }

        /** Number of airborne players, filling {@link #upIdx} lazily. */
        int upCount() {
            if (upCount < 0) {
                int n = 0;
                for (int i = 0; i < up.length; i++) if (up[i]) upIdx[n++] = i;
                upCount = n;
            }
            return upCount;
        }

        /** Refresh one player's position and airborne flag after it ticked. */
        void reread(Player p) {
            if (players == null) return; // never built this pass

            // The identity check skips a slot whose entity id now maps to a different player
            // object.
            int i = slot.get(p.getId()); if (i < 0 || players[i] != p) return;
            x[i] = p.getX(); y[i] = p.getY(); z[i] = p.getZ();
            boolean u = !p.onGround();
            // Setting -1 makes the next upCount() rebuild upIdx from the updated flags.
            if (up[i] != u) { up[i] = u; upCount = -1; } // airborne set changed: recount lazily
        }
    }

    /** Simulate the diver's fall (and the bot's own, if airborne) up to {@link #HORIZON} ticks ahead
     *  and return the first tick at which it could strike, or {@code null}. */
    private Dive simulate(Player p, Vec3 pos, Vec3 v, boolean mace) {
        if (!mace && pos.y - bot.getY() < SPEAR_HEIGHT) return null;
        boolean gliding = p.isFallFlying();
        // How far the diver can steer sideways, growing with t squared.
        double steerPerTick2 = gliding ? 0.05 : 0.015;
        double eye = p.getEyeHeight();
        double x = pos.x, y = pos.y, z = pos.z;
        double vx = v.x, vy = v.y, vz = v.z;
        double fall = Math.max(0.0, p.fallDistance);
        double bx = bot.getX(), by = bot.getY(), bz = bot.getZ();
        boolean botUp = !bot.onGround() && !bot.isFallFlying() && !bot.isInWater() && !bot.isPassenger();
        double floor = botUp ? floorUnder(x, y, z) : by - 1.0;
        Vec3 bv = botUp ? bot.getDeltaMovement() : Vec3.ZERO;
        double bvx = bv.x, bvy = bv.y, bvz = bv.z;
        // Computed at most once per walk and shared by every diver simulated in that walk. NaN
        // marks it as not yet computed.
        if (botUp && Double.isNaN(this.botFloor)) this.botFloor = floorUnder(bx, by, bz);
        double botFloor = botUp ? this.botFloor : by;
        double hw = bot.getBbWidth() * 0.5;
        double bh = bot.getBbHeight();
        for (int t = 0; t <= HORIZON; t++) {
            if (t > 0) {
                // Player gravity of 0.08 then drag of 0.98 per tick. Gliding divers keep their
                // measured vertical speed.
                if (!gliding) vy = (vy - 0.08) * 0.98;
                x += vx; y += vy; z += vz;
                // Fall distance grows only on descending ticks. Rising ticks neither add to it nor
                // reset it.
                if (vy < 0.0) fall += -vy;
                if (botUp) {
                    bvy = (bvy - 0.08) * 0.98;
                    bvx *= 0.91;
                    bvz *= 0.91;
                    bx += bvx; by += bvy; bz += bvz;
                    // The bot stops at its own floor and is treated as grounded from then on, so
                    // its position freezes for the rest of the simulation.
                    if (by <= botFloor) { by = botFloor; bvy = 0.0; botUp = false; }
                }
            }
            // The diver lands before reaching the bot. When the bot is grounded, the floor is one
            // block below the bot's feet.
            if (y <= floor) return null;
            // Once the diver is more than 4.7 blocks below the bot and not rising faster than it,
            // it cannot come back up within the horizon, so the search stops.
            if (y < by + MIN_DY && vy <= bvy) return null;
            // Distance from the diver's eye to the bot's bounding box.
            double ey = y + eye;
            // Per-axis distance from a point to the box: zero inside the span, otherwise the gap
            // to the nearer face.
            double dx = Math.max(Math.max(bx - hw - x, 0.0), x - (bx + hw));
            double dz = Math.max(Math.max(bz - hw - z, 0.0), z - (bz + hw));
            double dy = Math.max(Math.max(by - ey, 0.0), ey - (by + bh));
            // Credits the diver with sideways steering that grows with t squared. At t = 10 this
            // removes 0.05 * 100 = 5 blocks when gliding, or 1.5 blocks otherwise.
            double horiz = Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - steerPerTick2 * t * t);
            boolean reach = horiz * horiz + dy * dy <= REACH * REACH;
            // A strike needs the diver to be level or falling at that tick. A mace also needs at
            // least SMASH_FALL of accumulated fall. A spear carries no fall condition here because
            // its height was checked on entry.
            if (reach && (!mace || fall >= SMASH_FALL) && vy < 0.05) {
                // The rising flag comes from the measured velocity, not the simulated one.
                return new Dive(p, t, fall, estimateDamage(fall, mace, mace ? density(p) : 0), carriesAxe(p),
                        v.y > 0.05);
            }
        }
        return null;
    }

    /** Top of the motion-blocking column at (x, z) if it is at or below {@code y}, else far below. */
    private double floorUnder(double x, double y, double z) {
        int top = bot.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        // The heightmap top is the first free Y above the column. If it is above the diver, the
        // column is overhead and gives no floor, so the floor is placed 64 blocks down.
        return top <= y + 0.01 ? top : y - 64.0;
    }

    /** Highest Density level on any mace in the main inventory or offhand. */
    private static int density(Player p) {
        int best = 0;
        Inventory inv = p.getInventory();
        // Slots 0 to 35 are the hotbar and main storage. The offhand is checked separately.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.MACE)) best = Math.max(best, ItemEvaluator.enchantLevel(s, "density"));
        }
        ItemStack off = p.getOffhandItem();
        if (off.is(Items.MACE)) best = Math.max(best, ItemEvaluator.enchantLevel(off, "density"));
        return best;
    }

    /** Rough damage the bot would take, after armor, toughness and Resistance. */
    private float estimateDamage(double fall, boolean mace, int density) {
        double raw;
        if (mace) {
            // The piecewise bonus is continuous: at fall 3 both branches give 12, at fall 8 both
            // give 22. For example, fall 5 gives 12 + 2 * 2 = 16, so raw = 25 + 2.5 * density.
            double bonus = fall <= 3.0 ? 4.0 * fall
                    : fall <= 8.0 ? 12.0 + 2.0 * (fall - 3.0)
                    : 22.0 + (fall - 8.0);
            raw = 9.0 + bonus + 0.5 * density * fall;
        } else {
            raw = 10.0;
        }
        double armor = bot.getArmorValue();
        double tough = bot.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // Effective armor is clamped between a fifth of the armor and 20. For example, armor 20,
        // toughness 8 and raw 20 give 20 - 20 / 4 = 15, so damage = 20 * (1 - 15 / 25) = 8.
        double f = Math.min(20.0, Math.max(armor * 0.2, armor - raw / (2.0 + tough / 4.0)));
        double dmg = raw * (1.0 - f / 25.0);
        MobEffectInstance res = bot.getEffect(MobEffects.RESISTANCE);
        // 20% less damage per Resistance level, floored at zero from level 5 up.
        if (res != null) dmg *= Math.max(0.0, 1.0 - 0.2 * (res.getAmplifier() + 1));
        return (float) dmg;
    }

    private static boolean carriesAxe(Player p) {
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(ItemTags.AXES)) return true;
        return p.getOffhandItem().is(ItemTags.AXES);
    }

    /** Whether the player carries a mace ({@code mace}) or a non-mace spear-type weapon. */
    private static boolean carries(Player p, boolean mace) {
        boolean bag = mace ? InventoryWatcher.find(p, Items.MACE) >= 0
                : InventoryWatcher.holdsWith(p, DataComponents.PIERCING_WEAPON, Items.MACE);
        return bag || is(p.getOffhandItem(), mace) || is(p.getMainHandItem(), mace);
    }

    /** Same question as {@link #carries}, answered by a plain scan of the inventory slots. */
    private static boolean scanCarries(Player p, boolean mace) {
        for (int i = 0; i < 36; i++) if (is(p.getInventory().getItem(i), mace)) return true;
        return is(p.getOffhandItem(), mace) || is(p.getMainHandItem(), mace);
    }

    private static boolean is(ItemStack s, boolean mace) {
        return mace ? s.is(Items.MACE) : StunSlamDummy.isMaceOrSpear(s) && !s.is(Items.MACE);
    }
}
