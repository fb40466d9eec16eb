/*
 * Checks the explosive fighting styles and the doblockexplosion setting. Each explosive kit is
 * used by a bot set on Bob, and a hit counts only when Bob's last damage source matches that
 * style's explosion and its owner. Every round runs at its own z row and clears Bob's inventory
 * afterwards, so the rounds don't share items or terrain. A separate test lights TNT beside a
 * stone block to show whether the blast breaks blocks under the global and per-team values.
 */
package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Job 6 with explosives: bots fight with end crystals, respawn anchors and TNT carts; doblockexplosion, global and per team. */
class CrystalCartTest {
    @TempDir Path run;
    private StandInServer s;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    private ServerPlayer player(String name) {
        return s.server().getPlayerList().getPlayerByName(name);
    }

    /** Bob (op, at 0 64 z) makes a kit of his inventory plus the items; a bot with it, 5 blocks off, is set on him. Bob is healed after each hurt; true once one is {@code blast}. */
    private boolean botBlastsBob(int z, String bot, Predicate<DamageSource> blast, String kit, String... items) {
        ServerPlayer bob = player("Bob");
        // The items are given before createkit, so the kit includes them along with whatever Bob
        // already carries.
        for (String i : items) TestServer.lines(s, "/give Bob " + i);
        // The bot spawns at x 5.5 on Bob's row, 5 blocks from him at x 0.5.
        TestServer.lines(s, "as Bob /tellarix createkit " + kit, "/tp Bob 0.5 64 " + z, "as Bob /tellarix spawn " + bot + " 5.5 64 " + z + " " + kit,
            "tick 5", "as Bob /tellarix attack Bob " + bot);
        boolean hit = false;
        for (int i = 0; i < 400 && !hit; i++) {
            // Bob is healed before every tick, so each tick's loss is measured from 20 and a long
            // fight cannot kill him; a hit counts only when the damage source also matches.
            bob.setHealth(20);
            s.tick(1);
            hit = bob.getHealth() < 20 && blast.test(bob.getLastDamageSource());
        }
        // Killing the bot and emptying Bob's inventory keep one round's items out of the next
        // round's kit.
        TestServer.lines(s, "/kill " + bot);
        bob.getInventory().clearContent();
        return hit;
    }

    @Test
    void botsBlowUpTheirTargetWithCrystalsAnchorsAndCarts() throws Exception {
        s = TestServer.start(run);
        TestServer.lines(s, "join Bob", "/op Bob", "/tellarix settings advancedspawn on", "/tellarix settings carting on");
        // The crystal must be the direct damage source, with Alice as the entity behind it.
        assertTrue(botBlastsBob(0, "Alice", d -> d.getDirectEntity() instanceof EndCrystal && d.getEntity() == player("Alice"),
            "cpvp", "end_crystal 64", "obsidian 64", "totem_of_undying"), "Alice's crystal hurt Bob");
        // Anchor blasts are recognised by the BAD_RESPAWN_POINT damage type rather than by an
        // entity.
        assertTrue(botBlastsBob(30, "Dora", d -> d.is(DamageTypes.BAD_RESPAWN_POINT),
            "anchor", "diamond_sword", "respawn_anchor 16", "glowstone 16", "totem_of_undying"), "Dora's anchor hurt Bob");
        // The charged crossbow is added to Bob directly just before the round, so Carl's kit holds
        // a crossbow already loaded with an arrow.
        ItemStack loaded = new ItemStack(Items.CROSSBOW);
        loaded.set(DataComponents.CHARGED_PROJECTILES, new ItemStack(Items.ARROW));
        player("Bob").getInventory().add(loaded);
        assertTrue(botBlastsBob(60, "Carl", d -> d.getDirectEntity() instanceof MinecartTNT && d.getEntity() == player("Carl"),
            "cart", "rail 16", "tnt_minecart"), "Carl shot his TNT cart by Bob");
    }

    /** Bob lights TNT at x 0 z with a stone beside it and stands by; true when the stone survived and Bob was hurt. */
    private boolean blastKeepsBlocks(int z) {
        ServerPlayer bob = player("Bob");
        bob.setHealth(20);
        // Bob stands 1.5 blocks short of the TNT with the stone on its other side; place lights
        // it, and 100 ticks give the fuse time to go off.
        TestServer.lines(s, "/tp Bob 0.5 64 " + (z - 1.5), "/setblock 0 64 " + z + " tnt", "/setblock 1 64 " + z + " stone",
            "place Bob 0 64 " + z, "tick 100");
        assertTrue(bob.getHealth() < 20, "the blast hurts either way");
        // If the stone is still there, the blast left blocks intact.
        return !s.server().overworld().getBlockState(new BlockPos(1, 64, z)).isAir();
    }

    @Test
    void doBlockExplosionOffKeepsBlocksButStillHurts() throws Exception {
        s = TestServer.start(run);
        TestServer.lines(s, "join Bob", "/op Bob", "/give Bob flint_and_steel");
        assertFalse(blastKeepsBlocks(0), "on by default: the stone goes");
        TestServer.lines(s, "/tellarix settings doblockexplosion off");
        // Each check uses a new z row 10 blocks on, so an earlier blast's crater doesn't matter.
        assertTrue(blastKeepsBlocks(10), "off: Bob's TNT leaves the blocks");
        // The team setting on is meant to take precedence over the global off, so Bob's TNT breaks
        // blocks again.
        TestServer.lines(s, "as Bob /tellarix team create Red addplayer Bob", "as Bob /tellarix team Red settings doblockexplosion on");
        assertFalse(blastKeepsBlocks(20), "his team's setting overrides the global one");
    }
}
