/*
 * Tests for TeamManager rules, target sharing by TeamTargetBalancer, FollowFormation slots and
 * TeamFormationOrders slot order. Most calls are static and made without a server, with null
 * passed where a server is taken. Each test uses its own team and bot names, since the static team
 * state is shared by every test in the run. Only the target mode test starts a server and drives
 * it by commands.
 */
package tellarix.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.StandInServer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;
import tellarix.bot.ai.FollowFormation;
import tellarix.team.TeamManager.TargetMode;

/** The rules under the team jobs: lookups ignoring case, target modes, target sharing, formation slots. */
class TeamRulesTest {
    @TempDir Path run;

    @Test
    void lookupsIgnoreCaseAndMembersBelongToOneTeam() {
        // Putting "newt" on Puma moves Newt off Lynx, since names match ignoring case.
        TeamManager.setTeamBots("Lynx", List.of("Mole", "Newt"));
        TeamManager.addPlayerToTeam("Lynx", "Olga");
        TeamManager.setTeamBots("Puma", List.of("newt"));
        assertSame(TeamManager.get("Lynx"), TeamManager.get("LYNX"));
        assertEquals("Lynx", TeamManager.canonicalName("lynx"));
        assertEquals(List.of("Mole"), List.copyOf(TeamManager.get("lynx").getBotNames()), "a bot is on one team only");
        assertEquals("Puma", TeamManager.getTeamForBot("NEWT").getName());
        assertEquals("Lynx", TeamManager.getTeamForMember("olga").getName());
        assertTrue(TeamManager.isMemberOfTeam("lynx", "MOLE"));

        // Olga moves from Lynx to Puma.
        TeamManager.addPlayerToTeam("Puma", "OLGA");
        assertFalse(TeamManager.isMemberOfTeam("Lynx", "Olga"), "a player is on one team only");
        // Newt and Olga are now both on Puma. Mole, on Lynx, counts as allied with Olga only once
        // Lynx lists Puma as an ally.
        assertTrue(TeamManager.isAlliedWithBot("Newt", "olga"));
        assertFalse(TeamManager.isAlliedWithBot("Mole", "Olga"));
        TeamManager.loadAllies("Lynx", List.of("puma"));
        assertTrue(TeamManager.isAlliedWithBot("Mole", "Olga"), "allied team");
        assertFalse(TeamManager.isAlliedWithBot("Stray", "Olga"), "a bot with no team has no allies");

        // Toggling CARL removes the stored Carl, and " Dan " is added trimmed.
        Set<String> names = new LinkedHashSet<>(List.of("Carl"));
        TeamManager.toggleTargetName(names, "CARL");
        TeamManager.toggleTargetName(names, " Dan ");
        assertEquals(Set.of("Dan"), names);
        assertTrue(TeamManager.targetNamesContains(names, "dAN"));
    }

    @Test
    void targetModeWordsAndRefusals() throws Exception {
        StandInServer s = TestServer.start(run);
        // "All-Players", with its hyphen and mixed case, is read as ALL_PLAYERS. Later, "spec" is
        // read as SPECIFIC and "specteams" as SPECIFIC_TEAMS.
        String out = TestServer.lines(s, "/tellarix team create Quail", "/tellarix team Quail targets mode All-Players");
        assertEquals(TargetMode.ALL_PLAYERS, TeamManager.get("Quail").getMode());
        TestServer.lines(s, "/tellarix team Quail targets mode spec", "/tellarix team Quail targets add Carl",
            "/tellarix team create Rail", "/tellarix team Quail targets addteam RAIL", "/tellarix team Quail targets mode specteams");
        assertEquals(TargetMode.SPECIFIC_TEAMS, TeamManager.get("Quail").getMode());
        assertEquals(List.of("Carl"), List.copyOf(TeamManager.get("Quail").getTargetNames()), "switching modes keeps the lists");
        // Added as RAIL but stored as Rail, the team's own spelling.
        assertEquals(List.of("Rail"), List.copyOf(TeamManager.get("Quail").getTargetTeamNames()), "the team's own spelling is stored");

        // Carl is already a target, so "carl" is refused. Wren is on no list and is no team, and
        // maybe is not a revenge value.
        out = TestServer.lines(s, "/tellarix team Quail targets mode sideways", "/tellarix team Quail targets add carl",
            "/tellarix team Quail targets removeteam Wren", "/tellarix team Quail revenge maybe", "/tellarix team Wren targets");
        assertTrue(out.contains("Unknown mode '§esideways§r'") && out.contains("§ecarl§r is already a target.")
            && out.contains("Team §eWren§r is not in §eQuail§r's target list.") && out.contains("Invalid value '§emaybe§r'")
            && out.contains("No team named '§eWren§r'."), out);
        // The current value is read rather than assumed, so the toggle check holds whatever the
        // default is.
        boolean revenge = TeamManager.get("Quail").isRevengeMode();
        TestServer.lines(s, "/tellarix team Quail revenge toggle", "/tellarix team Quail targets mode off");
        assertEquals(!revenge, TeamManager.get("Quail").isRevengeMode());
        assertEquals(TargetMode.NONE, TeamManager.get("Quail").getMode());
        assertTrue(TeamManager.get("Quail").getTargetNames().isEmpty() && TeamManager.get("Quail").getTargetTeamNames().isEmpty(), "none wipes both lists");
        s.stop();
    }

