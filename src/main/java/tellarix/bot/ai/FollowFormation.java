package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * Formation shapes for bots following a leader or marching to a spot, and the slot geometry.
 *
 * <p>A slot is first laid out in local space, {@code [back, right]} in units of the spacing, with
 * the anchor at the origin and the shape facing forward; {@link #slotWorld} then turns it by the
 * yaw and places it around the anchor.
 */
public final class FollowFormation {

    /** Persisted by name; lower-case names are what players type. */
    public enum Type {
        NONE,
        /** One row abreast. */
        LINE,
        /** Single file. */
        COLUMN,
        /** A V opening backwards. */
        WEDGE,
        /** Rows of {@code rowWidth} bots. */
        GRID,
        /** A ring around the anchor. */
        CIRCLE,
        /** A hollow square around the anchor. */
        BOX
    }

    /** Blocks between neighbouring slots when no spacing is given. */
    private static final double DEFAULT_SPACING = 2.0;

    private FollowFormation() {}

    /** The shape for a typed word; NONE for null or unknown words. */
    public static Type fromString(String s) {
        if (s == null) return Type.NONE;
        String v = s.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "line", "row" -> Type.LINE;
            case "column", "file" -> Type.COLUMN;
            case "wedge", "v" -> Type.WEDGE;
            case "grid", "block" -> Type.GRID;
            case "circle", "ring" -> Type.CIRCLE;
            case "box", "square" -> Type.BOX;
            default -> Type.NONE;
        };
    }

    /** The lower-case names of every real shape (NONE left out). */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        for (Type t : Type.values()) if (t != Type.NONE) out.add(t.name().toLowerCase(Locale.ROOT));
        return out;
    }

    /** Shapes that sit around the anchor instead of trailing behind it. */
    public static boolean isCentred(Type type) {
        return type == Type.CIRCLE || type == Type.BOX;
    }

    /** Shapes laid out at yaw 0 whatever the heading. */
    public static boolean worldAligned(Type type) {
        return type == Type.CIRCLE || type == Type.BOX;
    }

    /**
     * Slot {@code i} of {@code n} in local space: {@code [0]} how far behind the anchor (0 or more
     * for trailing shapes), {@code [1]} how far to the right, both in units of the spacing.
     */
    public static double[] localOffset(Type type, int i, int n, int rowWidth) {
        n = Math.max(1, n);
        switch (type) {
            case LINE:
                return new double[]{0, i - (n - 1) / 2.0};
            case COLUMN:
                return new double[]{i, 0};
            case WEDGE: {
                // The tip is slot 0; then one bot to each side per rank.
                int rank = (i + 1) / 2;
                return new double[]{rank, (i % 2 == 1 ? -1 : 1) * rank};
            }
            case GRID: {
                int w = rowWidth > 0 ? rowWidth : (int) Math.ceil(Math.sqrt(n));
                int row = i / w, col = i % w;
                int inRow = Math.min(w, n - row * w);
                return new double[]{row, col - (inRow - 1) / 2.0};
            }
            case CIRCLE: {
                // Radius grows with the head count so neighbours stay about one spacing apart.
                double r = Math.max(1.0, n / (2 * Math.PI));
                double a = 2 * Math.PI * i / n;
                return new double[]{-r * Math.cos(a), r * Math.sin(a)};
            }
            case BOX: {
                // Slots are spread evenly along the perimeter of a square of half-size h.
                int h = Math.max(1, (int) Math.ceil(n / 8.0));
                double t = (double) i * 8 * h / n;
                int side = Math.min(3, (int) (t / (2 * h)));
                double along = t - side * 2 * h - h;
                return switch (side) {
                    case 0 -> new double[]{-h, along};
                    case 1 -> new double[]{along, h};
                    case 2 -> new double[]{h, -along};
                    default -> new double[]{-along, -h};
                };
            }
            default:
                return new double[]{0, 0};
        }
    }

    /** World position of a slot at the default spacing. */
    public static Vec3 slotWorld(Type type, int slot, int n, int rowWidth, Vec3 anchor, float yaw) {
        return place(localOffset(type, slot, n, rowWidth), anchor, yaw, DEFAULT_SPACING);
    }

    /**
     * World position of a slot at {@code spacing} blocks. With {@code behindLeader} the anchor is
     * a leader standing there, so trailing shapes start one rank behind it (a wedge and a column
     * keep their first slot for the leader); shapes around the anchor never use the centre anyway.
     */
    public static Vec3 slotWorldSpacedCentred(Type type, int idx, int n, int rowWidth, Vec3 anchor, float yaw,
                                              boolean behindLeader, double spacing) {
        double s = spacing > 0 ? spacing : DEFAULT_SPACING;
        double[] off;
        if (behindLeader && (type == Type.COLUMN || type == Type.WEDGE)) {
            off = localOffset(type, idx + 1, n + 1, rowWidth);
        } else {
            off = localOffset(type, idx, n, rowWidth);
            if (behindLeader && !isCentred(type)) off[0] += 1;
        }
        return place(off, anchor, yaw, s);
    }

    private static Vec3 place(double[] off, Vec3 anchor, float yaw, double spacing) {
        // Yaw 0 faces +z: forward is (-sin, cos) and the right hand is (-cos, -sin).
        double rad = Math.toRadians(yaw);
        double sin = Math.sin(rad), cos = Math.cos(rad);
        double back = off[0] * spacing, right = off[1] * spacing;
        return new Vec3(anchor.x + sin * back - cos * right, anchor.y, anchor.z - cos * back - sin * right);
    }
}
