// Stand-in for the Minecraft server (net.minecraft): the colours a scoreboard team can have.
package net.minecraft.world.scores;

import java.util.List;

public enum TeamColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;

    public static final List<TeamColor> VALUES = List.of(values());
}