    @Test
    void targetsAreSharedOutAmongTheBots() {
        // Listed as Cy, Al, Bo, but the shares below run in name order: Al gets T1, Bo T2, Cy T1
        // again.
        TeamManager.setTeamBots("Rook", List.of("Cy", "Al", "Bo"));
        TeamManager.setMode("Rook", TargetMode.SPECIFIC);
        TeamManager.setTargets("Rook", List.of("T1", "T2"));
        TeamTargetBalancer.rebalanceAll(null);
        assertEquals(List.of("T1", "T2", "T1"), shares("Al", "Bo", "Cy"));
        TeamManager.BotTeam rook = TeamManager.get("Rook");
        // The split test matches t2 to T2 ignoring case.
        assertTrue(TeamTargetBalancer.isSplitTarget(null, rook, "t2"));

        TeamManager.setTeamBots("Swan", List.of("Dee"));
        TeamManager.setTeamPlayers("Swan", List.of("Eve"));
        // Rook is listed among its own targets but ignored; only Swan's player Eve and bot Dee are
        // shared out.
        TeamManager.setTargetTeams("Rook", List.of("Swan", "Rook"));
        TeamManager.setMode("Rook", TargetMode.SPECIFIC_TEAMS);
        TeamTargetBalancer.rebalanceAll(null);
        assertEquals(List.of("Eve", "Dee", "Eve"), shares("Al", "Bo", "Cy"), "the target team's members, never its own");

        // Only Al stays on Rook, in a mode that gives no shares, so neither Al nor Cy, now off the
        // team, has one.
        TeamManager.setTeamBots("Rook", List.of("Al"));
        TeamManager.setMode("Rook", TargetMode.ALL_PLAYERS);
        TeamTargetBalancer.rebalanceAll(null);
        assertEquals(List.of(), shares("Al", "Cy").stream().filter(t -> t != null).toList(), "no shares outside the two specific modes or off the team");
        assertFalse(TeamTargetBalancer.isSplitTarget(null, rook, "T1"));
    }

    /**
     * Each bot's share, or null where it has none.
     */
    private static List<String> shares(String... bots) {
        List<String> out = new ArrayList<>();
        for (String b : bots) out.add(TeamManager.getAssignedTarget(b));
        return out;
    }

    @Test
    void formationSlotsAreApartAndBehindTheLeader() {
        // The word V, with spaces round it, is read as WEDGE, and an unknown word gives NONE.
        assertEquals(FollowFormation.Type.WEDGE, FollowFormation.fromString(" V "));
        assertEquals(FollowFormation.Type.NONE, FollowFormation.fromString("zigzag"));
        Vec3 leader = new Vec3(10, 64, 10);
        for (FollowFormation.Type type : FollowFormation.Type.values()) {
            if (type == FollowFormation.Type.NONE) continue;
            int n = 7;
            List<Vec3> slots = new ArrayList<>();
            // Seven slots for a leader at (10, 64, 10) facing yaw 90.
            for (int i = 0; i < n; i++) slots.add(FollowFormation.slotWorldSpacedCentred(type, i, n, 3, leader, 90f, true, 2.0));
            Vec3 sum = Vec3.ZERO;
            for (int i = 0; i < n; i++) {
                sum = sum.add(slots.get(i));
                assertTrue(slots.get(i).distanceTo(leader) > 1, type + " keeps the leader's spot free");
                // Each pair of slots is checked once and must be more than a block apart.
                for (int j = 0; j < i; j++) assertTrue(slots.get(i).distanceTo(slots.get(j)) > 1, type + " slots " + i + "," + j);
                // Facing -x (yaw 90): behind the leader is +x.
                if (!FollowFormation.isCentred(type)) assertTrue(slots.get(i).x > leader.x, type + " slot " + i + " behind");
            }
            // For centred types, the mean of the seven slots lies within a block of the leader.
            if (FollowFormation.isCentred(type)) assertTrue(sum.scale(1.0 / n).distanceTo(leader) < 1, type + " sits around the leader");
        }

        TeamManager.setTeamBots("Vole", List.of("Amy", "Zed"));
        TeamManager.get("Vole").tactics.boss = "Zed";
        List<String> group = List.of("Amy", "Zed");
        // The boss, matched as "zed" ignoring case, takes slot 0 though listed second. Amy takes
        // slot 1, and Ned, outside the group, gets -1.
        assertEquals(0, TeamFormationOrders.slotIndex(null, "zed", "Bob", group, FollowFormation.Type.LINE, 0, true), "the boss takes the first slot");
        assertEquals(1, TeamFormationOrders.slotIndex(null, "Amy", "Bob", group, FollowFormation.Type.LINE, 0, true));
        assertEquals(-1, TeamFormationOrders.slotIndex(null, "Ned", "Bob", group, FollowFormation.Type.LINE, 0, true));
    }
}
