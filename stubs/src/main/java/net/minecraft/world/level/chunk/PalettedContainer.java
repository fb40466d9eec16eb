// Stand-in for the Minecraft server (net.minecraft): 16x16x16 values, kept as one value until a cell differs.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/**
 * Keeps one shared value until the first differing write, then a plain 4096-slot array; the server
 * packs palette indices into bits.
 */
public final class PalettedContainer<T> {
    private T single;
    private Object[] cells;

    public PalettedContainer(T fill) { this.single = fill; }

    private PalettedContainer(T single, Object[] cells) {
        this.single = single;
        this.cells = cells;
    }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return cells == null ? single : (T) cells[index(x, y, z)]; }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        if (cells == null) {
            if (value == single) return single;
            cells = new Object[4096];
            java.util.Arrays.fill(cells, single);
        }
        T old = (T) cells[index(x, y, z)];
        cells[index(x, y, z)] = value;
        return old;
    }

    /** Whether some cell may match; exact here. */
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) {
        if (cells == null) return test.test(single);
        for (Object o : cells) if (test.test((T) o)) return true;
        return false;
    }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(single, cells == null ? null : cells.clone()); }
}
