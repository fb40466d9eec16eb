package tellarix.fakeplayer.bot.pathing;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import tellarix.platform.Internals;

/**
 * The pathfinders' per-search block oracle.
 *
 * On a server level queried from its own thread, block states and the per-state flags derived
 * from them (collision shape, avoidance, water, bubble column) are memoized in open-addressing
 * tables that are invalidated in O(1) by bumping an epoch stamp. Otherwise every query goes
 * straight to the level through MovementHelper.
 *
 * Not thread-safe: the shared probe belongs to a single thread.
 */
public final class BlockProbe implements AutoCloseable {

    /**
     * Block table size (log2) of the reusable probe owned by the server thread.
     */
    private static final int SHARED_BITS = 15;

    /**
     * Block table size (log2) of a probe opened while the shared one is already open.
     */
    private static final int NESTED_BITS = 10;

    /**
     * Most slots a block lookup scans from its home slot before giving up. An insert into a full
     * run overwrites the home slot.
     */
    private static final int MAX_PROBE = 8;

    /**
     * Column cache size (log2).
     */
    private static final int COL_BITS = 8;

    /**
     * Same limit for the column table; a lookup past it reports the column as unknown.
     */
    private static final int MAX_COL_PROBE = 16;

    // Flag bits in the low byte of the per-block meta. The epoch stamp lives in the bits above them.
    private static final int WATER        = 0x1;
    private static final int SHAPE_EMPTY  = 0x2;
    private static final int BUBBLE       = 0x4;
    private static final int NOT_AVOIDED  = 0x8;
    private static final int IN_BOUNDS    = 0x10;

    // Collision shape depends on the position; it is checked against the level on every query.
    private static final int DYNAMIC   = 0x20;
    // Set on bubble columns that drag downward.
    private static final int DRAG_DOWN = 0x40;

    /**
     * The low 8 bits hold flags, which leaves 24 bits of stamp: STAMP_MAX = 2^24 - 1 = 16,777,215.
     * Stamps are read back with >>>, so a stamp that sets the sign bit still compares correctly.
     */
    private static final int STAMP_SHIFT = 8;
    private static final int  STAMP_MAX = (1 << (Integer.SIZE - STAMP_SHIFT)) - 1;
    /**
     * Sentinel for "no column entered". It makes the next in-bounds lookup call enter.
     */
    private static final long NO_COLUMN = Long.MIN_VALUE;

    // Identity-keyed state -> flags table, reset on every open.
    private static final int STATE_BITS = 7;
    private static final int MAX_STATE_PROBE = 8;

    /**
     * Opening on a different thread that passes the same-thread check replaces this with a new
     * probe owned by that thread.
     */
    private static Owned shared;

    private final int bits;
    private final int mask;
    // Index of the scratch slot for uncached cells; it lies past the hashed range.
    private final int scratch;

    // capacity + 1 entries: the last one is the scratch slot.
    private final long[] keys;
    private final int[] meta;        // (stamp << STAMP_SHIFT) | flags
    private final BlockState[] states;

    // column -> full chunk, same open-addressing scheme keyed by packed (cx, cz).
    private final int colBits;
    private final int colMask;
    private final long[] colKeys;
    private final int[] colStamps;
    private final LevelChunk[] colChunks;

    // identity-hash state -> flags.
    private final BlockState[] stateKeys = new BlockState[1 << STATE_BITS];
    private final int[] stateVals = new int[1 << STATE_BITS];
    private final int[] stateStamps = new int[1 << STATE_BITS];

    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private int stamp;
    private int stateStamp;
    // One-slot memo in front of the state table.
    private BlockState lastState;
    private int lastStateFlags;

    private boolean open;
    private Level level;
    private ServerLevel serverLevel;
    private PathSettings settings;
    private Internals internals;
    // Column of the last chunk lookup and the chunk held for it (null when reads go through the level).
    private long lastCol;
    private LevelChunk lastChunk;
    // Cached height bounds of the level.
    private int minY, maxY;

