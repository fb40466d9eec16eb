/*
 * Command handlers that read and edit a named team's TeamTactics battle orders: formation, boss,
 * horn summon and boolean flags. Each public handler first resolves the team through the team
 * helper and returns 0 at once when it yields null. Edits change the team's tactics object in
 * place, then save settings, then send a success message and return 1. The horn handlers also call
 * TeamHornSummon.forget for the team name whenever the binding changes. Neither show nor
 * blowHornNow saves settings.
 */
package tellarix.team;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import tellarix.SettingsPersistence;
import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.i18n.VexText;

/**
 * Handlers for editing a team's {@link TeamTactics} battle orders, and showing them.
 *
 * <p>Every mutation resolves the team through {@link TeamManager} and persists via
 * {@link SettingsPersistence#save}.
 */
public final class TeamCommand {

    private TeamCommand() {}

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static TeamManager.BotTeam team(CommandSourceStack source, String name) {
        // Sends the failure message itself and returns null when no team has this name, so callers
        // only need to check for null and return 0.
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t == null) {
            source.sendFailure(VexText.literal("[TellaRix] No team named '" + name + "'."));
        }
        return t;
    }

    // ── show ──────────────────────────────────────────────────────────────────

    /** Prints the team's battle orders. */
    public static int show(CommandSourceStack source, String name) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;
        TeamTactics tc = t.tactics;

        StringBuilder sb = new StringBuilder("[TellaRix] Battle orders for \u00a7e" + name + "\u00a7r:");
        // Enum names are lowercased with Locale.ROOT so the output does not depend on the server's
        // default locale. Spacing and speed keep one decimal, e.g. a speed of 1.0 prints as
        // "1.0x".
        sb.append("\n  formation \u00a7e").append(tc.formation.name().toLowerCase(java.util.Locale.ROOT))
                .append("\u00a7r  size \u00a7e").append(tc.formationSize)
                .append("\u00a7r  spacing \u00a7e").append(String.format(java.util.Locale.ROOT, "%.1f", tc.spacing))
                .append("\u00a7r  speed \u00a7e").append(String.format(java.util.Locale.ROOT, "%.1fx", tc.movementSpeed));
        // Prints "none" whenever hasBoss() is false, rather than the stored boss field.
        sb.append("\n  boss \u00a7e").append(tc.hasBoss() ? tc.boss : "none")
                .append("\u00a7r  protect \u00a7e").append(tc.protectBoss)
                .append("\u00a7r  focusTarget \u00a7e").append(tc.focusBossTarget)
                .append("\u00a7r  follow \u00a7e").append(tc.followBoss);
        sb.append("\n  shields \u00a7e").append(tc.shieldBehaviour.name().toLowerCase(java.util.Locale.ROOT))
                .append("\u00a7r  ranged \u00a7e").append(tc.rangedPositioning.name().toLowerCase(java.util.Locale.ROOT))
                .append("\u00a7r  priority \u00a7e").append(tc.targetPriority.name().toLowerCase(java.util.Locale.ROOT));
        // The casts drop the fractional part, e.g. a regroup distance of 12.9 prints as 12. The
        // horn shows "type by player" only when hornArmed() is true, otherwise "off".
        sb.append("\n  regroup \u00a7e").append((int) tc.regroupDistance)
                .append("\u00a7r  maxFromBoss \u00a7e").append((int) tc.maxDistanceFromBoss)
                .append("\u00a7r  horn \u00a7e").append(tc.hornArmed() ? tc.hornType + " by " + tc.hornPlayer : "off");

        String out = sb.toString();
        // The text is built into an effectively final string first so the supplier lambda can
        // capture it.
        source.sendSuccess(() -> VexText.literal(out), false);
        return 1;
    }

    // ── formation ────────────────────────────────────────────────────────────

    /** Sets the team's formation shape and, when {@code size > 0}, its size. */
    public static int setFormation(CommandSourceStack source, String name, String shape, int size) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;

        FollowFormation.Type f = FollowFormation.fromString(shape);
        // A NONE result is accepted only when the input is one of the isNoneWord spellings. Any
        // other input that yields NONE is reported as an unknown formation, and nothing is
        // changed.
        if (f == FollowFormation.Type.NONE && !isNoneWord(shape)) {
            source.sendFailure(VexText.literal("[TellaRix] Unknown formation '\u00a7e" + shape
                    + "\u00a7r'. Try: none, " + String.join(", ", FollowFormation.names()) + "."));
            return 0;
        }
        t.tactics.formation = f;
        // A size of zero or less keeps the current formationSize, so callers can pass 0 to change
        // only the shape.
        if (size > 0) t.tactics.formationSize = size;
        SettingsPersistence.save(source.getServer());

        source.sendSuccess(() -> VexText.literal("[TellaRix] Team \u00a7e" + name + "\u00a7r formation: \u00a7e"
                + f.name().toLowerCase(java.util.Locale.ROOT) + "\u00a7r (size " + t.tactics.formationSize + ")."), false);
        return 1;
    }

    private static boolean isNoneWord(String s) {
        // Null becomes an empty string, which matches none of the four words. Trimming and
        // lowercasing let input such as " Off " match.
        String v = s == null ? "" : s.trim().toLowerCase(java.util.Locale.ROOT);
        return v.equals("none") || v.equals("off") || v.equals("clear") || v.equals("free");
    }

    // ── boss ─────────────────────────────────────────────────────────────────

    /** Sets the team's boss bot; a null or blank name clears it. */
    public static int setBoss(CommandSourceStack source, String name, String botName) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;

        // A blank name clears the boss by storing an empty string rather than null.
        if (botName == null || botName.isBlank()) {
            t.tactics.boss = "";
            SettingsPersistence.save(source.getServer());
            source.sendSuccess(() -> VexText.literal("[TellaRix] Team \u00a7e" + name + "\u00a7r has no boss."), false);
            return 1;
        }

        // Resolution returns null when no bot matches. The next check also requires the resolved
        // bot to be on this team's roster, compared case-insensitively.
        String resolved = BotManager.resolveCanonicalBotName(botName);
        if (resolved == null) {
            source.sendFailure(VexText.literal("[TellaRix] No bot named '\u00a7e" + botName + "\u00a7r'."));
            return 0;
        }
        // The boss must be a bot on this team.
        if (t.getBotNames().stream().noneMatch(n -> n.equalsIgnoreCase(resolved))) {
            source.sendFailure(VexText.literal("[TellaRix] \u00a7e" + resolved
                    + "\u00a7r is not on team \u00a7e" + name + "\u00a7r. Add it first."));
            return 0;
        }

        // Stores the canonical spelling returned by resolveCanonicalBotName, not the typed name.
        t.tactics.boss = resolved;
        SettingsPersistence.save(source.getServer());
        source.sendSuccess(() -> VexText.literal("[TellaRix] \u00a7e" + resolved
                + "\u00a7r is now the boss of team \u00a7e" + name + "\u00a7r."), false);
        return 1;
    }

    // ── horn ─────────────────────────────────────────────────────────────────

    /**
     * Binds the horn summon: the player whose horn the team answers, the goat horn variant and,
     * when {@code shape} is given, the formation to form up in.
     */
    public static int setHorn(CommandSourceStack source, String name, String player, String variant, String shape) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;

        // The normalised form is both what gets validated and what is stored in hornType.
        String v = TeamHornSummon.normalise(variant);
        if (!TeamHornSummon.isValidVariant(v)) {
            source.sendFailure(VexText.literal("[TellaRix] '\u00a7e" + variant
                    + "\u00a7r' is not a goat horn. Try: any, " + String.join(", ", TeamHornSummon.VARIANTS) + "."));
            return 0;
        }

        // A null player is stored as an empty string, never null.
        t.tactics.hornPlayer = player == null ? "" : player;
        t.tactics.hornType = v;

        // A null or blank shape leaves hornFormation unchanged. Unlike setFormation, a NONE result
        // is always rejected here, with no exception for the none words.
        if (shape != null && !shape.isBlank()) {
            FollowFormation.Type f = FollowFormation.fromString(shape);
            if (f == FollowFormation.Type.NONE) {
                source.sendFailure(VexText.literal("[TellaRix] '\u00a7e" + shape
                        + "\u00a7r' is not a formation. Try: " + String.join(", ", FollowFormation.names()) + "."));
                return 0;
            }
            t.tactics.hornFormation = f;
        }
        TeamHornSummon.forget(name);
        SettingsPersistence.save(source.getServer());

        // Reports the current hornFormation, which is the previously stored one when no shape was
        // given.
        String shown = t.tactics.hornFormation.name().toLowerCase(java.util.Locale.ROOT);
        source.sendSuccess(() -> VexText.literal("[TellaRix] Team \u00a7e" + name
                + "\u00a7r answers \u00a7e" + v + "\u00a7r horns blown by \u00a7e"
                + t.tactics.hornPlayer + "\u00a7r \u2014 forming up in \u00a7e" + shown + "\u00a7r."), false);
        return 1;
    }

    /** Unbinds the team's horn summon. */
    public static int clearHorn(CommandSourceStack source, String name) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;

        // Only the player and type are emptied. hornFormation stays set, so a later setHorn
        // without a shape reuses it.
        t.tactics.hornPlayer = "";
        t.tactics.hornType = "";
        TeamHornSummon.forget(name);
        SettingsPersistence.save(source.getServer());

        source.sendSuccess(() -> VexText.literal("[TellaRix] Team \u00a7e" + name
                + "\u00a7r no longer answers a horn."), false);
        return 1;
    }

    /**
     * Toggles the horn summon right now. Run as a player, that player is the leader; otherwise the
     * team's bound horn player is used.
     */
    public static int blowHornNow(CommandSourceStack source, String name) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;

        // getPlayer() is null when the command runs from a non-player source such as the console;
        // in that case the bound horn player leads.
        ServerPlayer who = source.getPlayer();
        String leader = who != null ? who.getName().getString() : t.tactics.hornPlayer;
        if (leader == null || leader.isBlank()) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] Run this as a player, or bind a horn player first."));
            return 0;
        }

        // The returned Blow tells whether bots formed up or stood down, and how many were
        // affected.
        TeamHornSummon.Blow blow = TeamHornSummon.toggle(t, leader);
        int n = blow.count();
        if (blow.formedUp()) {
            source.sendSuccess(() -> VexText.literal("[TellaRix] \u00a7a" + n + "\u00a7r bot(s) of team \u00a7e"
                    + name + "\u00a7r forming up on \u00a7e" + blow.leader() + "\u00a7r."), false);
        } else {
            source.sendSuccess(() -> VexText.literal("[TellaRix] \u00a7a" + n + "\u00a7r bot(s) of team \u00a7e"
                    + name + "\u00a7r standing down."), false);
        }
        // Returns 0 when no bot was affected, even though a success message was still sent.
        return n > 0 ? 1 : 0;
    }

    // ── toggles ──────────────────────────────────────────────────────────────

    /** Sets one of the boolean battle-order flags. */
    public static int setToggle(CommandSourceStack source, String name, String key, boolean value) {
        TeamManager.BotTeam t = team(source, name);
        if (t == null) return 0;

        TeamTactics tc = t.tactics;
        // Keys match exactly, so "protectBoss" falls through to the unknown-toggle branch. An
        // unknown key returns 0 before anything is saved.
        switch (key) {
            case "protectboss" -> tc.protectBoss = value;
            case "focusbosstarget" -> tc.focusBossTarget = value;
            case "followboss" -> tc.followBoss = value;
            case "maintainformation" -> tc.maintainFormation = value;
            case "retreatwhenlow" -> tc.retreatWhenLow = value;
            default -> {
                source.sendFailure(VexText.literal("[TellaRix] Unknown toggle '" + key + "'."));
                return 0;
            }
        }
        SettingsPersistence.save(source.getServer());
        source.sendSuccess(() -> VexText.literal("[TellaRix] Team \u00a7e" + name + "\u00a7r "
                + key + ": \u00a7e" + value + "\u00a7r."), false);
        return 1;
    }
}
