package tellarix.panel;

/**
 * Plain 5x7 pixel font for the map control panel: upper and lower case letters, digits and the
 * punctuation the panel draws. Each glyph advances 6 units (5 plus a 1-unit gap).
 */
final class PanelFont {

    /** The characters that have a glyph, in the order of {@link #ROWS}. */
    private static final String CHARS =
          "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#%'()*+,-./:;<=>?@[]_|{}";

    /**
     * Seven rows per glyph, two hex digits a row; bit 4 (0x10) is the leftmost of the 5 columns.
     * For example A is 0E 11 11 1F 11 11 11: ".###.", "#...#", "#...#", "#####", then three "#...#".
     */
    private static final String ROWS =
          "0E11111F1111111E11111E11111E0E11101010110E1E11111111111E" // A B C D
        + "1F10101E10101F1F10101E1010100E11101711110F1111111F111111" // E F G H
        + "0E04040404040E0702020202120C111214181412111010101010101F" // I J K L
        + "111B1515111111111119151311110E11111111110E1E11111E101010" // M N O P
        + "0E11111115120D1E11111E1412110F10100E01011E1F040404040404" // Q R S T
        + "1111111111110E11111111110A041111111515150A11110A040A1111" // U V W X
        + "11110A040404041F01020408101F00000E010F110F10101E1111111E" // Y Z a b
        + "00000E1010110E01010F1111110F00000E111F100E0609081C080808" // c d e f
        + "000F11110F010E1010161911111104000C0404040E0200060202120C" // g h i j
        + "101012141814120C04040404040E00001A1515151500001619111111" // k l m n
        + "00000E1111110E00001E111E101000000F110F010100001619101010" // o p q r
        + "00000F100E011E08081C080809060000111111130D00001111110A04" // s t u v
        + "0000111115150A0000110A040A11000011110F010E00001F0204081F" // w x y z
        + "0E11131519110E040C040404040E0E11010204081F1F02040201110E" // 0 1 2 3
        + "02060A121F02021F101E0101110E0608101E11110E1F010204080808" // 4 5 6 7
        + "0E11110E11110E0E11110F01020C040404040400040A0A0000000000" // 8 9 ! "
        + "0A0A1F0A1F0A0A181902040813030404000000000002040808080402" // # % ' (
        + "080402020204080004150E1504000004041F040400000000000C0408" // ) * + ,
        + "0000001F00000000000000000C0C00010204081000000C0C000C0C00" // - . / :
        + "000C0C000C04080204081008040200001F001F000008040201020408" // ; < = >
        + "0E1101020400040E11010D15150E0E08080808080E0E02020202020E" // ? @ [ ]
        + "0000000000001F040404040404040204040804040208040402040408"; // _ | { }

    private static final boolean[][] GLYPHS = new boolean[CHARS.length()][];
    private static final boolean[] BLANK = new boolean[35];
    /** Drawn for characters without a glyph: a hollow box. */
    private static final boolean[] UNKNOWN = decode("1F11111111111F", 0);

    static {
        for (int i = 0; i < GLYPHS.length; i++) GLYPHS[i] = decode(ROWS, i * 14);
    }

    private PanelFont() {}

    /** 35 cells, 5 wide and 7 tall, row-major; true is a lit pixel. Shared: do not modify. */
    static boolean[] glyph(char ch) {
        if (ch == ' ') return BLANK;
        int i = CHARS.indexOf(ch);
        return i < 0 ? UNKNOWN : GLYPHS[i];
    }

    /** Width in units: 6 per character less the trailing gap, 0 for an empty string. */
    static int width(String s) {
        return s.isEmpty() ? 0 : 6 * s.length() - 1;
    }

    private static boolean[] decode(String hex, int at) {
        boolean[] g = new boolean[35];
        for (int y = 0; y < 7; y++) {
            int row = Integer.parseInt(hex.substring(at + 2 * y, at + 2 * y + 2), 16);
            for (int x = 0; x < 5; x++) g[y * 5 + x] = (row & (0x10 >> x)) != 0;
        }
        return g;
    }
}