    // Pairs the shared probe with the thread that owns it.
    private record Owned(Thread owner, BlockProbe probe) {
    }

    private BlockProbe(int bits, int colBits) {
        this.bits = bits;
        this.mask = (1 << bits) - 1;
        // One past the highest hashed index. home() and the mask-wrapped probe never reach it, so
        // the scratch slot never collides with a table entry.
        this.scratch = 1 << bits;
        this.keys = new long[(1 << bits) + 1];
        this.meta = new int[(1 << bits) + 1];
        this.states = new BlockState[(1 << bits) + 1];
        this.colBits = colBits;
        this.colMask = (1 << colBits) - 1;
        this.colKeys = new long[1 << colBits];
        this.colStamps = new int[1 << colBits];
        this.colChunks = new LevelChunk[1 << colBits];
    }

    /**
     * Opens a probe over {@code level} for {@code settings}. Off a server level's own thread every query
     * goes straight to the level; on it, the thread's shared probe is reused, or a private one is created
     * if the shared one is already open.
     */
    public static BlockProbe open(Level level, PathSettings settings) {
        // Only a server level queried from its own server thread gets caching; any other level or
        // thread takes the direct path.
        var server = level instanceof ServerLevel sl && sl.getServer().isSameThread() ? sl : null;
        BlockProbe probe;
        if (server == null) {
            // Tiny tables, since with serverLevel null every query bypasses them. This probe is
            // never shared.
            probe = new BlockProbe(1, 1);
        } else {
            var thread = Thread.currentThread();
            var owned = shared;
            if (owned != null && owned.owner() == thread) {
                probe = owned.probe();
            } else {
                probe = new BlockProbe(SHARED_BITS, COL_BITS);
                shared = new Owned(thread, probe);
            }
            // The shared probe is in use by an enclosing search. Reusing it would bump that
            // search's epoch and replace its level and settings. The private probe (1 << 10 = 1024
            // cells) is not kept after close.
            if (probe.open) { // nested - take a private one
                probe = new BlockProbe(NESTED_BITS, COL_BITS);
            }
        }
        probe.open = true;
        probe.level = level;
        probe.serverLevel = server;
        probe.settings = settings;
        probe.internals = server == null ? null : Internals.get();
        probe.lastCol = NO_COLUMN;
        probe.lastChunk = null;
        // Height bounds are read only by inBounds, which runs only on the cached path.
        if (server != null) {
            probe.minY = level.getMinY();
            probe.maxY = level.getMaxY();
        }
        probe.lastState = null;
        // A stateStamp of 0 marks an empty state slot, so on wrap the table is cleared and
        // counting restarts at 1. The table is reset on every open because NOT_AVOIDED depends on
        // the settings.
        if (++probe.stateStamp == 0) {
            Arrays.fill(probe.stateStamps, 0);
            probe.stateStamp = 1;
        }
        probe.newEpoch(); // invalidates everything cached by earlier searches
        return probe;
    }

    @Override
    public void close() {
        // Dropping references keeps the shared probe, held in a static field, from pinning the
        // level, settings or chunks between searches.
        this.open = false;               // free the slot
        // Clear the references we hold.
        this.level = null;
        this.serverLevel = null;
        this.settings = null;
        this.internals = null;
        this.lastChunk = null;
        this.lastState = null;
        Arrays.fill(this.colChunks, null);
    }

    public PathSettings settings() {
        return settings;
    }

    // ── Queries — memoized for a server level on its thread, direct otherwise.

    public BlockState state(int x, int y, int z) {
        return this.serverLevel == null ? this.level.getBlockState(new BlockPos(x, y, z)) : this.states[slot(x, y, z)];
    }

    public boolean isPassable(int x, int y, int z) {
        if (this.serverLevel == null) {
            return MovementHelper.isPassable(this.level, x, y, z, this.settings);
        }
        int i = slot(x, y, z);
        var m = meta[i];
        // A DYNAMIC state never has SHAPE_EMPTY set, so its shape is asked of the level. m and
        // states[i] are read before the call because that call starts a new epoch.
        if ((m & DYNAMIC) != 0) {
            return dynamicShapeEmpty(states[i], x, y, z) && (m & NOT_AVOIDED) != 0;
        }
        return (m & (SHAPE_EMPTY | NOT_AVOIDED)) == (SHAPE_EMPTY | NOT_AVOIDED);
    }

