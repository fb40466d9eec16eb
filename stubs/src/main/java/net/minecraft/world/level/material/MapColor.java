// Stand-in for the Minecraft server (net.minecraft): map colours and their packed byte (colour id * 4 + brightness).
package net.minecraft.world.level.material;

/**
 * Carries only a colour id and no RGB value, unlike the server's class.
 */
public final class MapColor {
    public static final MapColor SNOW = new MapColor(8);
    public static final MapColor FIRE = new MapColor(4);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22);
    public static final MapColor COLOR_BLUE = new MapColor(25);
    public static final MapColor COLOR_RED = new MapColor(28);
    public static final MapColor COLOR_BLACK = new MapColor(29);
    public static final MapColor GOLD = new MapColor(30);
    public static final MapColor DIAMOND = new MapColor(31);
    public static final MapColor LAPIS = new MapColor(32);
    public static final MapColor EMERALD = new MapColor(33);
    public static final MapColor QUARTZ = new MapColor(14);
    public final int id;

    private MapColor(int id) { this.id = id; }

    public byte getPackedId(Brightness b) { return (byte) (id << 2 | b.id); }

    public enum Brightness {
        LOW(0), NORMAL(1), HIGH(2), LOWEST(3);

        public final int id;

        Brightness(int id) { this.id = id; }
    }
}
