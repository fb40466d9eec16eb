/*
 * Implements the handlers behind the team targeting subcommands, plus the suggestion providers
 * that feed argument completion for them. Each command method resolves the team through
 * requireTeam, checks its input, and copies the current list into a LinkedHashSet. It then writes
 * the edited collection back through a TeamManager setter, saves all settings through persist, and
 * reports to the sender. Results follow the Brigadier convention of 1 for success and 0 for
 * failure. All team state lives in TeamManager; this class keeps none besides the suggestion
 * array.
 */
package tellarix.team;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.SettingsPersistence;
import tellarix.i18n.VexText;

/**
 * Command logic for {@code /tellarix team <name> targets …}.
 */
public final class TeamTargetsCli {

    /**
     * Only static entry points exist, so no instances are created.
     */
    private TeamTargetsCli() {}

    /**
     * These are the canonical spellings offered for completion; parseMode also accepts unsuggested
     * aliases such as stop, spec or allplayers.
     */
    public static final String[] MODE_SUGGESTIONS = {"none", "all", "specific", "teams"};

    // ── Suggestions ──────────────────────────────────────────────────────────

    public static CompletableFuture<Suggestions> suggestModes(
            CommandSourceStack source, SuggestionsBuilder builder) {
        // Offers the fixed mode words regardless of the sender or the team, so the source argument
        // is unused here.
        return SharedSuggestionProvider.suggest(MODE_SUGGESTIONS, builder);
    }

    /**
     * The team's own name is dropped case-insensitively, and the rest are sorted in natural String
     * order, so uppercase names come before lowercase ones.
     */
    public static CompletableFuture<Suggestions> suggestOtherTeams(
            CommandSourceStack source, SuggestionsBuilder builder, String selfTeam) {
        List<String> names = TeamManager.teamNames().stream()
                .filter(n -> !n.equalsIgnoreCase(selfTeam))
                .sorted()
                .toList();
        return SharedSuggestionProvider.suggest(names, builder);
    }

    /**
     * Only online, non-spectating players are offered, even though addTarget accepts any typed
     * name.
     */
    public static CompletableFuture<Suggestions> suggestAttackablePlayers(
            CommandSourceStack source, SuggestionsBuilder builder, String teamName) {
        MinecraftServer server = source.getServer();
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            String name = p.getName().getString();
            // Roster members are left out because addTarget would reject them anyway.
            if (TeamManager.isMemberOfTeam(teamName, name)) continue;
            names.add(name);
        }
        names.sort(String::compareToIgnoreCase);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    // ── Commands ─────────────────────────────────────────────────────────────

    public static int show(CommandSourceStack source, String teamName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;

        // This coloured label differs from the plain one from modeLabel, which is used only in
        // setMode's confirmation.
        TeamManager.TargetMode mode = team.getMode();
        String modeLabel = switch (mode) {
            case NONE -> "§cnone §8(stop)";
            case ALL_PLAYERS -> "§aall §8(attack everyone)";
            case SPECIFIC -> "§bspecific";
            case SPECIFIC_TEAMS -> "§9teams";
        };

        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Team §e" + teamName + "§r targeting:"), false);
        source.sendSuccess(() -> VexText.literal("  mode = " + modeLabel), false);
        source.sendSuccess(() -> VexText.literal(
                "  revenge = §f" + (team.isRevengeMode() ? "on" : "off")), false);

        // The stored lists are printed whenever non-empty, even if the current mode does not use
        // them, because setMode only clears them for NONE.
        if (!team.getTargetNames().isEmpty()) {
            source.sendSuccess(() -> VexText.literal(
                    "  targets = §f" + String.join("§7, §f", team.getTargetNames())), false);
        }
        if (!team.getTargetTeamNames().isEmpty()) {
            source.sendSuccess(() -> VexText.literal(
                    "  target_teams = §f" + String.join("§7, §f", team.getTargetTeamNames())), false);
        }

        source.sendSuccess(() -> VexText.literal(
                "§8Use §e/tellarix team " + teamName + " targets mode <none|all|specific|teams>"
                        + "§8, or §eadd/remove/addteam§8."), false);
        return 1;
    }

    public static int setMode(CommandSourceStack source, String teamName, String rawMode) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;