    public boolean canWalkOn(int x, int y, int z) {
        if (this.serverLevel == null) {
            return MovementHelper.canWalkOn(this.level, x, y, z, this.settings);
        }
        int i = slot(x, y, z);
        var m = meta[i];
        if ((m & DYNAMIC) != 0) {
            return !dynamicShapeEmpty(states[i], x, y, z) && (m & NOT_AVOIDED) != 0;
        }
        return (m & (SHAPE_EMPTY | NOT_AVOIDED)) == NOT_AVOIDED;
    }

    public boolean isWalkable(int x, int y, int z) {
        // Feet and head cells must be passable, and the cell below walkable. Each call may start a
        // new epoch, so no slot index is carried between them.
        return isPassable(x, y, z) && isPassable(x, y + 1, z) && canWalkOn(x, y - 1, z);
    }

    public boolean isSolid(int x, int y, int z) {
        if (this.serverLevel == null) {
            var pos = new BlockPos(x, y, z);
            return !this.level.getBlockState(pos).getCollisionShape(this.level, pos).isEmpty();
        }
        int i = slot(x, y, z);
        if ((meta[i] & DYNAMIC) != 0) {
            return !dynamicShapeEmpty(states[i], x, y, z);
        }
        return (meta[i] & SHAPE_EMPTY) == 0;
    }

    public boolean isWater(int x, int y, int z) {
        return this.serverLevel == null
                ? MovementHelper.isWater(this.level, x, y, z)
                : (meta[slot(x, y, z)] & WATER) != 0;
    }

    public boolean isBubbleColumn(int x, int y, int z) {
        return this.serverLevel == null
                ? MovementHelper.isBubbleColumn(this.level, x, y, z)
                : (meta[slot(x, y, z)] & BUBBLE) != 0;
    }

    public boolean isBubbleColumnUp(int x, int y, int z) {
        if (this.serverLevel == null) {
            return MovementHelper.isBubbleColumnUp(this.level, x, y, z);
        }
        int m = meta[slot(x, y, z)];
        // An upward column is a bubble column without DRAG_DOWN.
        return (m & (BUBBLE | DRAG_DOWN)) == BUBBLE;
    }

    public boolean isBubbleColumnDown(int x, int y, int z) {
        if (this.serverLevel == null) {
            return MovementHelper.isBubbleColumnDown(this.level, x, y, z);
        }
        int m = meta[slot(x, y, z)];
        return (m & (BUBBLE | DRAG_DOWN)) == (BUBBLE | DRAG_DOWN);
    }

    public boolean canSwimThrough(int x, int y, int z) {
        if (this.serverLevel == null) {
            return MovementHelper.canSwimThrough(this.level, x, y, z);
        }
        int i = slot(x, y, z);
        boolean empty = (meta[i] & DYNAMIC) != 0
                ? dynamicShapeEmpty(states[i], x, y, z) : (meta[i] & SHAPE_EMPTY) != 0;
        if (!empty) {
            return false;
        }
        // After the dynamic check above started a new epoch, i may no longer be valid, so water is
        // looked up afresh.
        return isWater(x, y, z);
    }

    public int getBubbleColumnHeight(int x, int y, int z, boolean goingUp) {
        // Counts consecutive bubble-column cells starting at y itself, and returns 0 when (x, y,
        // z) isn't one. For example, with bubbles at y 60..62, going up from 60 returns 3.
        int h = 0, dy = goingUp ? 1 : -1;
        for (int cy = y; isBubbleColumn(x, cy, z); cy += dy) {
            h++;
        }
        return h;
    }

    // ── Lookup: keys[] / meta[] / states[] form one open-addressing table; an entry is valid
    //    only while its meta stamp equals the current epoch.

