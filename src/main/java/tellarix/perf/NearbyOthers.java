package tellarix.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A per-tick list of a level's non-player entities, scanned in place of the game's
 * entity lookups when a level has many players and few other entities.
 *
 * With {@code -Dvexbot.entverify=true} callers can compare the shortcut's answers with
 * the game's; mismatches are logged, and the totals are logged periodically and when
 * the server stops.
 */
public final class NearbyOthers {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Perf");

    /** The shortcut runs only on levels with at least this many players. */
    private static final int MIN_PLAYERS = 64;

    /**
     * At most this many non-player entities are held. A level with more falls back to
     * the game's lookup.
     */
    private static final int MAX_OTHERS = 256;

    /** Whether the shortcut's answers are checked against the game's. */
    public static final boolean VERIFY = Boolean.getBoolean("tellarix.entverify");

    private static final AtomicLong CHECKS = new AtomicLong();
    private static final AtomicLong BAD = new AtomicLong();
    private static final AtomicLong FAST = new AtomicLong();

    private static final class Others {
        /**
         * Starts at a value the first call's game time will not match, so a level's first query
         * builds the list.
         */
        long tick = Long.MIN_VALUE;
        boolean usable;
        final ArrayList<Entity> list = new ArrayList<>();
    }
    private static final Map<Level, Others> BY_LEVEL = new WeakHashMap<>();

    private NearbyOthers() {}

    /** The level's non-player entities, or {@code null} when the shortcut must not run. */
    private static List<Entity> of(ServerLevel level) {
        Others o = BY_LEVEL.computeIfAbsent(level, k -> new Others());
        long now = level.getGameTime();
        if (o.tick != now) {
            o.tick = now;
            o.list.clear();
            // Below the player threshold the level gets no list and every lookup falls back to the
            // game.
            o.usable = level.players().size() >= MIN_PLAYERS;
            if (o.usable) {
                for (Entity e : level.getAllEntities()) {
                    if (e instanceof Player) continue;
                    // Going over the cap gives up for the whole tick; the partial list is never
                    // returned.
                    if (o.list.size() >= MAX_OTHERS) { o.usable = false; break; }
                    o.list.add(e);
                }
            }
        }
        // Null, never a partial list, whenever the cap or the player threshold ruled the shortcut
        // out.
        return o.usable ? o.list : null;
    }

    /**
     * Adds an entity that joined the level after this tick's list was built, so it is
     * seen before the next rebuild.
     *
     * Removed entities stay in the list until the next rebuild; every lookup skips them
     * through {@link Entity#isRemoved()}.
     */
    public static void loaded(Entity e, Level level) {
        if (e instanceof Player) return;
        Others o = BY_LEVEL.get(level);
        // Only a list built for the current tick takes additions. An older list is rebuilt from
        // the level's entities on its next query anyway.
        if (o == null || !o.usable || o.tick != level.getGameTime()) return;
        // The cap applies to late joiners too. Overflowing switches the shortcut off for the rest
        // of the tick.
        if (o.list.size() >= MAX_OTHERS) { o.usable = false; return; }
        o.list.add(e);
    }

    /** Whether the level is crowded enough for {@code BotGrid} to divert to it. */
    static boolean crowded(ServerLevel level) { return of(level) != null; }

    /** The non-player entities, or {@code null} when the caller must scan through. */
    static List<Entity> list(ServerLevel level) { return of(level); }

    /**
     * Compares the game's push candidates with the shortcut's: the same count and the
     * same entities.
     */
    public static void checkPush(Entity self, List<Entity> game, List<Entity> fast) {
        // Equal sizes plus containment; the order of the two lists is not compared.
        boolean same = game.size() == fast.size() && fast.containsAll(game);
        report("push", self, same, game.size(), fast.size());
    }

    /**
     * Compares the game's touched entities, players left out, with the shortcut's.
     */
    public static void checkTouch(Entity self, List<Entity> game, List<Entity> fast) {
        // The shortcut never holds players, so the game's players are left out of both the count
        // and the check.
        int g = 0;
        boolean same = true;
        for (Entity e : game) {
            if (e instanceof Player) continue;
            g++;
            if (!fast.contains(e)) same = false;
        }
        report("touch", self, same && g == fast.size(), g, fast.size());
    }

    /**
     * Compares the number of collision shapes the game found with the shortcut's.
     */
    public static void checkCollisions(Entity self, List<VoxelShape> game, List<VoxelShape> fast) {
        // Only the counts are compared, not the shapes themselves.
        report("collide", self, game.size() == fast.size(), game.size(), fast.size());
    }

    private static void report(String what, Entity self, boolean same, int game, int fast) {
            long n = CHECKS.incrementAndGet();
            // Only the first 50 mismatches are logged, so a lasting mismatch does not flood the
            // log.
            if (!same && BAD.incrementAndGet() <= 50) {
                LOGGER.warn("[EntVerify] MISMATCH {} for {}: the game found {}, the shortcut {}",
                    what, self.getScoreboardName(), game, fast);
            }
        // The mask logs the totals once every 2^20 = 1,048,576 checks.
        if ((n & 0x000f_ffff) == 0) LOGGER.info(verifyLine());
    }

    /** The running totals of checked lookups and mismatches. */
    public static String verifyLine() {
        return "[EntVerify] lookups checked=" + CHECKS.get() + " mismatches=" + BAD.get();
    }

    public static void onServerStopping(MinecraftServer server) {
        // Without verification nothing was counted, so there is nothing to log.
        if (!VERIFY) return;
        LOGGER.info(verifyLine());
    }

    /**
     * The non-player entities other than {@code self} whose boxes intersect {@code box},
     * skipping removed entities and spectators, or {@code null} when the shortcut is off
     * for this level.
     */
    public static List<Entity> touching(ServerLevel level, Entity self, AABB box) {
        List<Entity> others = of(level);
        if (others == null) return null;
        List<Entity> out = new ArrayList<>(2);
        for (int n = others.size(), i = 0; i < n; i++) {
            Entity e = others.get(i);
            if (e == self || e.isRemoved() || e.isSpectator()) continue;
            if (!e.getBoundingBox().intersects(box)) continue;
            out.add(e);
        }
        if (VERIFY) FAST.incrementAndGet();
        return out;
    }

    /**
     * The collision shapes of the non-player entities {@code self} can collide with
     * inside {@code box}, or {@code null} when the shortcut is off for this level.
     */
    public static List<VoxelShape> collisions(ServerLevel level, Entity self, AABB box) {
        List<Entity> others = of(level);
        if (others == null) return null;
        // A box this small collides with nothing.
        if (box.getSize() < 1.0e-7) return List.of();
        // Grown slightly so that an entity merely touching the box's surface still counts.
        AABB grown = box.inflate(1.0e-7);
        // Allocate only when there is something to return.
        List<VoxelShape> out = null;
        for (int n = others.size(), i = 0; i < n; i++) {
            Entity e = others.get(i);
            if (e == self || e.isRemoved() || e.isSpectator()) continue;
            if (!e.getBoundingBox().intersects(grown)) continue;
            // The moving entity's own rule decides which of the overlapping entities block it.
            if (!self.canCollideWith(e)) continue;
            if (out == null) out = new ArrayList<>(2);
            out.add(Shapes.create(e.getBoundingBox()));
        }
        if (VERIFY) FAST.incrementAndGet();
        // An empty result is an immutable empty list, never null; null means the shortcut is off.
        return out == null ? List.of() : out;
    }
}
