/*
 * Spawns bots with kits built from an operator's inventory and sets them on targets by typed
 * lines. The tests then tick the server and watch positions, health, item counts and block states.
 * Combat, targeting, survival, pathing and wandering are each checked as observable effects rather
 * than internal state. Each test starts its own server through the start helper, and @AfterEach
 * stops it.
 */
package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;
import tellarix.bot.BotManager;

/** Jobs 6-9: bots fight, survive, move and wander, on the stand-in server through typed lines. */
class BotFightMoveTest {
    @TempDir Path run;
    private StandInServer s;

    @AfterEach
    void stop() {
        // The null check covers a test that failed before start assigned the server.
        if (s != null) s.stop();
    }

    /** Starts the server with Bob (op) at x z, a kit made of Bob's items and advancedspawn on. */
    private String start(double bobX, double bobZ, String kit, String... items) throws Exception {
        s = TestServer.start(run);
        // The join line carries Bob's x, y and z; advancedspawn is turned on before any kit is
        // made.
        List<String> l = new ArrayList<>(List.of("join Bob " + bobX + " 64 " + bobZ, "/op Bob", "/tellarix settings advancedspawn on"));
        for (String i : items) l.add("/give Bob " + i);
        // The kit is created after all the gives, so it holds every given item.
        if (kit != null) l.add("as Bob /tellarix createkit " + kit);
        return TestServer.lines(s, l.toArray(String[]::new));
    }

    private ServerPlayer player(String name) {
        return s.server().getPlayerList().getPlayerByName(name);
    }

    private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        // Only slots 0-35 are summed, the main inventory and hotbar; the armour and offhand slots
        // lie past 35.
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void swordBotChasesAndKillsItsTarget() throws Exception {
        start(0.5, 0.5, "sword", "diamond_sword");
        TestServer.lines(s, "as Bob /tellarix spawn Alice 12 64 0 sword", "tick 5", "as Bob /tellarix attack Bob Alice");
        ServerPlayer bob = player("Bob");
        // Tracking starts at 20, full health, so any hit lowers the minimum.
        float least = 20;
        for (int i = 0; i < 60 && bob.isAlive(); i++) {
            s.tick(5);
            least = Math.min(least, bob.getHealth());
            // After three passes of 5 ticks, the bot that spawned at x 12 must already be below x
            // 11.
            if (i == 2) assertTrue(player("Alice").getX() < 11, "the bot closes in");
        }
        assertTrue(least < 20 && !bob.isAlive(), "the bot hurts Bob until he dies");
        assertTrue(TestServer.printed(s.output(), "[Bob] Bob was slain by Alice"), "the death is broadcast");
        assertTrue(player("Alice").getMainHandItem().toString().endsWith("diamond_sword"));
    }

    @Test
    void bowBotDrawsAndLooses() throws Exception {
        start(0.5, 0.5, "archer", "bow", "arrow 64");
        TestServer.lines(s, "as Bob /tellarix spawn Alice 25 64 0 archer", "tick 5", "as Bob /tellarix attack Bob Alice");
        ServerPlayer alice = player("Alice");
        int draws = 0, looses = 0;
        boolean was = false;
        for (int i = 0; i < 100; i++) {
            s.tick(1);
            // A rising edge of "using a bow" counts as a draw and a falling edge as a loose,
            // sampled every tick for 100 ticks.
            boolean now = alice.isUsingItem() && alice.getUseItem().is(Items.BOW);
            if (now && !was) draws++;
            if (!now && was) looses++;
            was = now;
        }
        assertTrue(draws >= 2 && looses >= 2, "draws " + draws + ", looses " + looses);
        // The bot spawned at x 25 must still be beyond x 12 after 100 ticks.
        assertTrue(alice.getX() > 12, "it keeps its range");
        assertTrue(player("Bob").getHealth() < 20 && count(alice, Items.ARROW) < 64, "its arrows hurt Bob at range");
    }