    /**
     * The slot for {@code (x,y,z)} - its state and flags, reading and inserting the cell on a miss.
     * Coordinates that can't be packed into a key go to {@link #uncached}.
     */
    private int slot(int x, int y, int z) {
        // Coordinates outside the 26/26/12-bit key ranges can't be keyed without collisions.
        if (!packable(x, y, z)) {
            return uncached(x, y, z);
        }
        var key = key(x, y, z);
        int i = find(key);
        // On a hit the bounds verdict is cached in the flags; on a miss it is computed.
        boolean inBounds = i >= 0 ? (meta[i] & IN_BOUNDS) != 0 : inBounds(x, y, z);
        if (inBounds) {
            // x >> 4 floors for negatives: x = -1 gives chunk -1, and x = 17 gives 1.
            long col = column(x >> 4, z >> 4);
            // The new column is entered even on a hit. enter may start a new epoch when the chunk
            // changed, and the check below turns that into a miss.
            if (col != lastCol) {
                int epoch = stamp;
                var read = enter(col, x, y, z);
                if (read != null) { // the column had no full chunk; the state was read directly
                    // The insert runs after enter's new epoch, so this entry carries the new
                    // stamp.
                    return insert(key, read, IN_BOUNDS | stateFlags(read, x, y, z));
                }
                // A new epoch invalidates the slot found above
                if (stamp != epoch) {
                    i = -1;
                }
            }
        }
        if (i >= 0) {
            return i;
        }
        // Read from the held chunk when there is one, otherwise through the level.
        var s = !inBounds ? this.level.getBlockState(new BlockPos(x, y, z))
                : lastChunk != null ? lastChunk.getBlockState(this.cursor.set(x, y, z))
                : this.level.getBlockState(new BlockPos(x, y, z));
        return insert(key, s, (inBounds ? IN_BOUNDS : 0) | stateFlags(s, x, y, z));
    }

    /**
     * True when {@code y} lies within the level's height range and the chunk coordinates are valid.
     */
    private boolean inBounds(int x, int y, int z) {
        return y >= this.minY && y <= this.maxY // dimension Y range
                && ChunkPos.isValid(x >> 4, z >> 4);
    }

    /**
     * Switches the held chunk to column {@code col}. If no full chunk is available right now, the state
     * at {@code (x,y,z)} is read through the level, a new epoch is started and that state is returned.
     * Otherwise the chunk is held when the level returns the same instance (a new epoch is started if
     * not) and null is returned.
     */
    private BlockState enter(long col, int x, int y, int z) {
        int cx = x >> 4;
        int cz = z >> 4;
        var full = knownColumn(col);
        if (full == null) {
            // Only asked on a column-table miss, so revisiting a column costs one table lookup.
            full = this.internals.fullChunkNow(serverLevel, cx, cz);
            if (full == null) {
                // No full chunk: read through the level and hold nothing.
                var s = this.level.getBlockState(new BlockPos(x, y, z));
                // With no chunk held, lastCol still becomes col, so later misses in this column
                // skip enter and read through the level.
                newEpoch();
                this.lastCol = col;
                this.lastChunk = null;
                return s;
            }
            rememberColumn(col, full);
        }
        // The held chunk is read directly only if it is the instance the level itself returns;
        // otherwise its reads might differ from the level's.
        var got = this.level.getChunk(cx, cz);
        this.lastCol = col;
        if (got == full) {
            this.lastChunk = got;
        } else {
            newEpoch();             // the level returned a different chunk -> cached entries may be stale
            this.lastChunk = null;
        }
        return null;
    }

    /**
     * The slot for a cell whose coordinates can't be packed into a key: read directly into the scratch
     * slot and never inserted. A read inside the level's valid bounds also starts a new epoch and drops
     * the held chunk.
     */
    private int uncached(int x, int y, int z) {
        var pos = new BlockPos(x, y, z);
        var s = this.level.getBlockState(pos);
        if (this.level.isInValidBounds(pos)) {
            newEpoch();
            this.lastCol = NO_COLUMN;
            this.lastChunk = null;
        }
        // The next uncached read overwrites the scratch slot, so its index is valid only until
        // then. Its stamp is never checked because find never reaches it.
        this.keys[scratch] = 0;
        this.states[scratch] = s;
        this.meta[scratch] = (stamp << STAMP_SHIFT) | stateFlags(s, x, y, z);
        return scratch;
    }