        // Aliases and case or separator differences are resolved here, so "Spec_Teams" and "teams"
        // both reach SPECIFIC_TEAMS.
        TeamManager.TargetMode mode = parseMode(rawMode);
        if (mode == null) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] Unknown mode '§e" + rawMode + "§r'. Use: none, all, specific, teams."));
            return 0;
        }

        // Only NONE wipes both lists; the other modes leave stored targets alone, so going from
        // all back to specific brings back the earlier player list.
        switch (mode) {
            case NONE -> {
                // Both lists are emptied before the mode is set to NONE.
                TeamManager.setTargets(teamName, List.of());
                TeamManager.setTargetTeams(teamName, List.of());
                TeamManager.setMode(teamName, TeamManager.TargetMode.NONE);
            }
            case ALL_PLAYERS -> TeamManager.setMode(teamName, TeamManager.TargetMode.ALL_PLAYERS);
            case SPECIFIC -> TeamManager.setMode(teamName, TeamManager.TargetMode.SPECIFIC);
            case SPECIFIC_TEAMS -> TeamManager.setMode(teamName, TeamManager.TargetMode.SPECIFIC_TEAMS);
        }

        // The in-memory change is applied first and then the full settings are saved for this
        // server.
        persist(source);
        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Team §e" + teamName + "§r mode set to §f" + modeLabel(mode) + "§r."), false);
        return 1;
    }

    public static int addTarget(CommandSourceStack source, String teamName, String playerName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;

        // Roster members are refused before the duplicate check, and the failure message names the
        // command that removes them.
        if (TeamManager.isMemberOfTeam(teamName, playerName)) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] §e" + playerName + "§r is on team §e" + teamName
                            + "§r's roster — cannot attack. Remove them with "
                            + "§e/tellarix team " + teamName + " members remove " + playerName + "§r."));
            return 0;
        }

        // The copy keeps insertion order and lets the edited set replace the whole list in one
        // setTargets call.
        Set<String> targets = new LinkedHashSet<>(team.getTargetNames());
        // The match rule comes from TeamManager.targetNamesContains rather than Set.contains, and
        // it is given the name as typed, before stripping.
        if (TeamManager.targetNamesContains(targets, playerName)) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] §e" + playerName + "§r is already a target."));
            return 0;
        }

        // The name is stored with surrounding whitespace stripped, so " Steve " is saved as
        // "Steve".
        targets.add(playerName.strip());
        TeamManager.setTargets(teamName, targets);
        persist(source);

        // The count appears only from two targets up: the first add prints none, and the second
        // prints "(2 targets)".
        int n = targets.size();
        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Team §e" + teamName + "§r now targeting §e" + playerName + "§r"
                        + (n >= 2 ? " §7(§f" + n + " §7targets)" : "") + "."), false);
        return 1;
    }

    public static int removeTarget(CommandSourceStack source, String teamName, String playerName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;

        // The presence check uses the same TeamManager match rule as addTarget.
        Set<String> targets = new LinkedHashSet<>(team.getTargetNames());
        if (!TeamManager.targetNamesContains(targets, playerName)) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] §e" + playerName + "§r is not in team §e" + teamName + "§r's target list."));
            return 0;
        }

        // Presence was confirmed just above, so toggling here removes the entry rather than adding
        // it.
        TeamManager.toggleTargetName(targets, playerName);
        TeamManager.setTargets(teamName, targets);
        persist(source);

        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Removed §e" + playerName + "§r from team §e" + teamName + "§r targets."), false);
        return 1;
    }

    public static int clearTargets(CommandSourceStack source, String teamName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;
        // Only player targets are cleared; the mode and the team targets are left as they are.
        TeamManager.setTargets(teamName, List.of());
        persist(source);
        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Cleared all player targets for team §e" + teamName + "§r."), false);
        return 1;
    }

    public static int addTargetTeam(CommandSourceStack source, String teamName, String otherTeam) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;

        // The self check is case-insensitive and runs before the existence check, so "RED"
        // targeting "red" fails with the self message.
        if (teamName.equalsIgnoreCase(otherTeam)) {
            source.sendFailure(VexText.literal("[TellaRix] A team cannot target itself."));
            return 0;
        }
        if (!TeamManager.exists(otherTeam)) {
            source.sendFailure(VexText.literal("[TellaRix] No team named '§e" + otherTeam + "§r'."));
            return 0;
        }

        // The stored spelling is the canonical one, not what was typed, and the duplicate check
        // below compares it case-insensitively.
        String other = TeamManager.canonicalName(otherTeam);
        Set<String> teams = new LinkedHashSet<>(team.getTargetTeamNames());
        if (findTeamIgnoreCase(teams, other) != null) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] Team §e" + other + "§r is already targeted."));
            return 0;
        }

        teams.add(other);
        TeamManager.setTargetTeams(teamName, teams);
        persist(source);
        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Team §e" + teamName + "§r now targets team §e" + other + "§r."), false);
        return 1;
    }

    public static int removeTargetTeam(CommandSourceStack source, String teamName, String otherTeam) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;

        Set<String> teams = new LinkedHashSet<>(team.getTargetTeamNames());
        // The lookup returns the stored spelling, so typing "red" removes a stored "Red" and the
        // message shows "Red".
        String existing = findTeamIgnoreCase(teams, otherTeam);
        if (existing == null) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] Team §e" + otherTeam + "§r is not in §e" + teamName + "§r's target list."));
            return 0;
        }

        teams.remove(existing);
        TeamManager.setTargetTeams(teamName, teams);
        persist(source);
        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Removed team §e" + existing + "§r from §e" + teamName + "§r targets."), false);
        return 1;
    }

    public static int clearTargetTeams(CommandSourceStack source, String teamName) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;
        // Only team targets are cleared; player targets and the mode stay.
        TeamManager.setTargetTeams(teamName, List.of());
        persist(source);
        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Cleared all team targets for §e" + teamName + "§r."), false);
        return 1;
    }

    public static int setRevenge(CommandSourceStack source, String teamName, String raw) {
        TeamManager.BotTeam team = requireTeam(source, teamName);
        if (team == null) return 0;
        boolean next;
        try {
            // The current flag is passed in so that "toggle" can flip it, and invalid input
            // arrives as an exception.
            next = parseBool(raw, team.isRevengeMode());
        } catch (IllegalArgumentException e) {
            // The exception message already holds the usage hint and is forwarded with the prefix.
            source.sendFailure(VexText.literal("[TellaRix] " + e.getMessage()));
            return 0;
        }
        TeamManager.setTeamRevengeMode(teamName, next);
        persist(source);
        source.sendSuccess(() -> VexText.literal(
                "[TellaRix] Team §e" + teamName + "§r revenge mode set to §f"
                        + (next ? "on" : "off") + "§r."), false);
        return 1;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static TeamManager.BotTeam requireTeam(CommandSourceStack source, String teamName) {
        // On a missing team the failure is sent here and null is returned; every caller then
        // returns 0 without sending anything more.
        if (!TeamManager.exists(teamName)) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] No team named '§e" + teamName + "§r'."));
            return null;
        }
        return TeamManager.get(teamName);
    }

    private static void persist(CommandSourceStack source) {
        // Each successful change triggers a full save, so a series of edits writes settings once
        // per command.
        SettingsPersistence.save(source.getServer());
    }

    private static TeamManager.TargetMode parseMode(String raw) {
        // A null input counts as an unknown mode, and the caller then reports it.
        if (raw == null) return null;
        // Normalising first means "All-Players" becomes "allplayers" and matches ALL_PLAYERS.
        return switch (normalize(raw)) {
            case "none", "stop", "off" -> TeamManager.TargetMode.NONE;
            case "all", "allplayers" -> TeamManager.TargetMode.ALL_PLAYERS;
            case "specific", "spec" -> TeamManager.TargetMode.SPECIFIC;
            case "teams", "specificteams", "specteams" -> TeamManager.TargetMode.SPECIFIC_TEAMS;
            default -> null;
        };
    }

    private static String modeLabel(TeamManager.TargetMode mode) {
        // These plain words match MODE_SUGGESTIONS, so the confirmation shows a spelling the user
        // can type again.
        return switch (mode) {
            case NONE -> "none";
            case ALL_PLAYERS -> "all";
            case SPECIFIC -> "specific";
            case SPECIFIC_TEAMS -> "teams";
        };
    }

    private static boolean parseBool(String raw, boolean current) {
        // "Enable", "YES" and "1" all normalise to on values, and only "toggle" depends on the
        // current state.
        return switch (normalize(raw)) {
            case "on", "true", "yes", "enable", "1" -> true;
            case "off", "false", "no", "disable", "0" -> false;
            case "toggle" -> !current;
            // An unknown word throws instead of returning a default, so setRevenge can report it
            // and keep the flag unchanged.
            default -> throw new IllegalArgumentException(
                    "Invalid value '§e" + raw + "§r'. Use: on, off, toggle.");
        };
    }

    private static String normalize(String raw) {
        // Locale.ROOT keeps lowercasing independent of the server locale, and removing hyphens and
        // underscores turns "Spec-Teams" into "specteams".
        return raw.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    }

    private static String findTeamIgnoreCase(Set<String> teams, String query) {
        // This linear case-insensitive scan returns the element as stored, or null when nothing
        // matches.
        for (String t : teams) if (t.equalsIgnoreCase(query)) return t;
        return null;
    }
}