    @Test
    void maceBotLaunchesOnAWindCharge() throws Exception {
        start(0.5, 0.5, "mace", "mace", "wind_charge 16");
        TestServer.lines(s, "as Bob /tellarix spawn Alice 5 64 0.5 mace", "tick 5", "as Bob /tellarix attack Bob Alice");
        double top = 0;
        // The height is read before each tick; from spawn at y 64, a top above 67 means a lift of
        // more than 3 blocks.
        for (int i = 0; i < 200; i++, s.tick(1)) top = Math.max(top, player("Alice").getY());
        assertTrue(top > 67 && count(player("Alice"), Items.WIND_CHARGE) < 16, "launched to " + top);
    }

    @Test
    void targetingFollowsTheSettings() throws Exception {
        start(0.5, 0.5, null);
        TestServer.lines(s, "/tellarix spawn Alice 4 64 0", "/tellarix spawn Carl 0.5 64 5", "tick 10");
        // By default autotarget is off, so an idle bot picks no target.
        assertNull(BotManager.currentTargetName("Alice"), "autotarget off: an idle bot picks no one");
        // This is a plain line, not the command: Bob hits Carl himself, and Carl should then
        // target him.
        TestServer.lines(s, "attack Bob Carl", "tick 3");
        assertEquals("Bob", BotManager.currentTargetName("Carl"), "revenge on whoever hit it");
        TestServer.lines(s, "/tellarix settings autotarget on", "tick 10");
        assertEquals("Bob", BotManager.currentTargetName("Alice"), "targetplayers: the nearest player");
        TestServer.lines(s, "/tellarix settings targetbots on", "/tellarix settings targetplayers off", "tick 20");
        assertEquals("Carl", BotManager.currentTargetName("Alice"), "targetbots: another bot");
        // The targeting settings are static, so they are put back for later tests in the same JVM.
        TestServer.lines(s, "/tellarix settings autotarget off", "/tellarix settings targetplayers on", "/tellarix settings targetbots off");
    }

