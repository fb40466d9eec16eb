package tellarix.path;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** A named route of points in one dimension that bots walk (see {@link PathWalker}). */
public final class BotPath {

    /** What a bot does at the last point: stop, start over, or walk back. */
    public enum Mode { ONCE, LOOP, PINGPONG }

    public enum Walk { WALK, SPRINT, BUNNYHOP }

    public final String name;
    /** Dimension id, e.g. "minecraft:overworld". */
    public final String dimension;
    public final List<Vec3> points = new ArrayList<>();
    public Mode mode = Mode.ONCE;
    public Walk walk = Walk.WALK;

    public BotPath(String name, String dimension) {
        this.name = name;
        this.dimension = dimension;
    }

    public int size() {
        return points.size();
    }

    /** Blocks from the first point to the last, plus the way back to the start for a loop. */
    public double length() {
        double len = 0;
        for (int i = 1; i < points.size(); i++) len += points.get(i - 1).distanceTo(points.get(i));
        if (mode == Mode.LOOP && points.size() > 2) len += points.get(points.size() - 1).distanceTo(points.get(0));
        return len;
    }
}
