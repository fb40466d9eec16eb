package tellarix.fakeplayer.bot.pathing;

/**
 * Where a move ends (the feet cell) and what it costs; an infinite cost means the move can't be made.
 */
public final class MoveResult {
    public int x, y, z;
    public double cost = Double.POSITIVE_INFINITY;

    public void reset() {
        x = y = z = 0;
        cost = Double.POSITIVE_INFINITY;
    }

    void set(int x, int y, int z, double cost) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.cost = cost;
    }
}