    /**
     * Collision emptiness of a position-dependent shape, read from the level. Afterwards a new epoch is
     * started and the held chunk is dropped.
     */
    private boolean dynamicShapeEmpty(BlockState s, int x, int y, int z) {
        var empty = s.getCollisionShape(this.level, new BlockPos(x, y, z)).isEmpty();
        // Callers must not use a slot index obtained before this call, since the new epoch makes
        // it stale.
        newEpoch();
        this.lastCol = NO_COLUMN;
        this.lastChunk = null;
        return empty;
    }

    /**
     * Per-state flags, cached by state identity for the current open. When the probe run is full the
     * flags are computed without being stored.
     */
    private int stateFlags(BlockState s, int x, int y, int z) {
        // lastState is cleared on every open, so flags computed under other settings are never
        // returned.
        if (s == this.lastState) {
            return this.lastStateFlags;
        }
        int h = System.identityHashCode(s);
        // Folds the high half of the hash into the low 7 bits, giving 128 slots.
        int i = (h ^ h >>> 16) & ((1 << STATE_BITS) - 1);
        int f;
        for (int n = 0; ; i = (i + 1) & ((1 << STATE_BITS) - 1)) {
            if (this.stateStamps[i] != stateStamp) {     // first sighting since open(): compute and store
                // The stored result ignores x, y, z. That holds because only states without a
                // dynamic shape have their collision shape evaluated here.
                f = computeStateFlags(s, x, y, z);
                this.stateKeys[i] = s;
                this.stateVals[i] = f;
                this.stateStamps[i] = stateStamp;
                break;
            }
            if (this.stateKeys[i] == s) {
                f = this.stateVals[i];
                break;
            }
            // After 8 probes the flags are computed but not stored; lastState still remembers
            // them.
            if (++n == MAX_STATE_PROBE) {
                f = computeStateFlags(s, x, y, z);
                break;
            }
        }
        this.lastState = s;
        this.lastStateFlags = f;
        return f;
    }

    /** The flags of a state, computed from the block and the settings. */
    private int computeStateFlags(BlockState s, int x, int y, int z) {
        Block block = s.getBlock();
        int f = 0;
        // DYNAMIC and SHAPE_EMPTY are exclusive, because a dynamic shape is never judged here.
        if (block.hasDynamicShape()) {
            f |= DYNAMIC;
        } else if (s.getCollisionShape(level, cursor.set(x, y, z)).isEmpty()) {
            f |= SHAPE_EMPTY;
        }
        if (settings.isNotAvoided(block)) {
            f |= NOT_AVOIDED;
        }
        if (MovementHelper.isWater(s)) {
            f |= WATER;
        }
        if (MovementHelper.isBubbleColumn(s)) {
            f |= BUBBLE;
            if (MovementHelper.isBubbleColumnDown(s)) {
                f |= DRAG_DOWN;
            }
        }
        return f;
    }

    /**
     * Starts a new epoch, invalidating every cached cell and column. When the stamp overflows, the
     * tables are cleared and stamping restarts at 1.
     */
    private void newEpoch() {
        // Beyond 24 bits, stamp << STAMP_SHIFT would lose high bits. Stamp 0 is reserved for empty
        // slots, hence the restart at 1. The state table has its own stamp and is untouched.
        if (++this.stamp > STAMP_MAX) {
            Arrays.fill(this.meta, 0);
            Arrays.fill(this.colStamps, 0);
            this.stamp = 1;
        }
    }

    // ── Keying: (x,y,z) packed into one long - 26 bits of X, 26 bits of Z, 12 bits of Y.

