package tellarix.perf;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import tellarix.fakeplayer.bot.BotPlayer;

/**
 * A spatial grid of the bots in one level, rebuilt once per tick, used to find what a
 * bot might push without asking the level for entities in a box.
 *
 * Bots are binned by the block column they stand in; players that are not bots and the
 * level's other entities are scanned as flat lists. The grid is used only when
 * {@link NearbyOthers} considers the level crowded; otherwise callers get {@code null}
 * and fall back to the game.
 */
public final class BotGrid {

    /** Per level: everything a push query needs, rebuilt once per tick. */
    private static final class Grid {
        /**
         * Starts at a value the first call's game time will not match, so a level's first query
         * builds the grid.
         */
        long tick = Long.MIN_VALUE;
        /** Whether the grid answers queries this tick; when false callers fall back to the game. */
        boolean usable;
        final Long2ObjectOpenHashMap<ArrayList<BotPlayer>> cells = new Long2ObjectOpenHashMap<>();
        /**
         * Emptied cell lists are kept here and reused, so the per-tick rebuild does not allocate a
         * list for every occupied column.
         */
        final ArrayList<ArrayList<BotPlayer>> spare = new ArrayList<>();
        final ArrayList<Player> humans = new ArrayList<>();
    }

    /**
     * Weak keys let a level's grid go once the level itself is no longer referenced.
     */
    private static final Map<Level, Grid> BY_LEVEL = new WeakHashMap<>();

    private BotGrid() {}

    private static long key(int x, int z) {
        // x fills the high 32 bits. z is masked to its low 32 bits so a negative z does not
        // sign-extend over x. For example, x = 1, z = -1 gives 0x00000001_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /** The grid for this level, rebuilt if the tick has turned. Never {@code null}. */
    private static Grid of(ServerLevel level) {
        Grid g = BY_LEVEL.computeIfAbsent(level, k -> new Grid());
        long now = level.getGameTime();
        if (g.tick != now) {
            g.tick = now;
            // Cell lists go back to the pool before the map is cleared, or they would be lost.
            for (var c : g.cells.values()) { c.clear(); g.spare.add(c); }
            g.cells.clear();
            g.humans.clear();
            // Only bin when NearbyOthers finds the level crowded.
            g.usable = NearbyOthers.crowded(level);
            if (g.usable) {
                for (Player p : level.players()) {
                    if (p instanceof BotPlayer b) {
                        // Remember the cell and the tick so moved() can re-key the bot
                        // later in this tick.
                        b.gridCell = key(floor(b.getX()), floor(b.getZ()));
                        b.gridTick = now;
                        cell(g, b.gridCell).add(b);
                    } else {
                        g.humans.add(p);
                    }
                }
            }
        }
        return g;
    }

    private static ArrayList<BotPlayer> cell(Grid g, long key) {
        ArrayList<BotPlayer> c = g.cells.get(key);
        if (c == null) {
            // Takes from the end of the pool so the removal does not shift elements.
            c = g.spare.isEmpty() ? new ArrayList<>(4) : g.spare.remove(g.spare.size() - 1);
            g.cells.put(key, c);
        }
        return c;
    }

    /**
     * A cast truncates toward zero, so negatives are stepped down one: -0.5 casts to 0 and becomes
     * -1, while -1.0 stays -1.
     */
    private static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }

    /**
     * Keeps a binned bot in the cell it is standing in, taking it out of its old cell.
     */
    public static void moved(BotPlayer bot) {
        // Looks up without rebuilding; a grid from an earlier tick fails the tick check below.
        Grid g = BY_LEVEL.get(bot.level());
        // Only a bot binned in this tick's usable grid has a cell to update.
        if (g == null || !g.usable || bot.gridTick != g.tick) return;
        long k = key(floor(bot.getX()), floor(bot.getZ()));
        // The bot is still in the same column, so no re-keying is needed.
        if (k == bot.gridCell) return;
        ArrayList<BotPlayer> old = g.cells.get(bot.gridCell);
        if (old != null) old.remove(bot);
        bot.gridCell = k;
        cell(g, k).add(bot);
    }

    /**
     * Everything {@code self} might push through {@code box}, or {@code null} when this
     * level cannot be answered from the tick's snapshot and the answer must come from
     * the level proper.
     */
    public static List<Entity> pushable(ServerLevel level, Entity self, AABB box) {
        Grid g = of(level);
        // A null return tells the caller to ask the level instead.
        if (!g.usable) return null;

        // The level's non-player entities; null means the shortcut is off.
        List<Entity> others = NearbyOthers.list(level);
        if (others == null) return null;

        // The predicate the game uses for what the pusher can push.
        Predicate<Entity> pushes = EntitySelector.pushableBy(self);
        List<Entity> out = new ArrayList<>(8);

        // Bots are binned by the column of their position; a margin of just over one
        // block around the box covers every bot whose box could reach it. The exact
        // bounding-box test still decides.
        int x0 = floor(box.minX - 1.01), x1 = floor(box.maxX + 1.01);
        int z0 = floor(box.minZ - 1.01), z1 = floor(box.maxZ + 1.01);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                ArrayList<BotPlayer> c = g.cells.get(key(x, z));
                if (c == null) continue;
                for (int n = c.size(), i = 0; i < n; i++) {
                    BotPlayer b = c.get(i);
                    // The pusher never pushes itself, and bots removed since the rebuild are still
                    // in their cells until the next one.
                    if (b == self || b.isRemoved()) continue;
                    if (!b.getBoundingBox().intersects(box)) continue;
                    if (pushes.test(b)) out.add(b);
                }
            }
        }

        // Players that are not bots are not binned and are checked one by one.
        for (int n = g.humans.size(), i = 0; i < n; i++) {
            Player p = g.humans.get(i);
            if (p == self || p.isRemoved()) continue;
            if (!p.getBoundingBox().intersects(box)) continue;
            if (pushes.test(p)) out.add(p);
        }

        // The level's other entities, from NearbyOthers' bounded list.
        for (int n = others.size(), i = 0; i < n; i++) {
            Entity e = others.get(i);
            if (e == self || e.isRemoved()) continue;
            if (!e.getBoundingBox().intersects(box)) continue;
            if (pushes.test(e)) out.add(e);
        }
        return out;
    }

}
