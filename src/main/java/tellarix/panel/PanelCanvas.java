package tellarix.panel;

import java.util.Arrays;

import net.minecraft.world.level.material.MapColor;

/**
 * A screen being painted, as map palette indices. Drawing works in draw units,
 * each covering scale x scale map pixels.
 */
final class PanelCanvas {
    static final int TILE = 128;

    // Palette built from map base colors.
    static final byte BG     = MapColor.COLOR_BLUE.getPackedId(MapColor.Brightness.LOWEST);
    static final byte BG2    = MapColor.COLOR_BLUE.getPackedId(MapColor.Brightness.LOW);
    static final byte BTN    = MapColor.COLOR_BLUE.getPackedId(MapColor.Brightness.NORMAL);
    static final byte BTN_HOT= MapColor.LAPIS.getPackedId(MapColor.Brightness.HIGH);
    static final byte HEADER = MapColor.COLOR_BLACK.getPackedId(MapColor.Brightness.HIGH);
    static final byte TEXT   = MapColor.QUARTZ.getPackedId(MapColor.Brightness.HIGH);
    static final byte DIM    = MapColor.COLOR_LIGHT_GRAY.getPackedId(MapColor.Brightness.HIGH);
    static final byte GOLD   = MapColor.GOLD.getPackedId(MapColor.Brightness.HIGH);
    static final byte GOLD_DK= MapColor.GOLD.getPackedId(MapColor.Brightness.LOW);
    static final byte GREEN  = MapColor.EMERALD.getPackedId(MapColor.Brightness.HIGH);
    static final byte RED    = MapColor.FIRE.getPackedId(MapColor.Brightness.NORMAL);
    static final byte RED_DK = MapColor.COLOR_RED.getPackedId(MapColor.Brightness.NORMAL);
    static final byte CYAN   = MapColor.DIAMOND.getPackedId(MapColor.Brightness.HIGH);
    static final byte WHITE  = MapColor.SNOW.getPackedId(MapColor.Brightness.HIGH);
    static final byte DARK   = MapColor.COLOR_BLACK.getPackedId(MapColor.Brightness.LOWEST);

    final int cols, rows;   // screen size in frames
    final int scale;        // map pixels per draw unit
    final int pw, ph;       // canvas size, map pixels
    final int w, h;         // canvas size, draw units
    final byte[] px;

    PanelCanvas(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        pw = cols * TILE;
        ph = rows * TILE;
        // Scale so the short side is about 192 draw units.
        scale = Math.max(1, (int) Math.round(Math.min(pw, ph) / 192.0));
        // Integer division can leave pixels unreachable. At 5 x 5 the scale is 3 and w is 213, so
        // the last pixel column, 639, is only ever set by clear.
        w = pw / scale;
        h = ph / scale;
        px = new byte[pw * ph];
    }

    void clear(byte c) { Arrays.fill(px, c); }

    /** Fill a rect given in draw units, so callers never touch the scale. */
    void fill(int x, int y, int fw, int fh, byte c) {
        // Rects are clamped to the canvas. Parts outside it, or a zero or negative width or
        // height, draw nothing.
        int x0 = Math.max(0, x * scale), y0 = Math.max(0, y * scale);
        int x1 = Math.min(pw, (x + fw) * scale), y1 = Math.min(ph, (y + fh) * scale);
        for (int yy = y0; yy < y1; yy++) {
            int row = yy * pw;
            for (int xx = x0; xx < x1; xx++) px[row + xx] = c;
        }
    }

    void outline(int x, int y, int fw, int fh, byte c) {
        fill(x, y, fw, 1, c);
        fill(x, y + fh - 1, fw, 1, c);
        fill(x, y, 1, fh, c);
        fill(x + fw - 1, y, 1, fh, c);
    }

    /** Draws 5x7 glyphs with a 6-unit advance; returns the x after the text. */
    int text(int x, int y, String s, byte c) {
        for (int i = 0; i < s.length(); i++) {
            boolean[] g = PanelFont.glyph(s.charAt(i));
            for (int gy = 0; gy < 7; gy++)
                for (int gx = 0; gx < 5; gx++)
                    if (g[gy * 5 + gx]) fill(x + gx, y + gy, 1, 1, c);
            // The advance is the 5-unit glyph plus a 1-unit gap.
            x += 6;
        }
        return x;
    }

    void textRight(int right, int y, String s, byte c) {
        text(right - PanelFont.width(s), y, s, c);
    }

    void textCenter(int x, int y, int fw, String s, byte c) {
        // Using two units less leaves a one-unit margin on each side.
        s = fit(s, fw - 2);
        text(x + (fw - PanelFont.width(s)) / 2, y, s, c);
    }

    /** Cut a string to fit maxW draw units, ending it with "." when shortened. */
    static String fit(String s, int maxW) {
        // n characters take 6n - 1 units, since the last has no gap, so maxW 29 gives n = 5. A
        // negative maxW gives 0 and an empty string.
        int n = Math.max(0, (maxW + 1) / 6);
        if (s.length() <= n) return s;
        // With one character or none there is no room for the dot, so the text is only cut.
        return n <= 1 ? s.substring(0, Math.max(0, n)) : s.substring(0, n - 1) + ".";
    }

    void bar(int x, int y, int bw, int bh, double frac) {
        frac = Math.max(0, Math.min(1, frac));
        fill(x, y, bw, bh, DARK);
        // Above half is green, above a quarter is gold, and anything else is red.
        byte c = frac > 0.5 ? GREEN : frac > 0.25 ? GOLD : RED;
        fill(x, y, (int) Math.round(bw * frac), bh, c);
    }

    // ---------- cursor ----------

    // An arrow. '#' outline, 'o' fill, '.' clear.
    private static final String[] POINTER = {
            "#.......", "##......", "#o#.....", "#oo#....", "#ooo#...", "#oooo#..",
            "#ooooo#.", "#oooooo#", "#ooo####", "#o#o#...", "##.#o#..", "....##.."
    };

    /**
     * x,y is the arrow tip at the top left. Cells marked '.' leave the pixels below untouched.
     */
    void pointer(int x, int y) {
        for (int py = 0; py < POINTER.length; py++) for (int pxx = 0; pxx < POINTER[py].length(); pxx++) {
            char ch = POINTER[py].charAt(pxx);
            if (ch == '#') fill(x + pxx, y + py, 1, 1, DARK);
            else if (ch == 'o') fill(x + pxx, y + py, 1, 1, WHITE);
        }
    }

    /** The bytes of map tile `col,row`, for sending and the delta comparison. */
    byte[] tile(int col, int row) {
        // px is one row-major image pw wide, so tile (col,row) starts at pixel (col*128, row*128).
        // Each call returns a new array.
        byte[] out = new byte[TILE * TILE];
        for (int y = 0; y < TILE; y++)
            System.arraycopy(px, (row * TILE + y) * pw + col * TILE, out, y * TILE, TILE);
        return out;
    }
}
