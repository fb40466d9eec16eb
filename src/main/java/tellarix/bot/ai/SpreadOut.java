package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotIdentity;

/**
 * spread-out: when a large crowd of bots fights one target, only the nearest few engage; the rest
 * hold a rectangle of standoff slots on their own side of the target, ready to step in.
 */
public final class SpreadOut {

    /** Bots that engage the target directly. */
    private static final int ENGAGERS = 8;
    /** Slots per row of the rectangle and the spacing between slots. */
    private static final int ROW = 10;
    private static final double SPACING = 2.0;
    /** Distance from the target to the first row. */
    private static final double FIRST_ROW = 8.0;
    private static final double CROWD_RANGE = 48.0;

    private SpreadOut() {
    }

    /** The standoff point this bot should hold, or null when it engages (or spread-out is off). */
    public static Vec3 standoffFor(ServerPlayer bot, String botName, LivingEntity target) {
        if (target == null || !EffectiveSettings.of(botName).spreadOut()) return null;
        List<ServerPlayer> crowd = botsNear(bot, target, CROWD_RANGE);
        if (crowd.size() <= ENGAGERS || !crowd.contains(bot)) return null;
        crowd.sort((a, b) -> Double.compare(a.distanceToSqr(target), b.distanceToSqr(target)));
        int rank = crowd.indexOf(bot);
        if (rank < ENGAGERS) return null;
        // The rectangle faces the target from the crowd's centre.
        double cx = 0, cz = 0;
        for (ServerPlayer sp : crowd) { cx += sp.getX(); cz += sp.getZ(); }
        cx = cx / crowd.size() - target.getX();
        cz = cz / crowd.size() - target.getZ();
        double len = Math.sqrt(cx * cx + cz * cz);
        if (len < 1.0e-3) { cx = 0; cz = 1; len = 1; }
        cx /= len; cz /= len;
        int slot = rank - ENGAGERS;
        double back = FIRST_ROW + (slot / ROW) * SPACING;
        double side = (slot % ROW - (ROW - 1) / 2.0) * SPACING;
        return new Vec3(target.getX() + cx * back - cz * side, bot.getY(),
                target.getZ() + cz * back + cx * side);
    }

    /** Living bots in the bot's level within {@code range} of the target. */
    static List<ServerPlayer> botsNear(ServerPlayer bot, LivingEntity target, double range) {
        List<ServerPlayer> bots = new ArrayList<>();
        for (Player p : bot.level().players()) {
            if (p instanceof ServerPlayer sp && sp != target && sp.isAlive() && BotIdentity.isBot(sp)
                    && sp.distanceTo(target) <= range) bots.add(sp);
        }
        return bots;
    }
}
