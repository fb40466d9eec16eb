/*
 * Places a cobweb in the cell that a moving target on the ground should reach six ticks ahead.
 * tick lowers the cooldown and feeds the target to the DiveLead tracker. It then gives up if any
 * check fails: cooldown, target airborne or already in a web, settings, no web carried, target too
 * slow, distance outside 2 to 6, or a cell that is blocked, has no floor, overlaps the bot or is
 * out of reach. Otherwise it switches slot, aims and places. reset only ever raises the cooldown.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.InventoryUtils;
import tellarix.util.WebDetect;
import tellarix.util.WebPlacer;

/**
 * Webs the cell a moving target is about to step into: its velocity is extrapolated a few ticks
 * ahead and a cobweb is placed there on solid ground (usecobwebs).
 */
public final class PredictionWebController {

    private static final int LEAD_TICKS = 6;
    private static final double MIN_SPEED = 0.15;
    private static final double REACH = 4.5;
    private static final int COOLDOWN_OK = 60;
    private static final int COOLDOWN_FAIL = 20;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final DiveLead lead = new DiveLead();
    private int cooldown;

    public PredictionWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /** True on the tick a web is placed. */
    public boolean tick(LivingEntity target) {
        if (cooldown > 0) cooldown--;
        if (target == null || !target.isAlive()) return false;
        // Tracking runs before the cooldown and ground checks so the tracker sees the target on
        // every live tick, not just on ticks that may place.
        Vec3 v = lead.track(target);
        if (cooldown > 0 || !target.onGround() || WebDetect.touchingWeb(target)) return false;
        if (!EffectiveSettings.of(bot.getScoreboardName()).useCobwebs() || !WebPlacer.hasWeb(bot)) return false;
        // Only horizontal speed counts: a velocity of (0.1, -0.6, 0.1) gives about 0.141, below
        // 0.15, so a target falling almost straight down is skipped.
        if (Math.sqrt(v.x * v.x + v.z * v.z) < MIN_SPEED) return false;
        double dist = bot.distanceTo(target);
        if (dist < 2.0 || dist > 6.0) return false;
        BlockPos cell = BlockPos.containing(lead.lead(target, LEAD_TICKS));
        if (!WebPlacer.open(bot.level(), cell)
                || bot.level().getBlockState(cell.below()).getCollisionShape(bot.level(), cell.below()).isEmpty()
                || new AABB(cell).intersects(bot.getBoundingBox().inflate(0.3))
                || bot.getEyePosition().distanceTo(Vec3.atCenterOf(cell)) > REACH) return false;
        int slot = WebPlacer.equipWeb(bot);
        if (slot < 0) return false;
        int prev = InventoryUtils.selected(bot.getInventory());
        InventoryUtils.select(bot.getInventory(), slot);
        WebPlacer.lookAt(bot, cell);
        boolean placed = WebPlacer.placeAt(bot, cell);
        // The earlier slot is restored only if it was a hotbar index from 0 to 8.
        if (prev >= 0 && prev < 9) InventoryUtils.select(bot.getInventory(), prev);
        cooldown = placed ? COOLDOWN_OK : COOLDOWN_FAIL;
        return placed;
    }

    public void reset() {
        cooldown = Math.max(cooldown, COOLDOWN_FAIL);
    }
}
