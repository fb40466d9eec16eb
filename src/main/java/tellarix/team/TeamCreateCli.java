/*
 * Roster handlers for team creation: tab-completion of bot and online player names, a roster
 * display, and commands to add, remove or clear bots and players. Bot names are matched
 * case-insensitively against BotManager's list and stored in that list's spelling. Bot edits copy
 * the team's names into an insertion-ordered set, change the copy and write it back whole with
 * setTeamBots. show, addBot and the clear handlers create the team if it is missing, while
 * removeBot and removePlayer fail on an unknown team. Every successful mutation saves settings
 * before replying.
 */
package tellarix.team;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.SettingsPersistence;
import tellarix.bot.BotManager;
import tellarix.gui.PlayerMenuHelper;
import tellarix.i18n.VexText;

/**
 * Command handlers for {@code /tellarix team create} and its roster editor ({@code addbot},
 * {@code removebot}, {@code addplayer}, {@code removeplayer}, and the clear commands).
 */
public final class TeamCreateCli {

    private TeamCreateCli() {}

    // ── Suggestions ──────────────────────────────────────────────────────────

    public static CompletableFuture<Suggestions> suggestBots(
            CommandSourceStack source,
            SuggestionsBuilder builder) {
        // Sorts a copy case-insensitively so suggestions come out alphabetical regardless of
        // capitalisation.
        List<String> names = new ArrayList<>(BotManager.getBotNames());
        names.sort(String::compareToIgnoreCase);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    public static CompletableFuture<Suggestions> suggestOnlineHumans(
            CommandSourceStack source,
            SuggestionsBuilder builder) {
        MinecraftServer server = source.getServer();
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Keeps only players that PlayerMenuHelper.isRealPlayer accepts and that are not
            // spectators.
            if (PlayerMenuHelper.isRealPlayer(p) && !p.isSpectator()) {
                names.add(p.getName().getString());
            }
        }
        names.sort(String::compareToIgnoreCase);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    // ── Read ────────────────────────────────────────────────────────────────

    /** Creates the team if needed, reports its roster and prints the follow-up add/remove commands. */
    public static int show(CommandSourceStack source, String teamName) {
        // Viewing a roster creates an empty team as a side effect. The following get is still
        // null-checked before use.
        TeamManager.getOrCreate(teamName);
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) return 0;

        // An empty list shows a dark gray "(none)"; otherwise names are white and separated by
        // gray commas.
        String bots = team.getBotNames().isEmpty()
                ? "§8(none)"
                : "§f" + String.join("§7, §f", team.getBotNames());
        String players = team.getPlayerNames().isEmpty()
                ? "§8(none)"
                : "§f" + String.join("§7, §f", team.getPlayerNames());
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Team §e" + teamName + "§r roster:"),
                false);
        source.sendSuccess(
                () -> VexText.literal("  bots = " + bots),
                false);
        source.sendSuccess(
                () -> VexText.literal("  players = " + players),
                false);
        source.sendSuccess(
                () -> VexText.literal("§8Use §e/tellarix team create " + teamName
                        + " addbot/removebot/addplayer/removeplayer§8."),
                false);
        return 1;
    }

    // ── Mutate ──────────────────────────────────────────────────────────────

    public static int addBot(CommandSourceStack source, String teamName, String botName) {
        // A bot counts as known if it is in BotManager's current list or BotManager reports its
        // name as tracked.
        if (!isKnownBot(botName)) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] No bot named '§e" + botName + "§r'. Spawn it first with §e/tellarix spawn§r."));
            return 0;
        }
        TeamManager.BotTeam team = TeamManager.getOrCreate(teamName);
        // The LinkedHashSet keeps the existing order, so a new bot is appended at the end.
        Set<String> bots = new LinkedHashSet<>(team.getBotNames());
        // The duplicate check ignores case: "alex" is rejected when "Alex" is already on the team.
        if (containsIgnoreCase(bots, botName)) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] §e" + botName + "§r is already on team §e" + teamName + "§r."));
            return 0;
        }
        // Adds the listed spelling when one exists, otherwise the stripped input, e.g. " Scout "
        // becomes "Scout".
        bots.add(resolveBotName(botName));
        TeamManager.setTeamBots(teamName, bots);
        // Drop any follow target the bot had before joining the team.
        BotManager.clearFollowTarget(resolveBotName(botName));
        persist(source);
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Added bot §e" + botName + "§r to team §e" + teamName + "§r."),
                false);
        return 1;
    }

    public static int removeBot(CommandSourceStack source, String teamName, String botName) {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(
                    VexText.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        Set<String> bots = new LinkedHashSet<>(team.getBotNames());
        // Finding the stored spelling lets "SCOUT" remove "Scout", since the set's own remove is
        // case-sensitive.
        String existing = findIgnoreCase(bots, botName);
        if (existing == null) {
            source.sendFailure(
                    VexText.literal("[TellaRix] §e" + botName + "§r is not on team §e" + teamName + "§r."));
            return 0;
        }
        bots.remove(existing);
        TeamManager.setTeamBots(teamName, bots);
        persist(source);
        source.sendSuccess(
                () -> VexText.literal(
                        "[TellaRix] Removed bot §e" + existing + "§r from team §e" + teamName + "§r."),
                false);
        return 1;
    }

    public static int addPlayer(CommandSourceStack source, String teamName, String playerName) {
        if (playerName == null || playerName.isBlank()) {
            source.sendFailure(VexText.literal("[TellaRix] Player name cannot be empty."));
            return 0;
        }
        // A player may belong to only one team. Re-adding a player to the team they are already on
        // passes this check.
        TeamManager.BotTeam other = TeamManager.getTeamForMember(playerName);
        if (other != null && !other.getName().equalsIgnoreCase(teamName)) {
            source.sendFailure(
                    VexText.literal("[TellaRix] §e" + playerName + "§r is on team §e" + other.getName()
                            + "§r. Remove them there first, or use §e/tellarix team leave§r."));
            return 0;
        }
        ServerPlayer live = BotManager.resolveNonBotPlayerByName(source.getServer(), playerName);
        // An online non-bot player supplies the exact in-game spelling; otherwise the typed name
        // is stored with surrounding whitespace stripped.
        String resolved = live != null ? live.getName().getString() : playerName.strip();
        TeamManager.addPlayerToTeam(teamName, resolved);
        persist(source);
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Added player §e" + resolved + "§r to team §e" + teamName + "§r."),
                false);
        return 1;
    }

    public static int removePlayer(CommandSourceStack source, String teamName, String playerName) {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(
                    VexText.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        // The stored spelling is passed on, so removal works whatever case was typed.
        String existing = findIgnoreCase(team.getPlayerNames(), playerName);
        if (existing == null) {
            source.sendFailure(
                    VexText.literal("[TellaRix] §e" + playerName + "§r is not on team §e" + teamName + "§r."));
            return 0;
        }
        TeamManager.removePlayerFromTeam(teamName, existing);
        persist(source);
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Removed player §e" + existing + "§r from team §e" + teamName + "§r."),
                false);
        return 1;
    }

    public static int clearBots(CommandSourceStack source, String teamName) {
        TeamManager.getOrCreate(teamName);
        // Clearing never fails: a missing team is created empty, and the command still returns 1.
        TeamManager.setTeamBots(teamName, List.of());
        persist(source);
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Cleared all bots from team §e" + teamName + "§r."),
                false);
        return 1;
    }

    public static int clearPlayers(CommandSourceStack source, String teamName) {
        TeamManager.getOrCreate(teamName);
        TeamManager.setTeamPlayers(teamName, List.of());
        persist(source);
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Cleared all players from team §e" + teamName + "§r."),
                false);
        return 1;
    }

    public static int clearRoster(CommandSourceStack source, String teamName) {
        TeamManager.getOrCreate(teamName);
        TeamManager.setTeamBots(teamName, List.of());
        TeamManager.setTeamPlayers(teamName, List.of());
        persist(source);
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Cleared full roster for team §e" + teamName + "§r."),
                false);
        return 1;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static void persist(CommandSourceStack source) {
        SettingsPersistence.save(source.getServer());
    }

    private static boolean isKnownBot(String name) {
        // Case-insensitive match against listed bots first, falling back to BotManager's
        // tracked-name check.
        return BotManager.getBotNames().stream().anyMatch(n -> n.equalsIgnoreCase(name))
                || BotManager.isTrackedBotName(name);
    }

    private static String resolveBotName(String name) {
        for (String n : BotManager.getBotNames()) {
            if (n.equalsIgnoreCase(name)) return n;
        }
        // Falls back to the stripped input when no listed bot matches, e.g. a bot that is tracked
        // but not in the current list.
        return name.strip();
    }

    private static boolean containsIgnoreCase(Set<String> set, String query) {
        return findIgnoreCase(set, query) != null;
    }

    private static String findIgnoreCase(Set<String> set, String query) {
        // A null query never matches, and null entries in the set are skipped. The first
        // case-insensitive match wins, returned in its stored spelling.
        if (query == null) return null;
        for (String s : set) {
            if (s != null && s.equalsIgnoreCase(query)) return s;
        }
        return null;
    }
}
