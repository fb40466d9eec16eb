/*
 * Keeps name tag colours and tags of all online players in step with the team and tag settings.
 * onServerTick must run every server tick; it sweeps every 20 ticks, or on the next tick after
 * repaint sets the dirty flag. Each sweep snapshots all teams with their members in lower case,
 * then gives each player the colour of the first team listing them, or the global default, plus a
 * tag, and passes both to NameTagColour.apply.
 */
package tellarix.util;

import java.util.Locale;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.compat.McCompat;

public final class NameTagPainter {

    private static final int SWEEP_INTERVAL = 20;

    private NameTagPainter() {
    }

    private static int counter = 0;
    /**
     * Volatile so a repaint from another thread is seen; counter is only used by onServerTick.
     */
    private static volatile boolean dirty = false;

    public static void repaint() {
        dirty = true;
    }

    public static void onServerTick(MinecraftServer server) {
        if (server == null)
            return;
        // When dirty, ++counter is skipped; both counter and flag are reset before the sweep.
        if (!dirty && ++counter < SWEEP_INTERVAL)
            return;
        counter = 0;
        dirty = false;

        java.util.List<tellarix.team.TeamManager.BotTeam> teams = new java.util.ArrayList<>();
        java.util.List<Set<String>> members = new java.util.ArrayList<>();
        for (String teamName : tellarix.team.TeamManager.teamNames()) {
            tellarix.team.TeamManager.BotTeam t = tellarix.team.TeamManager.get(teamName);
            if (t == null)
                continue;
            teams.add(t);
            members.add(lowerMembers(t));
        }

        for (ServerPlayer p : server.getPlayerList().getPlayers())
            NameTagColour.apply(server, p, colourFor(p, teams, members), tagFor(p));
    }

    private static final java.util.Set<String> DEVS = java.util.Set.of("dev_one", "dev_two", "dev_three");

    /**
     * Null when tags are turned off.
     */
    private static NameTagColour.Tag tagFor(ServerPlayer p) {
        if (!tellarix.BotSettings.showTags)
            return null;
        // The "tellarix" entity tag takes precedence over a name match.
        if (McCompat.tags(p).contains("tellarix"))
            return NameTagColour.Tag.BOT;
        // Exact name match after lowercasing.
        return DEVS.contains(p.getName().getString().toLowerCase(Locale.ROOT)) ? NameTagColour.Tag.DEV : null;
    }

    /**
     * The first team listing the name wins; a team with no colour or "none" falls back to the
     * global default rather than checking later teams.
     */
    private static String colourFor(ServerPlayer p, java.util.List<tellarix.team.TeamManager.BotTeam> teams,
            java.util.List<Set<String>> members) {
        String lower = p.getName().getString().toLowerCase(Locale.ROOT);
        for (int i = 0; i < teams.size(); i++) {
            if (!members.get(i).contains(lower))
                continue;
            String c = teams.get(i).nameTagColour;
            return c == null || NameTagColour.NONE.equals(c)
                    ? tellarix.BotSettings.nameTagColour : c;
        }
        return tellarix.BotSettings.nameTagColour;
    }

    /**
     * Bots and players share one set, so names match without regard to case and without regard to
     * which list they came from.
     */
    private static Set<String> lowerMembers(tellarix.team.TeamManager.BotTeam t) {
        Set<String> out = new java.util.HashSet<>();
        for (String b : t.getBotNames())
            out.add(b.toLowerCase(Locale.ROOT));
        for (String pl : t.getPlayerNames())
            out.add(pl.toLowerCase(Locale.ROOT));
        return out;
    }
}
