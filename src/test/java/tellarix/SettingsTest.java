/*
 * Drives the /tellarix settings commands through typed lines and checks the results in the static
 * BotSettings fields and TeamManager teams. A global change cascades to teams that follow the
 * global value and skips teams holding an override. Values are parsed with units, clamped or
 * refused. The state is saved on stop and, after the statics are reset by hand, read back on the
 * next start in the same run folder.
 */
package tellarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.team.TeamManager;

/** Job 14: settings typed by an admin, per team, cascading, saved and loaded; the value rules behind them. */
class SettingsTest {
    @TempDir Path run;

    @Test
    void settingsCommandsCascadePersistAndComeBack() throws Exception {
        StandInServer s = TestServer.start(run);
        // The lines include one unknown key and one non-numeric distance; both must be refused
        // with a message and leave the settings as they were.
        String out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix settings list",
            "as Bob /tellarix settings retreat", "as Bob /tellarix settings retreat off",
            "as Bob /tellarix settings voicelinedistance 32", "as Bob /tellarix settings nosuchkey 3",
            "as Bob /tellarix settings voicelinedistance far", "/tellarix team create Red",
            "as Bob /tellarix settings retreat on");
        // The list runs before the change to 32, so it shows 48, the same value the statics are
        // reset to before the restart below.
        assertTrue(out.contains("§evoicelinedistance§r = §f48 blocks"), out);
        assertTrue(out.contains("[Bob] [TellaRix] Global §eretreat§r = §foff"), out);
        assertTrue(out.contains("Unknown setting '§enosuchkey§r'. Run §e/tellarix settings list§r for all keys."), out);
        assertTrue(out.contains("voicelinedistance must be a number from §e4§r to §e256§r blocks — got '§efar§r'."), out);
        assertEquals(32, BotSettings.voiceLineDistance);
        TeamManager.BotTeam red = TeamManager.get("Red");
        // Red is created while global retreat is off and has no override, so turning the global on
        // also turns Red's own field on.
        assertTrue(BotSettings.retreat && red.retreat, "a global change reaches a team without an override");

        // Setting retreat through the team command gives Red an override, so the next global
        // change reaches only teams without one.
        out = TestServer.lines(s, "as Bob /tellarix team Red settings retreat off", "as Bob /tellarix settings retreat on",
            "as Bob /tellarix tag on");
        assertFalse(red.retreat, "the team's own value is kept");
        assertTrue(out.contains("§fRed§7 keep(s) its own §eretreat"), out);
        assertTrue(BotSettings.showTags);
        s.tick(2);
        s.stop();
        // The saved file records the per-team overrides under an "overridden" key.
        assertTrue(Files.readString(run.resolve("tellarix_settings.json")).contains("\"overridden\""));

        // Everything the save should restore is reset in memory, so each assertion after the
        // restart passes only if the load brings it back.
        BotSettings.voiceLineDistance = 48;
        BotSettings.showTags = false;
        red.retreat = true;
        red.overriddenSettings.clear();
        s = TestServer.start(run);
        // Red is looked up again, so the checks read whatever the load registered under that name.
        red = TeamManager.get("Red");
        assertEquals(32, BotSettings.voiceLineDistance);
        assertTrue(BotSettings.showTags);
        assertFalse(red.retreat);
        assertTrue(red.overriddenSettings.contains("retreat"));
        // The "on → off" message shows that showTags came back on from the file before this
        // command turned it off.
        assertTrue(TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix tag off").contains("§etags§r: §fon §7→ §foff"));
        assertFalse(BotSettings.showTags);
        s.stop();
    }

    @Test
    void valuesAreParsedClampedOrRefused() throws Exception {
        StandInServer s = TestServer.start(run);
        // A trailing unit word is accepted: "8 hearts" stores 8.0.
        String out = TestServer.lines(s, "/tellarix settings retreattohealthreshold 8 hearts");
        assertEquals(8.0, BotSettings.retreatHealthHearts);
        // Each line tests one parsing rule: 11 hearts is clamped to 10, "8 chunks" drops its unit,
        // "dark blue" becomes dark_blue, "40%" becomes 40, and "ON" matches regardless of case.
        TestServer.lines(s, "/tellarix settings retreattohealthreshold 11", "/tellarix settings botsimulationdistance 8 chunks",
            "/tellarix settings nametagcolour dark blue", "/tellarix settings stunslamchance 40%", "/tellarix settings bunnyhop ON",
            "/tellarix settings attackrange 4.5");
        assertEquals(10.0, BotSettings.retreatHealthHearts, "hearts are kept to 0.5-10");
        assertEquals(8, BotSettings.botSimulationDistance);
        assertEquals("dark_blue", BotSettings.nameTagColour);
        assertEquals(40, BotSettings.difficultyParams.stunSlamChance);
        assertEquals(BotSettings.BunnyHopMode.ON, BotSettings.bunnyHopMode);
        // These three values are refused rather than clamped, each with its own message.
        out = TestServer.lines(s, "/tellarix settings attackrange 9", "/tellarix settings bunnyhop sideways",
            "/tellarix settings nametagcolour bogus");
        assertTrue(out.contains("attackrange must be between 1.0 and 6.0 blocks"), out);
        assertTrue(out.contains("Invalid bunnyhop '§esideways§r'. Use: off, on, smart."), out);
        assertTrue(out.contains("Unknown colour '§ebogus§r'"), out);
        // The 4.5 set earlier stays, so a refused value leaves the field untouched.
        assertEquals(4.5, BotSettings.attackRange, "a refused value changes nothing");
        assertEquals(BotSettings.BunnyHopMode.ON, BotSettings.bunnyHopMode);
        // "default" restores attackrange to 3.0, and turning backstab on turns stunSlam off.
        TestServer.lines(s, "/tellarix settings attackrange default", "/tellarix settings backstab on");
        assertEquals(3.0, BotSettings.attackRange);
        assertTrue(BotSettings.techniques.groundBackstab);
        assertFalse(BotSettings.techniques.stunSlam, "backstab and stunslam are alternatives");
        s.stop();
    }

    @Test
    void cascadeSkipsOverridesAndBotLeaveOnDeathAndCarriesAResolvedToggle() throws Exception {
        StandInServer s = TestServer.start(run);
        // Global retreat is off; Ay follows the global, while Bee gets an override with the same
        // value.
        TestServer.lines(s, "/tellarix settings retreat off", "/tellarix team create Ay", "/tellarix team create Bee",
            "/tellarix team Bee settings retreat off");
        TeamManager.BotTeam ay = TeamManager.get("Ay"), bee = TeamManager.get("Bee");
        // Ay's field is forced to true while the global stays false. The toggle flips the global
        // from false to true and hands that result to Ay. A toggle of Ay's own value would have
        // made it false.
        ay.retreat = true;
        String out = TestServer.lines(s, "/tellarix settings retreat toggle", "/tellarix settings botleaveondeath off");
        assertTrue(BotSettings.retreat);
        assertTrue(ay.retreat, "the toggle's result reaches the team, not a toggle of its own value");
        assertFalse(bee.retreat);
        assertFalse(BotSettings.botLeaveOnDeath);
        // The global botleaveondeath goes off, but both teams keep true, with or without an
        // override.
        assertTrue(ay.botLeaveOnDeath && bee.botLeaveOnDeath, "botleaveondeath never cascades");
        // Only Ay is listed, because Bee's override keeps it out of the cascade.
        assertTrue(out.contains("Also applied to §f1§7 team(s) that were following the global: §fAy§7."), out);
        s.stop();
    }
}
