package tellarix.team;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shares a team's targets out among its bots, so a team with several targets splits up instead
 * of piling onto the nearest one. Each bot's share is read back through
 * {@link TeamManager#getAssignedTarget}. Bots are dealt out strongest first (by armour), so every
 * target gets a fair mix; the team's {@link TeamTactics.TargetPriority} decides which targets get
 * the extra bots.
 */
public final class TeamTargetBalancer {

    private TeamTargetBalancer() {}

    public static void rebalanceAll(MinecraftServer server) {
        for (TeamManager.BotTeam t : new ArrayList<>(TeamManager.allTeams())) share(server, t);
        TeamManager.pruneAssigned();
    }

    public static void rebalance(MinecraftServer server, String teamName) {
        TeamManager.BotTeam t = TeamManager.get(teamName);
        if (t != null) share(server, t);
    }

    /** True when the team's bots are split across several targets and this is one of them. */
    public static boolean isSplitTarget(MinecraftServer server, TeamManager.BotTeam team, String name) {
        if (team == null || name == null) return false;
        List<String> targets = targetsOf(team);
        if (targets.size() < 2) return false;
        for (String t : targets) if (t.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static void share(MinecraftServer server, TeamManager.BotTeam team) {
        Map<String, String> shares = new LinkedHashMap<>();
        List<String> targets = targetsOf(team);
        if (!targets.isEmpty()) {
            order(server, team.tactics.targetPriority, targets);
            List<String> bots = new ArrayList<>(team.getBotNames());
            Map<String, Integer> armour = new HashMap<>();
            for (String b : bots) {
                ServerPlayer p = server == null ? null : server.getPlayerList().getPlayerByName(b);
                armour.put(b, p == null ? 0 : p.getArmorValue());
            }
            bots.sort(Comparator.comparingInt((String b) -> -armour.get(b)).thenComparing(String.CASE_INSENSITIVE_ORDER));
            for (int i = 0; i < bots.size(); i++) shares.put(bots.get(i), targets.get(i % targets.size()));
        }
        TeamManager.assign(team, shares);
    }

    /** The names the team hunts: its targets, or the members of its target teams. */
    private static List<String> targetsOf(TeamManager.BotTeam team) {
        List<String> out = new ArrayList<>();
        switch (team.getMode()) {
            case SPECIFIC -> out.addAll(team.getTargetNames());
            case SPECIFIC_TEAMS -> {
                for (String tn : team.getTargetTeamNames()) {
                    TeamManager.BotTeam other = TeamManager.get(tn);
                    if (other == null || other == team) continue;
                    out.addAll(other.getPlayerNames());
                    out.addAll(other.getBotNames());
                }
            }
            default -> { }
        }
        return out;
    }

    /** Targets that come first get the extra bots when the bots don't divide evenly. */
    private static void order(MinecraftServer server, TeamTactics.TargetPriority priority, List<String> targets) {
        if (priority == TeamTactics.TargetPriority.LISTED || server == null) return;
        Map<String, Float> health = new HashMap<>();
        for (String t : targets) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(t);
            if (p != null) health.put(t, p.getHealth() + p.getArmorValue());
        }
        boolean weakest = priority == TeamTactics.TargetPriority.WEAKEST;
        // Offline targets go last either way.
        targets.sort(Comparator.comparing((String t) -> !health.containsKey(t))
                .thenComparing(t -> health.getOrDefault(t, 0f) * (weakest ? 1 : -1)));
    }
}
