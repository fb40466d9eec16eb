package tellarix.gui.menu;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;

/** Builds one chat component that lays out the menu: art glyphs and text in the tellarix_ui fonts,
 *  each placed at a window x by moving a pen with shift glyphs. */
public final class MenuUi {
    /** Window x where the pen starts. */
    public static final int TITLE_X = 8;
    public static final int OX = TITLE_X - 80;
    public static final int OY = -9;
    public static final int W = 320;
    public static final int H = 240;

    static final String NAMESPACE = "tellarix_ui";

    static final char PANEL = 0xE200;

    // Private-use art glyphs.
    public static final char PILL_ON = 0xE300;
    public static final char PILL_OFF = 0xE301;
    public static final char CTRL_BOX = 0xE302;
    public static final char SIDE_SEL = 0xE303;
    public static final char BADGE = 0xE304;
    /** Chip backgrounds, one per width in {@link #CHIP_W}. */
    private static final char[] CHIP = {};
    private static final int[] CHIP_W = {24, 40, 56, 72, 88, 104};

    /** Pen advance of each art glyph. */
    public static final int PANEL_ADVANCE = 321;
    public static final int PILL_ADVANCE = 27;
    public static final int BOX_ADVANCE = 53;
    public static final int SEL_ADVANCE = 73;
    public static final int BADGE_ADVANCE = 21;

    /** Shift step sizes, largest first; NEG and POS hold the glyphs that move the pen left or right by each. */
    private static final int[] STEPS = {};
    private static final char[] NEG = {};
    private static final char[] POS = {};

    /** Style for a font in the ui namespace. */
    private static Style font(String name) {
        return Style.EMPTY.withFont(new FontDescription.Resource(
                Identifier.fromNamespaceAndPath(NAMESPACE, name)));
    }

    private static final Style SHIFT = font("shift");
    private static final Style UI = font("");

    private final MutableComponent out = Component.empty();
    private int pen = TITLE_X;

    /** Pixel advance of a string in the ui font, printables only, anything else is 6. */
    public static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += advance(s.charAt(i));
        return w;
    }

    private static int advance(char c) {
        return c < 0x20 || c > 0x7E ? 6 : "".charAt(c - 0x20) - 48;
    }

    /** Hard clip to pixel budget + ".", non-printables shown as "?". */
    public static String fit(String s, int max) {
        StringBuilder clean = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            clean.append(c >= 0x20 && c <= 0x7E ? c : '?');
        }
        String t = clean.toString();
        if (width(t) <= max) return t;
        int dot = advance('.');
        int i = 0, w = 0;
        while (i < t.length() && w + advance(t.charAt(i)) + dot <= max) w += advance(t.charAt(i++));
        return t.substring(0, i) + ".";
    }

    /** Moves the pen to windowX, greedily using the largest shift steps that fit. */
    private void moveTo(int windowX) {
        int d = windowX - pen;
        if (d == 0) return;
        char[] set = d < 0 ? NEG : POS;
        int left = Math.abs(d);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < STEPS.length; i++) {
            while (left >= STEPS[i]) { sb.append(set[i]); left -= STEPS[i]; }
        }
        out.append(Component.literal(sb.toString()).setStyle(SHIFT));
        pen = windowX;
    }

    /** Paint the menu background panel. */
    public MenuUi panel() {
        moveTo(OX);
        out.append(Component.literal(String.valueOf(PANEL)).setStyle(UI));
        pen += PANEL_ADVANCE;
        return this;
    }

    /** Text at window x in the font for row {@code y}. */
    public MenuUi text(int x, int y, String s, int rgb) {
        if (s == null || s.isEmpty()) return this;
        moveTo(x + OX);
        out.append(Component.literal(s).setStyle(font("" + y).withColor(TextColor.fromRgb(rgb))));
        pen += width(s);
        return this;
    }

    /** Right-anchored text. */
    public MenuUi textRight(int right, int y, String s, int rgb) {
        return s == null || s.isEmpty() ? this : text(right - width(s), y, s, rgb);
    }

    /** Place an art glyph in the font for row {@code y}, with its left at window x. */
    public MenuUi art(int x, int y, char glyph, int advance) {
        moveTo(x + OX);
        out.append(Component.literal(String.valueOf(glyph)).setStyle(font("" + y)));
        pen += advance;
        return this;
    }

    public MenuUi pill(int x, int y, boolean on) {
        return art(x, y, on ? PILL_ON : PILL_OFF, PILL_ADVANCE);
    }

    public static int chipWidthFor(String text) {
        int w = width(text) + 8;
        for (int cw : CHIP_W) if (cw >= w) return cw;
        return -1;
    }

    /** A chip background sized for {@code label}, with the label drawn on it; nothing if no chip is wide enough. */
    public MenuUi chip(int x, int y, String label, int rgb) {
        int want = chipWidthFor(label);
        if (want < 0) return this;
        int idx = 0;
        while (idx < CHIP_W.length - 1 && CHIP_W[idx] < want) idx++;
        art(x, y, CHIP[idx], CHIP_W[idx] + 1);
        return text(x + 4, y, label, rgb);
    }

    public Component build() {
        return out;
    }
}
