package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Keeps melee movement from pushing into walls: each input component whose direction is walled
 * off is dropped.
 */
public final class MeleeWallGuard {

    /** Half the player's width plus a margin, from the bot's centre to the probed point. */
    private static final double REACH = 0.3 + 0.35;

    private MeleeWallGuard() {}

    /**
     * {forward, strafe} with each component set to 0 when a wall stands that way (strafe + is
     * left, as for the action pack); a 0 forward on a non-zero input means blocked.
     */
    public static float[] deflect(ServerPlayer bot, float fwd, float strafe) {
        double r = Math.toRadians(bot.getYRot());
        double sin = Math.sin(r), cos = Math.cos(r);
        // Yaw 0 faces +Z: forward is (-sin, cos) and left is (cos, sin).
        if (fwd != 0.0f && walled(bot, -sin * Math.signum(fwd), cos * Math.signum(fwd))) fwd = 0.0f;
        if (strafe != 0.0f && walled(bot, cos * Math.signum(strafe), sin * Math.signum(strafe))) strafe = 0.0f;
        return new float[] {fwd, strafe};
    }

    /**
     * A wall is a colliding block at head height, or a colliding block at the feet with one
     * above head height too, so a jump would not clear it. A lone step is not a wall.
     */
    private static boolean walled(ServerPlayer bot, double ux, double uz) {
        Level level = bot.level();
        int x = Mth.floor(bot.getX() + ux * REACH);
        int z = Mth.floor(bot.getZ() + uz * REACH);
        int feet = Mth.floor(bot.getY() + 0.001);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        if (solid(level, p.set(x, feet + 1, z))) return true;
        return solid(level, p.set(x, feet, z)) && solid(level, p.set(x, feet + 2, z));
    }

    private static boolean solid(Level level, BlockPos p) {
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }
}
