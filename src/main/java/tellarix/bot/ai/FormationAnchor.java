package tellarix.bot.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Where a leader's formation is laid out, and facing which way. The facing follows the way the
 * leader walks, not where it looks, so turning on the spot does not swing the whole formation
 * around; it is worked out once per game tick and shared by every follower.
 */
public record FormationAnchor(Vec3 pos, float yaw) {

    /** Horizontal movement per tick below which the leader counts as standing still. */
    private static final double MOVING = 0.05;
    /** Anchors older than this many ticks are dropped when the cache grows. */
    private static final long STALE_TICKS = 200;

    private static final class State {
        Vec3 lastPos;
        float yaw;
        long time = Long.MIN_VALUE;
        FormationAnchor anchor;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    public static FormationAnchor of(ServerPlayer leader, long gameTime) {
        State s = STATES.get(leader.getUUID());
        if (s == null) {
            if (STATES.size() > 256) STATES.values().removeIf(o -> gameTime - o.time > STALE_TICKS);
            s = new State();
            s.yaw = leader.getYRot();
            STATES.put(leader.getUUID(), s);
        }
        if (s.time == gameTime && s.anchor != null) return s.anchor;
        Vec3 now = leader.position();
        if (s.lastPos != null) {
            double dx = now.x - s.lastPos.x, dz = now.z - s.lastPos.z;
            // After a gap (the leader was out of reach) the step is not a walking heading.
            if (gameTime - s.time == 1 && dx * dx + dz * dz > MOVING * MOVING) {
                s.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            }
        }
        s.lastPos = now;
        s.time = gameTime;
        s.anchor = new FormationAnchor(now, s.yaw);
        return s.anchor;
    }
}
