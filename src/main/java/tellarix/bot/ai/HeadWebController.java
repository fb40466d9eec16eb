package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * Head web: sprint-hit a target standing in front of a wall, wait for the
 * knockback to settle it against the wall, then place a cobweb at its
 * head height against that wall.
 *
 * Phases: WAIT lets the knockback settle and picks the web cell; PLACE
 * holds a web, aims at the cell for a short windup and places it.
 */
public final class HeadWebController {
    /** How far behind the target a wall is searched for. */
    private static final double WALL_MAX_DIST = 2.5;
    /** Sturdy blocks a wall must have, stacked, to count. */
    private static final int WALL_MIN_HEIGHT = 2;
    /** Maximum distance to the target for the opening hit. */
    private static final double HIT_RANGE = 3.0;
    /** Ticks to wait after the hit before picking the web cell. */
    private static final int SETTLE_TICKS = 2;
    /** Blocks above the predicted head cell tried first. */
    private static final int HEAD_RISE = 1;
    /** Ticks spent aiming at the web cell before placing. */
    private static final int WINDUP_TICKS = 2;
    /** Maximum distance from the bot to the web cell's center. */
    private static final double PLACE_REACH = 4.5;
    /** Cooldown after a placed web. */
    private static final int COOLDOWN_OK = 100;
    /** Cooldown after a failed attempt. */
    private static final int COOLDOWN_FAIL = 40;
    /** A phase running longer than this aborts. */
    private static final int MAX_PHASE_TICKS = 20;
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private enum Phase { NONE, WAIT, PLACE }
    private Phase phase = Phase.NONE;
    /**
     * cooldown counts down in tick() even while a head web runs.
     */
    private int phaseTick = 0, cooldown = 0;
    private int windup = 0;
    private LivingEntity victim = null;
    private BlockPos headSpot = null;
    /**
     * Hotbar slot selected before the web was equipped. It is restored only when it is in 0..8.
     */
    private int prevSlot = -1;

    public HeadWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isExecuting() { return phase != Phase.NONE; }

    public void reset() {
        if (phase != Phase.NONE && prevSlot >= 0 && prevSlot < 9) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
        phase = Phase.NONE; phaseTick = 0; windup = 0; victim = null; headSpot = null; prevSlot = -1;
        // Stopping from outside always leaves at least COOLDOWN_FAIL of cooldown.
        cooldown = Math.max(cooldown, COOLDOWN_FAIL);
    }

    /** Starts a head web with a sprint hit when the setup fits, or drives
     *  a running one. While running, owns the bot's body. */
    public boolean tick(LivingEntity target) {
        if (cooldown > 0) cooldown--;
        // A running head web is driven regardless of the cooldown or a new target.
        if (phase != Phase.NONE) return drive();
        if (target == null || !target.isAlive()) return false;
        if (cooldown > 0) return false;
        if (!bot.onGround()) return false;
        if (bot.distanceTo(target) > HIT_RANGE) return false;
        if (!bot.hasLineOfSight(target)) return false;
        var eff = tellarix.EffectiveSettings.of(botName);
        if (!eff.useCobwebs()) return false;
        if (!tellarix.util.WebPlacer.hasWeb(bot)) return false;
        if (wallBehind(target) == null) return false;
        // Only open with a nearly fully charged attack.
        if (bot.getAttackStrengthScale(0.0F) < 0.9F) return false;

        // Sprint hit to knock the target back against the wall.
        lookAtEntity(target);
        bot.setSprinting(true);
        // Sprinting is set both on the entity and through the movement command.
        BotCommands.setSprinting(server, botName, true);
        EquipmentSync.syncNow(bot);
        bot.attack(target);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        victim = target;
        phase = Phase.WAIT;
        phaseTick = 0;
        return true;
    }

