/*
 * Builds obstacles with setBlock in the world of a spawned bot and asks PathFinder.findPath for
 * block paths. The checks run in turn: a route around a stone wall, no route to a goal closed in
 * on all sides, and a route beside a row of water rather than through it. The bot Pat is there to
 * supply the level and the entity that findPath takes. All three builds share one level and stay
 * apart from each other.
 */
package tellarix.fakeplayer.bot.pathing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** PathFinder's A*: round a wall, no route to a walled-in goal, and a dry detour beats a swim. */
class PathFinderTest {
    @TempDir Path run;

    @Test
    void routesRoundWallsRefusesWalledInGoalsAndPrefersDryGround() throws Exception {
        StandInServer s = TestServer.start(run);
        TestServer.lines(s, "/tellarix spawn Pat", "tick 2");
        ServerPlayer bot = s.server().getPlayerList().getPlayerByName("Pat");
        Level level = bot.level();
        BlockPos from = new BlockPos(0, 64, 0);

        // A stone wall three blocks high at x=5, running from z=-6 to z=6, stands between the
        // start and the goal at x 10.5.
        fill(level, Blocks.STONE, 5, 5, -6, 6, 3);
        List<BlockPos> round = PathFinder.findPath(level, from, new Vec3(10.5, 64, 0.5), new PathSettings(), bot, 5000);
        assertNotNull(round, "a route round the wall");
        // No node at x=5 with |z| up to 6 means the path never cuts through the wall. A node with
        // |z| of 7 or more means it went around one end.
        assertTrue(round.stream().noneMatch(p -> p.getX() == 5 && Math.abs(p.getZ()) <= 6), "never through the wall");
        assertTrue(round.stream().anyMatch(p -> Math.abs(p.getZ()) >= 7), "goes round its end");
        // The last node must lie within 1 of the goal point, as measured by closestHDistToBlock.
        assertTrue(PathFinder.closestHDistToBlock(round.get(round.size() - 1), new Vec3(10.5, 64, 0.5)) < 1);

        // A 3x3 stone block at x and z 19-21, three high. Clearing the centre column at (20,
        // 64-66, 20) leaves air at the goal but stone on all four sides of it.
        fill(level, Blocks.STONE, 19, 21, 19, 21, 3);
        level.setBlock(new BlockPos(20, 64, 20), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(new BlockPos(20, 65, 20), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(new BlockPos(20, 66, 20), Blocks.AIR.defaultBlockState(), 3);
        assertNull(PathFinder.findPath(level, from, new Vec3(20.5, 64, 20.5), new PathSettings(), bot, 3000), "walled in");

        // A row of water at z=-30 from x=1 to 9, at y=64, lies on the straight line from the start
        // (0, 64, -30) to the goal, whose block is also in row z=-30.
        fill(level, Blocks.WATER, 1, 9, -30, -30, 1);
        List<BlockPos> dry = PathFinder.findPath(level, new BlockPos(0, 64, -30), new Vec3(10.5, 64, -29.5), new PathSettings(), bot, 5000);
        assertNotNull(dry);
        // No node stands in a water block, so the route steps around the row rather than swimming.
        assertFalse(dry.stream().anyMatch(p -> level.getBlockState(p).is(Blocks.WATER)), "walks beside the water, not through it");
        s.stop();
    }

    /**
     * Sets every block in the box x0..x1 by z0..z1, both ends included, for heights 64 to
     * 64+height-1. Flag 3 on setBlock updates neighbours and sends the change to clients.
     */
    private static void fill(Level level, Block block, int x0, int x1, int z0, int z1, int height) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = 64; y < 64 + height; y++) level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }
}