    @Test
    void hurtBotEatsDrinksHoldsTotemAndPutsOutFire() throws Exception {
        // Bob stands at z 30, away from the bot's spawn point and the fire placed there.
        start(0.5, 30, "surv", "iron_sword", "cooked_beef 16", "totem_of_undying", "water_bucket");
        TestServer.lines(s, "/tellarix settings fireescape on", "/tellarix spawn Alice 0.5 64 0.5 surv", "tick 20");
        ServerPlayer alice = player("Alice");
        assertTrue(alice.getOffhandItem().is(Items.TOTEM_OF_UNDYING), "the totem goes to the offhand");
        // The fire is set on the bot's own block; within 2 ticks that block must hold water and
        // the bot must not be burning.
        TestServer.lines(s, "/setblock 0 64 0 fire", "tick 2");
        assertTrue(alice.level().getBlockState(new BlockPos(0, 64, 0)).is(Blocks.WATER) && !alice.isOnFire(), "doused");
        s.tick(5);
        assertTrue(alice.level().getBlockState(new BlockPos(0, 64, 0)).isAir(), "the water is scooped back up");
        // Exactly one water bucket after the scoop means the bucket that was emptied has been
        // refilled.
        assertEquals(1, count(alice, Items.WATER_BUCKET));

        ItemStack pot = new ItemStack(Items.POTION);
        // The potion carries only a custom strength effect, 600 ticks at amplifier 0, with no base
        // potion.
        pot.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(),
            List.of(new MobEffectInstance(MobEffects.STRENGTH, 600, 0)), Optional.empty()));
        alice.getInventory().add(pot);
        // Health 6 and food 10 are both below full, so eating raises food above 10 and healing
        // raises health above 6.
        alice.setHealth(6);
        alice.getFoodData().setFoodLevel(10);
        TestServer.lines(s, "as Bob /tellarix attack Bob Alice", "tick 120");
        assertTrue(alice.hasEffect(MobEffects.STRENGTH), "usepotions: the buff is drunk for the fight");
        assertTrue(count(alice, Items.COOKED_BEEF) < 16 && alice.getFoodData().getFoodLevel() > 10, "the hurt bot eats");
        s.tick(100);
        assertTrue(alice.getHealth() > 6, "and heals: " + alice.getHealth() + ", food " + alice.getFoodData().getFoodLevel());
    }

    @Test
    void botWalksAroundAWallAndTowersUp() throws Exception {
        start(0.5, 30, "blocks", "obsidian 64");
        List<String> l = new ArrayList<>(List.of("/tellarix spawn Alice 0.5 64 0.5", "tick 5"));
        // These lines build a wall 9 blocks wide (z -4 to 4) and 3 high (y 64-66) at x 5, between
        // the spawn at x 0.5 and the goal at x 10.5.
        for (int z = -4; z <= 4; z++) for (int y = 64; y <= 66; y++) l.add("/setblock 5 " + y + " " + z + " stone");
        l.add("/tellarix goto Alice 10.5 64 0.5");
        TestServer.lines(s, l.toArray(String[]::new));
        ServerPlayer alice = player("Alice");
        // The walk ends within 2 blocks of the goal or after 200 ticks.
        for (int i = 0; i < 200 && alice.position().distanceTo(new net.minecraft.world.phys.Vec3(10.5, 64, 0.5)) > 2; i++) {
            s.tick(1);
            // On every tick the bot's own block must not be solid, so it never ends up inside the
            // wall.
            assertFalse(alice.level().getBlockState(alice.blockPosition()).isSolid());
        }
        assertTrue(alice.getX() > 8, "the bot got round the wall: " + alice.position());

        List<String> p = new ArrayList<>(List.of("/tellarix spawn Dora 20.5 64 20.5 blocks"));
        // This builds a stone pillar from y 64 to 68 with Bob placed on top at y 69, so a bot can
        // only reach him by climbing.
        for (int y = 64; y <= 68; y++) p.add("/setblock 21 " + y + " 22 stone");
        p.addAll(List.of("/tp Bob 21.5 69 22.5", "tick 5", "as Bob /tellarix attack Bob Dora"));
        TestServer.lines(s, p.toArray(String[]::new));
        double top = 0;
        for (int i = 0; i < 200; i++, s.tick(1)) top = Math.max(top, player("Dora").getY());
        // A height of at least 68 from the ground at y 64 shows the bot built itself up.
        assertTrue(top >= 68, "buildup: the bot towers up to Bob's height: " + top);
    }

    @Test
    void wanderKeepsTheBotNearItsSpot() throws Exception {
        start(0.5, 30, null);
        TestServer.lines(s, "/tellarix spawn Alice 0.5 64 0.5", "tick 5");
        // Set, show, then an unknown name: the show must report the area just set, and the unknown
        // name gets its own message.
        String out = TestServer.lines(s, "/tellarix wander Alice 8", "/tellarix wander Alice show", "/tellarix wander Nobody 8");
        assertTrue(out.contains("Alice§r will wander within §e8§r blocks"), out);
        assertFalse(out.contains("has no wander area"), out);
        assertTrue(out.contains("No bot matches '§eNobody§r'"), out);
        ServerPlayer alice = player("Alice");
        double far = 0;
        for (int i = 0; i < 1500; i++) {
            s.tick(1);
            // Distance is measured horizontally from the spawn point 0.5, 0.5, ignoring y.
            far = Math.max(far, Math.hypot(alice.getX() - 0.5, alice.getZ() - 0.5));
        }
        // Above 1 shows it moved; at most 8.5 allows half a block of slack over the 8-block
        // radius.
        assertTrue(far > 1 && far <= 8.5, "strolls within the area: " + far);
        out = TestServer.lines(s, "/tellarix wander Alice stop", "/tellarix wander Alice show");
        // Stopping reports how many bots had an area, and show then finds none.
        assertTrue(out.contains("stopped wandering (1 had an area)") && out.contains("Alice§r has no wander area"), out);
    }
}