    private boolean drive() {
        // phaseTick restarts for each phase, so each phase separately gets up to MAX_PHASE_TICKS.
        phaseTick++;
        if (victim == null || !victim.isAlive() || phaseTick > MAX_PHASE_TICKS) {
            fail(); return false;
        }
        switch (phase) {
            case WAIT: {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
                // On the first drive tick phaseTick is 1, so the cell is picked on the second tick
                // after the hit.
                if (phaseTick < SETTLE_TICKS) return true;
                headSpot = predictHeadAgainstWall(victim);
                // Never place a web into the bot's own space.
                if (headSpot == null || overlapsBot(headSpot)) { fail(); return false; }
                if (bot.position().distanceTo(Vec3.atCenterOf(headSpot)) > PLACE_REACH) {
                    fail(); return false;
                }
                int slot = WebPlacer.equipWeb(bot);
                if (slot < 0) { fail(); return false; }
                prevSlot = InventoryUtils.selected(bot.getInventory());
                InventoryUtils.select(bot.getInventory(), slot);
                // Switch to PLACE with the windup counter armed and phaseTick reset to 0.
                windup = WINDUP_TICKS; phase = Phase.PLACE; phaseTick = 0; return true;
            }
            case PLACE: {
                BotCommands.stopMoving(server, botName);
                // The web is re-equipped each tick, since equipWeb may return a different slot.
                int webSlot = WebPlacer.equipWeb(bot);
                if (webSlot >= 0) {
                    InventoryUtils.select(bot.getInventory(), webSlot);
                }
                WebPlacer.lookAt(bot, headSpot);
                // With WINDUP_TICKS = 2, placement happens on the third PLACE tick.
                if (windup > 0) { windup--; return true; }
                // Checked again right before placing, because the bot may have moved during the
                // windup.
                if (overlapsBot(headSpot)) { fail(); return false; }
                boolean placed = WebPlacer.placeAt(bot, headSpot);
                if (prevSlot >= 0 && prevSlot < 9) {
                    InventoryUtils.select(bot.getInventory(), prevSlot);
                }
                // Success and failure both end the phase, with different cooldowns.
                cooldown = placed ? COOLDOWN_OK : COOLDOWN_FAIL;
                phase = Phase.NONE; victim = null; headSpot = null; prevSlot = -1;
                return placed;
            }
            default:
                fail(); return false;
        }
    }

    private boolean overlapsBot(BlockPos pos) {
        return new net.minecraft.world.phys.AABB(
                pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1)
                .intersects(bot.getBoundingBox().inflate(0.3));
    }

    /** Abort into backoff, restoring the previously selected slot. */
    private void fail() {
        if (prevSlot >= 0 && prevSlot < 9) tellarix.util.InventoryUtils.select(bot.getInventory(), prevSlot);
        phase = Phase.NONE; windup = 0; victim = null; headSpot = null;
        prevSlot = -1;
        // A failed attempt always sets exactly COOLDOWN_FAIL, replacing any longer cooldown.
        cooldown = COOLDOWN_FAIL;
    }

    /** First wall cell at the target's eye height behind the target, as
     *  seen from the bot, that is at least WALL_MIN_HEIGHT tall; or null. */
    private BlockPos wallBehind(LivingEntity target) {
        var level = bot.level();
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        // Bot and target on the same column leave no direction to search along.
        if (len < 1.0e-3) return null;
        dx /= len; dz /= len;
        // Probes along the bot-to-target line beyond the target at d = 0.6, 1.1, 1.6, 2.1 blocks.
        for (double d = 0.6; d <= WALL_MAX_DIST; d += 0.5) {
            var at = BlockPos.containing(target.getX() + dx * d, target.getEyeY(),
                    target.getZ() + dz * d);
            if (!isWall(level, at)) continue;
            boolean tall = true;
            // h = 0 is the eye-height cell itself, so a wall means that cell plus the one above
            // it.
            for (int h = 0; h < WALL_MIN_HEIGHT; h++) if (!isWall(level, at.above(h))) { tall = false; break; }
            if (tall) return at;
        }
        return null;
    }

    /** A block counts as wall when its top face is sturdy. */
    private boolean isWall(net.minecraft.world.level.Level level, BlockPos pos) {
        return level.getBlockState(pos).isFaceSturdy(level, pos,
                net.minecraft.core.Direction.UP);
    }

    /** Cell in front of the wall behind the target, at the target's eye
     *  height: the one above it if open, else that cell if open, else null. */
    private BlockPos predictHeadAgainstWall(LivingEntity target) {
        var level = bot.level();
        BlockPos wall = wallBehind(target);
        if (wall == null) return null;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 1.0e-3) return null;
        dx /= len; dz /= len;
        // Steps one block back from the wall's center toward the bot. Worked example: direction
        // +X, wall x=10 gives 10.5 - 1 = 9.5, so cell x 9.
        BlockPos against = BlockPos.containing(wall.getX() + 0.5 - dx, target.getEyeY(),
                wall.getZ() + 0.5 - dz);
        BlockPos high = against.above(HEAD_RISE);
        if (WebPlacer.open(level, high)) return high;
        if (WebPlacer.open(level, against)) return against;
        return null;
    }

    /** Points the bot's eyes at the target's eyes. */
    private void lookAtEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dy = target.getEyeY() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        // Minecraft pitch is negative upward, so a target with higher eyes gives a negative pitch.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = yaw;
    }
}