    private static boolean packable(int x, int y, int z) {
        // Ranges: x and z in [-33,554,432, 33,554,431] (-2^25..2^25-1), and y in [-2048, 2047]. +
        // binds tighter than >>>.
        return x + (1 << 25) >>> 26 == 0
                && z + (1 << 25) >>> 26 == 0
                && y + (1 << 11) >>> 12 == 0;
    }

    private static long key(int x, int y, int z) {
        // x occupies bits 38-63, z bits 12-37, and y bits 0-11. packable guarantees the masks drop
        // nothing, so distinct cells get distinct keys. For example, (1, -1, 2) becomes 1 << 38 |
        // 2 << 12 | 0xFFF.
        return (long) (x & 0x03FF_FFFF) << 38 | (long) (z & 0x03FF_FFFF) << 12 | (y & 0xFFF);
    }

    private static long column(int cx, int cz) {
        // cx goes in the low 32 bits and cz in the high 32.
        return (cx & 0xFFFF_FFFFL) | (cz & 0xFFFF_FFFFL) << 32;
    }

    /* Multiplicative hash of a key; start point for a probe within the table. */
    private int home(long key) {
        // Multiplies by the 64-bit golden-ratio constant and keeps the top `bits` bits (the shift
        // is by 64 - bits), giving an index in [0, 2^bits).
        return (int) (key * 0x9E37_79B9_7F4A_7C15L >>> 64 - bits);
    }

    /**
     * The slot holding {@code key} for the current epoch, or -1.
     */
    private int find(long key) {
        int i = home(key);
        for (int n = 0; n < MAX_PROBE; n++) {
            var m = this.meta[i];
            // Slots stamped by an earlier epoch count as empty, so one stamp bump empties the
            // table without clearing it.
            if (m >>> STAMP_SHIFT != this.stamp) {    // open slot = the key isn't cached
                return -1;
            }
            if (this.keys[i] == key) {
                return i;
            }
            i = (i + 1) & this.mask;
        }
        // After MAX_PROBE slots the key is treated as absent; insert then takes a free slot or
        // overwrites home.
        return -1;
    }

    /**
     * Stores a cell in the first free slot of its probe run, overwriting the home slot when the run
     * is full.
     */
    private int insert(long key, BlockState s, int flags) {
        int home = home(key);
        int i = home;
        int n = 0;
        while (this.meta[i] >>> STAMP_SHIFT == this.stamp) {
            // When the run is full, the home entry is evicted and simply becomes a miss later.
            if (n == MAX_PROBE - 1) {
                i = home;
                break;
            }
            i = (i + 1) & this.mask;
            n++;
        }
        this.keys[i] = key;
        this.states[i] = s;
        this.meta[i] = (stamp << STAMP_SHIFT) | flags;
        return i;
    }

    /**
     * Mirrors {@link #home} for the column table.
     */
    private int colHome(long col) {
        return (int) (col * 0x9E37_79B9_7F4A_7C15L >>> 64 - this.colBits);
    }

    /**
     * The full chunk remembered for {@code col} in the current epoch, or null.
     */
    private LevelChunk knownColumn(long col) {
        int i = colHome(col);
        for (int n = 0; n < MAX_COL_PROBE; n++) {
            // Column entries share the block epoch, so every newEpoch also forgets the remembered
            // chunks.
            if (colStamps[i] != stamp) {
                return null;    // open slot: the column is unknown
            }
            if (colKeys[i] == col) {
                return colChunks[i];
            }
            i = (i + 1) & colMask;
        }
        return null;
    }

    /**
     * Remembers a full chunk for {@code col}; if the probe run is full the chunk is not remembered.
     */
    private void rememberColumn(long col, LevelChunk chunk) {
        // Called only after knownColumn missed, so there is no search for an existing entry for
        // col.
        int i = colHome(col);
        for (int n = 0; n < MAX_COL_PROBE; n++) {
            if (colStamps[i] != stamp) {        // open slot
                colKeys[i] = col;
                colChunks[i] = chunk;
                colStamps[i] = stamp;
                return;
            }
            i = (i + 1) & colMask;
        }
    }
}
