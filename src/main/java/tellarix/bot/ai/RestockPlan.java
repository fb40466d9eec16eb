package tellarix.bot.ai;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a regear restocks to: item id (e.g. {@code minecraft:golden_apple}) → the count to carry.
 * There is one global plan (team {@code null}) and an optional plan per team; a team with no
 * entries of its own follows the global one.
 */
public final class RestockPlan {

    private static volatile Map<String, Integer> global = Map.of();
    /** Keyed by lower-case team name; only teams with entries are kept. */
    private static final Map<String, Map<String, Integer>> TEAMS = new ConcurrentHashMap<>();

    private RestockPlan() {}

    /** The plan stored for {@code team} ({@code null} = the global plan), in its saved order.
     *  A team without its own plan gives an empty map. The map is read-only. */
    public static Map<String, Integer> view(String team) {
        if (team == null) return global;
        return TEAMS.getOrDefault(team.toLowerCase(Locale.ROOT), Map.of());
    }

    /** The plan a bot restocks to: its team's own plan, else the global one. */
    public static Map<String, Integer> forBot(String botName) {
        tellarix.team.TeamManager.BotTeam team = tellarix.team.TeamManager.getTeamForBot(botName);
        Map<String, Integer> own = team != null ? view(team.getName()) : Map.of();
        return own.isEmpty() ? global : own;
    }

    /** Replaces the plan of {@code team} ({@code null} = global). Blank ids and counts below 1 are
     *  dropped; an empty plan clears a team's own plan. */
    public static void load(String team, Map<String, Integer> plan) {
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();
        if (plan != null) {
            plan.forEach((id, n) -> {
                if (id != null && !id.isBlank() && n != null && n > 0) m.put(id.trim(), n);
            });
        }
        Map<String, Integer> frozen = Collections.unmodifiableMap(m);
        if (team == null) global = frozen;
        else if (m.isEmpty()) TEAMS.remove(team.toLowerCase(Locale.ROOT));
        else TEAMS.put(team.toLowerCase(Locale.ROOT), frozen);
    }
}
