// Stand-in for the Minecraft server (net.minecraft): a scoreboard team (name, members, colour, prefix).
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Built without a scoreboard, so changes reach nobody.
 */
public class PlayerTeam {
    private final String name;
    final Set<String> players = new LinkedHashSet<>();
    private Optional<TeamColor> color = Optional.empty();
    private Component playerPrefix = Component.empty();
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Optional<TeamColor> getColor() { return color; }
    /**
     * Only stores the colour; the server's team also tells its scoreboard.
     */
    public void setColor(Optional<TeamColor> color) { this.color = color; }

    public void setPlayerPrefix(Component prefix) { this.playerPrefix = prefix == null ? Component.empty() : prefix; }

    public void setSeeFriendlyInvisibles(boolean see) { this.seeFriendlyInvisibles = see; }
}
