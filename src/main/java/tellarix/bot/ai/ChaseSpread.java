package tellarix.bot.ai;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Spreads bots chasing the same target sideways so they do not run in a single file: about 2
 * blocks apart from 17 blocks out, closing up to the target's position by 7 blocks.
 */
public final class ChaseSpread {

    private static final double SPACING = 2.0;
    private static final double FULL_DIST = 17.0;
    private static final double CLOSED_DIST = 7.0;
    /** Bots within this range of the target count as chasing it. */
    private static final double PACK_RANGE = 32.0;

    private ChaseSpread() {
    }

    /** Sideways offset to add to the chase goal, or null when the bot chases alone or is close. */
    public static Vec3 offsetFor(ServerPlayer bot, LivingEntity target, double dist) {
        if (target == null || dist <= CLOSED_DIST) return null;
        List<ServerPlayer> pack = SpreadOut.botsNear(bot, target, PACK_RANGE);
        if (pack.size() < 2 || !pack.contains(bot)) return null;
        // A stable order: every bot computes the same slots, so no two take the same lane.
        pack.sort((a, b) -> a.getUUID().compareTo(b.getUUID()));
        int idx = pack.indexOf(bot);
        double lane = (idx - (pack.size() - 1) / 2.0) * SPACING;
        double scale = Math.min(1.0, (dist - CLOSED_DIST) / (FULL_DIST - CLOSED_DIST));
        double dx = bot.getX() - target.getX(), dz = bot.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-3 || lane == 0.0) return null;
        // Perpendicular to the target-to-bot line.
        return new Vec3(-dz / len * lane * scale, 0.0, dx / len * lane * scale);
    }
}
