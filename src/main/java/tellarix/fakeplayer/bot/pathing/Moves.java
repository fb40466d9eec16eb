package tellarix.fakeplayer.bot.pathing;

/**
 * The moves of a walking, jumping, falling and swimming bot from a feet cell. Each writes its
 * destination feet cell and cost (in blocks walked) into the result, or leaves the cost infinite
 * when it can't be made. Terrain difficulty is not in the cost.
 */
public enum Moves {
    NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(1, 0, 0), WEST(-1, 0, 0),
    NORTH_EAST(1, 0, -1), NORTH_WEST(-1, 0, -1), SOUTH_EAST(1, 0, 1), SOUTH_WEST(-1, 0, 1),
    UP(0, 1, 0), DOWN(0, -1, 0);

    private static final double WALK = 1.0;
    private static final double DIAGONAL = Math.sqrt(2);
    // swimming is about half walking speed
    private static final double SWIM = 2.0;
    private static final double SWIM_VERTICAL = 2.2;
    // extra per block jumped up / dropped / ridden in a bubble column
    private static final double JUMP = 0.6;
    private static final double FALL = 0.3;
    private static final double BUBBLE = 0.3;

    private final int dx, dy, dz;

    Moves(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public void apply(BlockProbe p, int x, int y, int z, int maxJump, int maxFall, MoveResult out) {
        if (dy != 0) {
            vertical(p, x, y, z, out);
        } else if (dx != 0 && dz != 0) {
            diagonal(p, x, y, z, out);
        } else {
            straight(p, x, y, z, maxJump, maxFall, out);
        }
    }

    /** Feet and head free, held up by a floor or by water. */
    private static boolean standable(BlockProbe p, int x, int y, int z) {
        return p.isPassable(x, y, z) && p.isPassable(x, y + 1, z)
                && (p.canWalkOn(x, y - 1, z) || p.canSwimThrough(x, y, z));
    }

    private void straight(BlockProbe p, int x, int y, int z, int maxJump, int maxFall, MoveResult out) {
        int nx = x + dx, nz = z + dz;
        if (p.isPassable(nx, y, nz) && p.isPassable(nx, y + 1, nz)) {
            // walk in, then drop to the first floor or water at most maxFall below
            for (int cy = y; cy >= y - maxFall; cy--) {
                if (cy < y && !p.isPassable(nx, cy, nz)) {
                    return;
                }
                if (p.canWalkOn(nx, cy - 1, nz) || p.canSwimThrough(nx, cy, nz)) {
                    out.set(nx, cy, nz, (p.isWater(nx, cy, nz) ? SWIM : WALK) + FALL * (y - cy));
                    return;
                }
            }
            return;
        }
        // blocked: jump from a floor or water onto the lowest free step, with head room above the start
        if (!p.canWalkOn(x, y - 1, z) && !p.canSwimThrough(x, y, z)) {
            return;
        }
        for (int j = 1; j <= maxJump && p.isPassable(x, y + j + 1, z); j++) {
            if (p.isWalkable(nx, y + j, nz)) {
                out.set(nx, y + j, nz, WALK + JUMP * j);
                return;
            }
        }
    }

    private void diagonal(BlockProbe p, int x, int y, int z, MoveResult out) {
        int nx = x + dx, nz = z + dz;
        // both corner cells clear at feet and head, so the body doesn't catch an edge; level only
        if (p.isPassable(nx, y, z) && p.isPassable(nx, y + 1, z) && p.isPassable(x, y, nz)
                && p.isPassable(x, y + 1, nz) && standable(p, nx, y, nz)) {
            out.set(nx, y, nz, DIAGONAL * (p.isWater(nx, y, nz) ? SWIM : WALK));
        }
    }

    private void vertical(BlockProbe p, int x, int y, int z, MoveResult out) {
        boolean up = dy > 0;
        // a bubble column going our way carries the bot to its far end
        if (up ? p.isBubbleColumnUp(x, y, z) : p.isBubbleColumnDown(x, y, z)) {
            int h = p.getBubbleColumnHeight(x, y, z, up);
            int end = y + dy * (h - 1);
            if (h > 1 && p.isPassable(x, end + 1, z)) {
                out.set(x, end, z, BUBBLE * (h - 1));
                return;
            }
        }
        // otherwise swim one block, not against a column
        int ny = y + dy;
        if (p.canSwimThrough(x, y, z) && p.canSwimThrough(x, ny, z) && p.isPassable(x, ny + 1, z)
                && !(up ? p.isBubbleColumnDown(x, ny, z) : p.isBubbleColumnUp(x, ny, z))) {
            out.set(x, ny, z, SWIM_VERTICAL);
        }
    }
}
