/*
 * Implements chat commands that give a bot team a shared skin, take it away, and report which
 * skins exist and who wears them. set and clear both find the team through resolve, change the
 * team's teamSkin field, save the settings, and then call TeamSkinManager to warm or revert the
 * skin. Each returns 1 on success and 0 on a failed lookup or check. list only reads the skin
 * folder and per-team counts; it changes nothing.
 */
package tellarix.nick;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import tellarix.SettingsPersistence;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;

/**
 * Chat-level admin controls for {@link TeamSkinManager}.
 *
 * <p>Team names resolve by exact lookup first, then a case-insensitive pass
 * over {@link TeamManager#teamNames()}.
 *
 * <p>{@link #set}/{@link #clear} persist through {@link SettingsPersistence}.
 */
public final class TeamSkinCli {

    /**
     * Only static members exist, so the private constructor stops anyone from creating an
     * instance.
     */
    private TeamSkinCli() {}

    /** Validates the skin file up front, then persists the choice and warms
     *  the skin so the first spawn doesn't wait on a cold MineSkin upload. */
    public static int set(CommandSourceStack src, String teamName, String skinName) {
        MinecraftServer server = src.getServer();
        TeamManager.BotTeam team = resolve(teamName);
        if (team == null) {
            src.sendFailure(VexText.literal(
                "[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        // This is an exact, case-sensitive match against the folder listing, and a miss returns 0
        // before any state changes.
        if (!SkinStorage.list(server, "tellarix_teamskins").contains(skinName)) {
            src.sendFailure(VexText.literal(
                "[TellaRix] No skin '§e" + skinName + ".png§r' in §e"
                    + "tellarix_teamskins/§r. Drop the PNG in there first."));
            return 0;
        }
        // The field is set before saving so that the saved settings hold the new skin.
        team.teamSkin = skinName;
        SettingsPersistence.save(server);
        TeamSkinManager.warm(server, skinName);
        int bots = team.getBotNames().size();
        // isReady is checked right after warm, and when it is false the user is told the first use
        // has to upload.
        String note = TeamSkinManager.isReady(skinName)
                ? "" : " §7(first use uploads to MineSkin — give it a moment)§r";
        src.sendSuccess(() -> VexText.literal(
            "[TellaRix] Team §e" + team.getName() + "§r is now wearing §e" + skinName
            + "§r — §e" + bots + "§r bot" + (bots == 1 ? "" : "s") + note + "."), true);
        return 1;
    }

    public static int clear(CommandSourceStack src, String teamName) {
        MinecraftServer server = src.getServer();
        TeamManager.BotTeam team = resolve(teamName);
        if (team == null) {
            src.sendFailure(VexText.literal(
                "[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        // Null and blank both mean there is no skin, so a second clear on the same team fails with
        // 0.
        if (team.teamSkin == null || team.teamSkin.isBlank()) {
            src.sendFailure(VexText.literal(
                "[TellaRix] Team §e" + team.getName() + "§r has no team skin."));
            return 0;
        }
        // An empty string, not null, marks a cleared skin, and the checks here treat both values
        // as unset.
        team.teamSkin = "";
        SettingsPersistence.save(server);
        TeamSkinManager.revert(server, team);
        src.sendSuccess(() -> VexText.literal(
            "[TellaRix] Team §e" + team.getName() + "§r is out of uniform."), true);
        return 1;
    }

    /** Every PNG dropped into {@code tellarix_teamskins} plus which teams are
     *  wearing what and how many of their online bots actually wear it. */
    public static int list(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        List<String> skins = SkinStorage.list(server, "tellarix_teamskins");
        if (skins.isEmpty()) {
            src.sendSuccess(() -> VexText.literal(
                "[TellaRix] No team skins yet. Drop a Minecraft skin PNG into §e"
                + "tellarix_teamskins/§r (next to your world's §e"
                + "tellarix_kits§r folder) and it will show up here."), false);
        } else {
            src.sendSuccess(() -> VexText.literal(
                "[TellaRix] Team skins in §etellarix_teamskins/§r: §f"
                + String.join("§7, §f", skins)), false);
        }
        // Teams without a skin are skipped, and a separator goes in only before the second and
        // later entries.
        StringBuilder worn = new StringBuilder();
        for (TeamManager.BotTeam t : TeamManager.allTeams()) {
            if (t.teamSkin == null || t.teamSkin.isBlank()) continue;
            if (worn.length() > 0) worn.append("§7, ");
            int on = TeamSkinManager.online(server, t);
            int in = TeamSkinManager.wearing(server, t);
            worn.append("§e").append(t.getName()).append("§7=§f").append(t.teamSkin)
                .append(in == on ? "§7 (" : "§c (")
                .append(in).append('/').append(on).append(" wearing)§r");
        }
        // The uniform line is sent only when at least one team has a skin.
        if (worn.length() > 0) {
            src.sendSuccess(() -> VexText.literal("[TellaRix] In uniform: " + worn), false);
        }
        return 1;
    }

    /**
     * An exact lookup comes first, then the first name in teamNames that matches ignoring case is
     * used. For example, "red" finds "Red" when there is no exact "red". A null name or no match
     * gives null, which callers report as an unknown team.
     */
    private static TeamManager.BotTeam resolve(String name) {
        if (name == null) return null;
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t != null) return t;
        for (String tn : TeamManager.teamNames()) {
            if (tn.equalsIgnoreCase(name)) return TeamManager.get(tn);
        }
        return null;
    }
}
