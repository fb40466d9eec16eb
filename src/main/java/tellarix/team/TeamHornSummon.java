package tellarix.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.i18n.VexText;
import tellarix.nick.NickManager;

/**
 * The horn summon: a team bound to a player's goat horn forms up on that player when the horn is
 * blown, and stands down when it is blown again.
 */
public final class TeamHornSummon {

    /** The goat horn variants, as typed ("any" also matches every one). */
    public static final List<String> VARIANTS =
            List.of("ponder", "sing", "seek", "feel", "admire", "call", "yearn", "dream");

    /** The outcome of one blow: how many bots answered, and whether they formed up or stood down. */
    public record Blow(int count, boolean formedUp, String leader) {}

    /** Formed-up teams: lower-case team name -> the leader they follow. */
    private static final Map<String, String> SUMMONED = new HashMap<>();

    private TeamHornSummon() {}

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** "minecraft:Sing_Goat_Horn", "sing_goat_horn" and " SING " all become "sing". */
    public static String normalise(String s) {
        if (s == null) return "";
        String v = s.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("minecraft:")) v = v.substring("minecraft:".length());
        if (v.endsWith("_goat_horn")) v = v.substring(0, v.length() - "_goat_horn".length());
        return v;
    }

    public static boolean isValidVariant(String v) {
        return "any".equals(v) || VARIANTS.contains(v);
    }

    /** Drops the team's formed-up state (after a rebind or unbind). */
    public static void forget(String team) {
        if (team != null) SUMMONED.remove(key(team));
    }

    static boolean isFormedUp(String team) {
        return !SUMMONED.isEmpty() && SUMMONED.containsKey(key(team));
    }

    /** Forms the team's online bots up on the leader, or stands them down when already formed up. */
    public static Blow toggle(TeamManager.BotTeam team, String leader) {
        String k = key(team.getName());
        String prev = SUMMONED.remove(k);
        int n = 0;
        if (prev != null) {
            for (String b : team.getBotNames()) {
                if (!prev.equalsIgnoreCase(BotManager.getFollowTarget(b))) continue;
                BotManager.clearFollowTarget(b);
                n++;
            }
            return new Blow(n, false, prev);
        }
        MinecraftServer server = TellaRix.SERVER;
        TeamTactics tc = team.tactics;
        for (String b : team.getBotNames()) {
            if (b.equalsIgnoreCase(leader)) continue;
            ServerPlayer p = server == null ? null : BotManager.resolveTrackedBotPlayer(server, b);
            if (p == null || !p.isAlive()) continue;
            BotManager.setFollowTarget(b, leader, tc.hornFormation, tc.formationSize);
            n++;
        }
        SUMMONED.put(k, leader);
        return new Blow(n, true, leader);
    }

    /** Called for every item use: a goat horn blown by a team's horn player toggles that team. */
    public static void onUseItem(ServerPlayer sp, ItemStack stack) {
        String instrument = McCompat.instrumentId(stack);
        if (instrument == null) return;
        String variant = normalise(instrument);
        String who = NickManager.realName(sp);
        for (TeamManager.BotTeam t : new ArrayList<>(TeamManager.allTeams())) {
            TeamTactics tc = t.tactics;
            if (!tc.hornArmed() || !tc.hornPlayer.equalsIgnoreCase(who)) continue;
            if (!"any".equals(tc.hornType) && !tc.hornType.equals(variant)) continue;
            Blow blow = toggle(t, sp.getScoreboardName());
            sp.sendSystemMessage(VexText.literal(sp, "§6[TellaRix] §fTeam §e" + t.getName() + "§f "
                    + (blow.formedUp() ? "forms up on you (§a" + blow.count() + "§f bots)." : "stands down.")));
        }
    }
}
