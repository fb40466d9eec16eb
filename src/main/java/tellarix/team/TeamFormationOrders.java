package tellarix.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;

/**
 * Carries out a team's battle orders ({@link TeamTactics}) for its bots: staying near the boss,
 * following it, protecting it and fighting its target, plus slot order and pace for bots in a
 * formation. Driven from each bot's tick through {@link #leashTarget}.
 */
public final class TeamFormationOrders {

    /** Escort leash used with maintainFormation when the team sets no regroup distance. */
    private static final double FORMATION_LEASH = 16.0;
    /** How long after the boss was hit the hitter still counts as its attacker. */
    private static final int PROTECT_TICKS = 100;

    /** Attack orders given here, by lower-case bot name. */
    private static final Map<String, String> ORDERS = new HashMap<>();
    /** Bots put on the boss's heels here, by lower-case bot name. */
    private static final Map<String, String> ESCORTS = new HashMap<>();

    private TeamFormationOrders() {}

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** True when the bot's attack target was set by its team's orders, not by a direct order. */
    public static boolean isTeamOrder(String bot, String attackTarget) {
        if (bot == null || attackTarget == null) return false;
        String o = ORDERS.get(key(bot));
        return o != null && o.equalsIgnoreCase(attackTarget);
    }

    /** The bot's team orders while its team uses a formation, a boss or a horn summon; else null. */
    public static TeamTactics tacticsFor(String bot) {
        TeamManager.BotTeam t = TeamManager.getTeamForBot(bot);
        if (t == null) return null;
        TeamTactics tc = t.tactics;
        boolean ordered = tc.formation != FollowFormation.Type.NONE || tc.hasBoss()
                || TeamHornSummon.isFormedUp(t.getName());
        return ordered ? tc : null;
    }

    /** How far an escorting bot may chase away from whoever it follows; 0 or less = no limit. */
    public static double regroupDistance(String bot, String followName) {
        TeamTactics tc = tacticsFor(bot);
        if (tc == null || followName == null) return 0;
        if (tc.regroupDistance > 0) return tc.regroupDistance;
        return tc.maintainFormation ? FORMATION_LEASH : 0;
    }

    /**
     * The boss this bot must run back to because it strayed beyond maxDistanceFromBoss, or null.
     * Once running back ({@code returning}), it keeps going until within half that distance.
     * Also gives the bot its follow and attack orders from the boss.
     */
    public static ServerPlayer leashTarget(MinecraftServer server, ServerPlayer bot, boolean returning) {
        String name = bot.getScoreboardName();
        TeamManager.BotTeam team = TeamManager.getTeamForBot(name);
        TeamTactics tc = team == null ? null : team.tactics;
        ServerPlayer boss = tc == null || !tc.hasBoss() || tc.boss.equalsIgnoreCase(name)
                ? null : BotManager.resolveTrackedBotPlayer(server, tc.boss);
        if (boss == null || !boss.isAlive()) {
            release(name);
            return null;
        }
        follow(name, tc, boss);
        attack(name, tc, boss);
        if (tc.maxDistanceFromBoss <= 0 || boss.level() != bot.level()) return null;
        double limit = returning ? tc.maxDistanceFromBoss * 0.5 : tc.maxDistanceFromBoss;
        return bot.distanceTo(boss) > limit ? boss : null;
    }

    /**
     * The bot's slot in its follow group, or -1 when it is not in the group. Slots go by name so
     * they stay put as the group changes order; a boss in the group takes the first slot.
     */
    public static int slotIndex(MinecraftServer server, String bot, String leader, List<String> aliveGroup,
                                FollowFormation.Type type, int rowWidth, boolean behindLeader) {
        if (aliveGroup == null || indexOf(aliveGroup, bot) < 0) return -1;
        List<String> order = new ArrayList<>(aliveGroup);
        order.sort(String.CASE_INSENSITIVE_ORDER);
        TeamManager.BotTeam t = TeamManager.getTeamForBot(bot);
        if (t != null && t.tactics.hasBoss()) {
            int b = indexOf(order, t.tactics.boss);
            if (b > 0) order.add(0, order.remove(b));
        }
        return indexOf(order, bot);
    }

    private static void follow(String name, TeamTactics tc, ServerPlayer boss) {
        String k = key(name);
        String bossName = boss.getScoreboardName();
        String current = BotManager.getFollowTarget(name);
        if (tc.followBoss) {
            if (current == null) {
                BotManager.setFollowTarget(name, bossName, tc.formation, tc.formationSize);
                ESCORTS.put(k, bossName);
            }
        } else if (ESCORTS.remove(k) != null && bossName.equalsIgnoreCase(current)) {
            BotManager.clearFollowTarget(name);
        }
    }

    private static void attack(String name, TeamTactics tc, ServerPlayer boss) {
        String want = null;
        if (tc.focusBossTarget) want = BotManager.currentTargetName(tc.boss);
        if (want == null && tc.protectBoss && boss.getLastHurtByMob() instanceof ServerPlayer hitter
                && hitter.isAlive() && !hitter.isSpectator()
                && boss.tickCount - boss.getLastHurtByMobTimestamp() <= PROTECT_TICKS) {
            want = hitter.getScoreboardName();
        }
        if (want != null && (want.equalsIgnoreCase(name) || TeamManager.isAlliedWithBot(name, want))) want = null;

        String k = key(name);
        String mine = ORDERS.get(k);
        String current = BotManager.getAttackTarget(name);
        if (want != null) {
            // A direct order from a player is never overridden.
            if (current != null && (mine == null || !current.equalsIgnoreCase(mine))) return;
            if (!want.equalsIgnoreCase(current)) BotManager.setAttackTarget(name, want);
            ORDERS.put(k, want);
        } else if (mine != null) {
            ORDERS.remove(k);
            if (mine.equalsIgnoreCase(current)) BotManager.clearAttackTarget(name);
        }
    }

    /** Takes back the orders given to a bot that is no longer under a boss. */
    private static void release(String name) {
        if (ORDERS.isEmpty() && ESCORTS.isEmpty()) return;
        String k = key(name);
        String mine = ORDERS.remove(k);
        if (mine != null && mine.equalsIgnoreCase(BotManager.getAttackTarget(name))) BotManager.clearAttackTarget(name);
        String boss = ESCORTS.remove(k);
        if (boss != null && boss.equalsIgnoreCase(BotManager.getFollowTarget(name))) BotManager.clearFollowTarget(name);
    }

    private static int indexOf(List<String> list, String name) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).equalsIgnoreCase(name)) return i;
        return -1;
    }
}
