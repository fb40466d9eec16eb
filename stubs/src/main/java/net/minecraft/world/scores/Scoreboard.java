// Stand-in for the Minecraft server (net.minecraft): the scoreboard's teams and which entry is on which team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps teams and their members in memory only, and has no way to remove a team, unlike the
 * server's scoreboard.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named '" + name + "' already exists");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayersTeam(String entry) {
        return teamsByPlayer.get(entry);
    }

    public boolean addPlayerToTeam(String entry, PlayerTeam team) {
        PlayerTeam old = getPlayersTeam(entry);
        if (old != null) removePlayerFromTeam(entry, old);
        teamsByPlayer.put(entry, team);
        return team.players.add(entry);
    }

    public void removePlayerFromTeam(String entry, PlayerTeam team) {
        if (getPlayersTeam(entry) != team)
            throw new IllegalStateException("Player is either on another team or not on any team");
        teamsByPlayer.remove(entry);
        team.players.remove(entry);
    }
}
