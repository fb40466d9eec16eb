// Stand-in for the Minecraft server (net.minecraft.world.item): the sixteen dye colours.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** The id word, e.g. {@code light_blue}. */
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
