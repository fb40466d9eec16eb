package tellarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import net.kyori.adventure.key.Key;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import tellarix.gui.TellaRixSettingsMenu;
import tellarix.net.SettingsClick;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamManager;

/** Jobs 15 and 16 on one server: difficulty and play styles, per-bot effective settings, the settings screens. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DifficultyAndScreensTest {
    StandInServer s;
    ServerPlayer bob;

    @BeforeAll
    void start(@TempDir Path run) throws Exception {
        s = TestServer.start(run);
        TestServer.lines(s, "join Bob 0.5 64 3", "/op Bob", "/tellarix spawn Botty", "/tellarix spawn Botte", "tick 20",
            "/tellarix team create Red addbot Botty");
        bob = s.server().getPlayerList().getPlayerByName("Bob");
    }

    @AfterAll
    void stop() {
        s.stop();
    }

    @Test
    void difficultyPresetsAndPlayStylesReachEachBot() {
        String out = TestServer.lines(s, "as Bob /tellarix difficulty preset medium", "as Bob /tellarix difficulty accuracy 90",
            "as Bob /tellarix teamdifficulty Red preset easy", "as Bob /tellarix teamplaystyle Red aggressive",
            "as Bob /tellarix difficulty list");
        assertTrue(out.contains("§eaccuracy§r Accuracy: §f90%"), out);
        assertEquals(BotSettings.Difficulty.MEDIUM, BotSettings.difficulty);
        EffectiveSettings red = EffectiveSettings.of("Botty"), loner = EffectiveSettings.of("Botte");
        assertEquals(BotSettings.Difficulty.EASY, red.difficulty());
        assertEquals(0.15, red.difficultyParams().accuracy);
        assertEquals(BotSettings.PlayStyle.AGGRESSIVE, red.playStyle());
        assertEquals(0.9, loner.difficultyParams().accuracy);
        assertEquals(7, loner.difficultyParams().reactionMaxTicks, "the rest of the medium preset");
        assertEquals(BotSettings.PlayStyle.DEFAULT, loner.playStyle());
    }

    @Test
    void effectiveSettingsTakeTheBotThenTheTeamThenTheGlobal() {
        DifficultyParams own = DifficultyParams.forPreset(BotSettings.Difficulty.PERFECT);
        BotSettings.botDifficulties.put("botty", own);
        EffectiveSettings.invalidate();
        assertSame(own, EffectiveSettings.of("Botty").difficultyParams(), "a bot's own difficulty beats its team's");
        BotSettings.botDifficulties.clear();
        EffectiveSettings.invalidate();
        assertSame(TeamManager.get("Red").difficultyParams, EffectiveSettings.of("Botty").difficultyParams());
        assertSame(BotSettings.difficultyParams, EffectiveSettings.of("Botte").difficultyParams());

        TestServer.lines(s, "/tellarix settings retreat on", "/tellarix teamplaystyle Red aggressive");
        assertFalse(EffectiveSettings.of("Botty").retreat(), "an aggressive bot does not retreat");
        assertTrue(EffectiveSettings.of("Botte").retreat());
        TestServer.lines(s, "/tellarix team Red orders retreatwhenlow true");
        assertTrue(EffectiveSettings.of("Botty").retreat(), "a team order beats the play style");
        TestServer.lines(s, "/tellarix team Red orders retreatwhenlow false");
    }

    @Test
    void knobsStepWithinRangeAndKeepTheReactionRangeOrdered() {
        DifficultyParams p = DifficultyParams.forPreset(BotSettings.Difficulty.HARD);
        DifficultyKnobs.Knob acc = DifficultyKnobs.byKey("Accuracy"), crit = DifficultyKnobs.byKey("crit_threshold");
        assertEquals("75%", DifficultyKnobs.step(p, acc, true, false));
        assertEquals("100%", DifficultyKnobs.step(p, acc, true, true));
        assertEquals("100%", DifficultyKnobs.step(p, acc, true, false));
        for (int i = 0; i < 3; i++) DifficultyKnobs.step(p, crit, true, false);
        assertEquals(0.0, p.critThreshold, "steps do not drift");
        DifficultyKnobs.step(p, DifficultyKnobs.byKey("reaction-min"), true, true);
        assertEquals(6, p.reactionMaxTicks, "moving min past max drags max along");
        assertEquals("200ms", DifficultyKnobs.set(p, DifficultyKnobs.byKey("shieldreaction"), "200ms"));
        assertEquals("0.5s", DifficultyKnobs.set(p, DifficultyKnobs.byKey("potinterval"), "0.5s"));
        assertThrows(IllegalArgumentException.class, () -> DifficultyKnobs.set(p, acc, "lots"));
        assertEquals(null, DifficultyKnobs.byKey("nope"));
    }

    @Test
    void settingsScreensChangeSettings() {
        TestServer.lines(s, "/tellarix team create Blue", "as Bob /tellarix settings");
        EmbeddedChannel ch = (EmbeddedChannel) bob.connection.connection.channel;
        Object sent = null;
        for (Object m; (m = ch.readOutbound()) != null; ) sent = m;
        assertInstanceOf(ClientboundShowDialogPacket.class, sent, "the dialog is shown");

        java.util.List<String> keys = SettingsCli.entries(GameplaySettingsScope.global()).stream().map(SettingsCli.Entry::key).toList();
        int retreat = keys.indexOf("retreat");
        TestServer.lines(s, "/tellarix settings retreat off");
        submit(Map.of("vxgo", "stay", "vxpage", "0", "s" + retreat, "on"));
        assertTrue(BotSettings.retreat, "the submitted form changes the setting");

        submit(Map.of("vxgo", "chest"));
        boolean armour = BotSettings.equipArmor;
        bob.containerMenu.clicked(keys.indexOf("equiparmor"), 0, ContainerInput.PICKUP, bob);
        assertNotEquals(armour, BotSettings.equipArmor, "the global chest menu toggles on click");
        TestServer.lines(s, "as Bob /tellarix team Blue settings");
        assertInstanceOf(TellaRixSettingsMenu.class, bob.containerMenu);
        TeamManager.BotTeam blue = TeamManager.get("Blue");
        boolean blueRetreat = blue.retreat;
        bob.containerMenu.clicked(retreat, 0, ContainerInput.PICKUP, bob);
        assertNotEquals(blueRetreat, blue.retreat, "the team chest menu changes the team");
        assertTrue(BotSettings.retreat);

        bob.getBukkitEntity().addChannel("tellarix:settings");
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SettingsClick.CODEC.encode(buf, new SettingsClick("revengemode", true, false));
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        boolean revenge = BotSettings.revengeMode;
        Bukkit.getServer().getMessenger().dispatchIncomingMessage(bob.getBukkitEntity(), "tellarix:settings_click", bytes);
        s.tick(1);
        assertNotEquals(revenge, BotSettings.revengeMode);
        assertEquals("tellarix:settings", bob.getBukkitEntity().getSentPluginMessages().getLast().channel(), "a fresh snapshot");

        assertTrue(TestServer.lines(s, "as Bob /tellarix panel").contains("[Bob] [TellaRix] You got the control panel."));
        ItemFrame frame = new ItemFrame(bob.level(), new BlockPos(0, 65, 0), Direction.SOUTH);
        frame.setItem(bob.getInventory().getItem(0), false);
        bob.level().addFreshEntity(frame);
        assertNotEquals(BotSettings.Difficulty.EASY, BotSettings.difficulty);
        // Home page: DIFFICULTY button, then its EASY preset button (canvas pixels on the one-map screen).
        TestServer.lines(s, aim(33, 75), "tick 20", "swing Bob", "tick 6", aim(14, 19), "tick 1", "swing Bob", "tick 1");
        assertEquals(BotSettings.Difficulty.EASY, BotSettings.difficulty, "the panel button ran its command");
    }

    /** The player submits the settings form with these values. */
    private void submit(Map<String, String> values) {
        DialogResponseView view = new DialogResponseView() {
            @Override public Boolean getBoolean(String key) {
                return values.containsKey(key) ? "on".equals(values.get(key)) : null;
            }
            @Override public String getText(String key) {
                return values.get(key);
            }
        };
        PlayerGameConnection connection = () -> bob.getBukkitEntity();
        Bukkit.getPluginManager().callEvent(new PlayerCustomClickEvent(new Key("tellarix", "settings_form"), connection, view));
    }

    /** A look line aiming Bob at a pixel of the one-map screen on the south face of the block at (0, 65, -1). */
    private String aim(double px, double py) {
        Vec3 d = new Vec3(px / 128, 66 - py / 128, 0.0625).subtract(bob.getEyePosition());
        return "look Bob " + Math.toDegrees(Math.atan2(-d.x, d.z)) + " " + -Math.toDegrees(Math.asin(d.y / d.length()));
    }
}
