/*
 * Runs an idle bot's wandering inside an area, one call to tick per server tick, as a three-state
 * machine: PICK rolls a weighted activity from a WanderScan of the area, GOING hands the
 * destination to the caller's chase consumer each tick until arrival or a stall, and CHILL holds
 * the bot still while its gaze drifts between a partner, a point of interest, a nearby player or
 * random angles. The static WANDERERS and PARTNER maps are shared by every controller and keyed by
 * lowercase bot name, which is how bots find each other and pair up for GROUP outings. The reset
 * method withdraws the bot from both maps.
 */
package tellarix.bot.ai;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.nav.WanderScan;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.DoorOpener;
import tellarix.util.VexLog;
import tellarix.wander.WanderAreas;

public final class WanderController {

    /**
     * Radius of the fallback circle around the spawn anchor, used when no area is set for this
     * bot.
     */
    private static final int DEFAULT_RADIUS = 10;
    /**
     * Legs up to this horizontal length are preferred in choose; choosePoi rejects anything
     * farther.
     */
    private static final double LEG_MAX = 32.0;
    private static final double ARRIVE = 1.0;
    /**
     * Consecutive ticks without beating bestDist by more than 0.3 before a leg is abandoned.
     */
    private static final int STALL_TICKS = 100;
    private static final double GROUP_RANGE = 24.0;

    private static final Random RNG = new Random();
    /**
     * Each active wanderer's position, republished every tick; entries for players no longer
     * online are pruned lazily in findPartner.
     */
    private static final Map<String, Vec3> WANDERERS = new ConcurrentHashMap<>();
    /**
     * Pairings are stored in both directions, and removal uses remove(p, key) so a partner's newer
     * pairing is left intact.
     */
    private static final Map<String, String> PARTNER = new ConcurrentHashMap<>();

    private enum State { PICK, GOING, CHILL }
    private enum Activity { STROLL, VISIT, INDOORS, GROUP, LOOK }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final String key;
    /**
     * Anchor for the fallback area; area() moves it when the bot changes level or drifts more than
     * 36 blocks from it.
     */
    private Vec3 spawnPos;
    private Level spawnLevel;

    private State state = State.PICK;
    private Activity activity;
    private Vec3 dest;
    private Vec3 lookAt;
    private String kind;
    private boolean brisk;
    private int chillUntil;
    private int goingTicks;
    private int stallTicks;
    /**
     * Closest horizontal distance reached on the current leg; go sets it to MAX_VALUE so the first
     * tick always counts as progress.
     */
    private double bestDist;
    private boolean walking;
    private float lookYawTarget;
    private float lookPitchTarget;
    private float lookPitch;
    /**
     * Countdown to the next gaze choice, shared by walking and chilling.
     */
    private int lookReroll;
    private int glanceTicks;
    private int sneakTicks;
    private String glanceAt;
    /**
     * Holds a player name, the literal "spot" meaning lookAt, or null for the random angles.
     */
    private String watch;
    private String nearName;
    /**
     * Starts far in the past so the first nearestPerson call scans at once.
     */
    private int nearCheckTick = -100;
    private boolean active;

    public WanderController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
        this.key = botName.toLowerCase(Locale.ROOT);
        this.spawnPos = bot.position();
        this.spawnLevel = bot.level();
    }

    public boolean isWalking() { return walking; }

    public boolean isActive() { return active; }

    /**
     * Returns false when there is no area (after resetting) or the level is not a ServerLevel, and
     * true otherwise; walking is cleared first and becomes true only when tickGoing actually
     * chases.
     */
    public boolean tick(Consumer<Vec3> chase) {
        walking = false;
        WanderAreas.Area area = area();
        if (area == null) {
            reset();
            return false;
        }
        if (!(bot.level() instanceof ServerLevel level)) return false;
        active = true;

        WANDERERS.put(key, bot.position());
        DoorOpener.closeBehind(bot);

        // shift only for the few ticks of a brush with a partner, never as a style
        if (sneakTicks > 0 && --sneakTicks == 0) {
            bot.setShiftKeyDown(false);
        }

        // keep the bot roaming near where it belongs
        Vec3 c = area.centre();
        double fromCentre = horiz(bot.position(), c);
        // Leash: more than radius + 3 out and not already walking heads back to a point at 60% of
        // the radius on the bot's own bearing, at centre height; with radius 10 and the bot 15
        // out, the target is 6 blocks from centre. Skipping this during GOING stops it retargeting
        // every tick.
        if (fromCentre > area.radius() + 3 && state != State.GOING) {
            Vec3 back = c.add(bot.position().subtract(c).normalize().scale(Math.max(1, area.radius() * 0.6)));
            go(Activity.STROLL, new Vec3(back.x, c.y, back.z), null, null);
        }

        // A leash-back leg set just above is already in GOING, so it starts moving this same tick.
        switch (state) {
            case PICK -> pick(level, area);
            case GOING -> tickGoing(chase);
            case CHILL -> tickChill();
        }
        return true;
    }

    public void reset() {
        active = false;
        state = State.PICK;
        lookAt = null;
        dest = null;
        walking = false;
        WANDERERS.remove(key);
        String p = PARTNER.remove(key);
        // Drops the partner's entry only if it still points back at this bot.
        if (p != null) PARTNER.remove(p, key);
        DoorOpener.forget(bot);
        if (sneakTicks > 0) {
            sneakTicks = 0;
            bot.setShiftKeyDown(false);
        }
    }

    /**
     * An explicit area applies only while the bot is in its dimension; otherwise there is no
     * wandering at all. Without one, the fallback circle is used only when wanderWhenIdle is on.
     */
    private WanderAreas.Area area() {
        WanderAreas.Area set = WanderAreas.get(botName);
        if (set != null) {
            return set.dimension().equals(bot.level().dimension().identifier().toString()) ? set : null;
        }
        if (!EffectiveSettings.of(botName).wanderWhenIdle()) return null;
        // A bot teleported 50 blocks away gets a new centre there instead of being leashed back.
        if (bot.level() != spawnLevel || horiz(bot.position(), spawnPos) > 36) {
            spawnPos = bot.position();
            spawnLevel = bot.level();
        }
        return new WanderAreas.Area(bot.level().dimension().identifier().toString(),
                spawnPos.x, spawnPos.y, spawnPos.z, DEFAULT_RADIUS);
    }

    /**
     * With every list non-empty and a partner present, the total weight is 100: rolls 0–29 stroll,
     * 30–54 visit, 55–69 indoors, 70–89 group and 90–99 look. An empty category weighs 0 and is
     * never rolled, and wLook keeps the bound at least 10 for nextInt.
     */
    private void pick(ServerLevel level, WanderAreas.Area area) {
        WanderScan.Result scan = WanderScan.get(level, area.centreBlock(), area.radius());
        if (scan == null) {
            chill(Activity.LOOK, 20, null);
            return;
        }
        String partner = findPartner();
        int wStroll = scan.open.isEmpty() ? 0 : 30;
        int wVisit = scan.pois.isEmpty() ? 0 : 25;
        int wIndoor = scan.indoor.isEmpty() ? 0 : 15;
        int wGroup = partner == null ? 0 : 20;
        int wLook = 10;
        int roll = RNG.nextInt(wStroll + wVisit + wIndoor + wGroup + wLook);
        if ((roll -= wStroll) < 0) {
            BlockPos p = choose(scan.open, area);
            if (p != null) { go(Activity.STROLL, spot(p), null, null); return; }
        } else if ((roll -= wVisit) < 0) {
            WanderScan.Poi poi = choosePoi(scan.pois, area);
            if (poi != null) {
                go(Activity.VISIT, spot(poi.stand()), Vec3.atCenterOf(poi.look()), poi.kind());
                return;
            }
        } else if ((roll -= wIndoor) < 0) {
            BlockPos p = choose(scan.indoor, area);
            if (p != null) { go(Activity.INDOORS, spot(p), null, null); return; }
        } else if ((roll -= wGroup) < 0) {
            if (joinGroup(partner)) return;
        }
        // roll back empty-handed: stand and take the room in
        chill(Activity.LOOK, 50 + RNG.nextInt(80), null);
    }

    /**
     * Takes up to 12 random samples, skipping those outside the area or within 3 blocks of the
     * previous dest; returns the first within LEG_MAX, else the first farther one, else null. The
     * list is non-empty because an empty list weighs 0 in pick.
     */
    private BlockPos choose(List<BlockPos> spots, WanderAreas.Area area) {
        BlockPos far = null;
        for (int i = 0; i < 12; i++) {
            BlockPos p = spots.get(RNG.nextInt(spots.size()));
            if (horiz(Vec3.atBottomCenterOf(p), area.centre()) > area.radius()) continue;
            if (dest != null && Vec3.atBottomCenterOf(p).distanceToSqr(dest) < 9) continue;
            if (horiz(Vec3.atBottomCenterOf(p), bot.position()) <= LEG_MAX) return p;
            if (far == null) far = p;
        }
        return far;
    }

    /**
     * Farther spots are rejected outright, and a POI whose look point lies within 2 blocks of the
     * last lookAt is skipped so the bot does not stare at the same thing twice in a row.
     */
    private WanderScan.Poi choosePoi(List<WanderScan.Poi> pois, WanderAreas.Area area) {
        for (int i = 0; i < 12; i++) {
            WanderScan.Poi p = pois.get(RNG.nextInt(pois.size()));
            Vec3 at = Vec3.atBottomCenterOf(p.stand());
            if (horiz(at, area.centre()) > area.radius() || horiz(at, bot.position()) > LEG_MAX) continue;
            if (lookAt != null && Vec3.atCenterOf(p.look()).distanceToSqr(lookAt) < 4) continue;
            return p;
        }
        return null;
    }

    /**
     * Nearest other wanderer whose last published position is within 24 blocks (576 squared) but
     * more than 2 blocks away (squared 4); the level is checked later in joinGroup.
     */
    private String findPartner() {
        String best = null;
        double bestD = GROUP_RANGE * GROUP_RANGE;
        for (Map.Entry<String, Vec3> e : WANDERERS.entrySet()) {
            if (e.getKey().equals(key)) continue;
            if (server.getPlayerList().getPlayerByName(e.getKey()) == null) {
                WANDERERS.remove(e.getKey());
                continue;
            }
            double d = e.getValue().distanceToSqr(bot.position());
            if (d < bestD && d > 4) {
                bestD = d;
                best = e.getKey();
            }
        }
        return best;
    }

    // a spot right beside the partner
    private boolean joinGroup(String partner) {
        ServerPlayer other = server.getPlayerList().getPlayerByName(partner);
        if (other == null || other.level() != bot.level()) return false;
        Vec3 o = other.position();
        for (int tries = 0; tries < 8; tries++) {
            // approach from the bot's side of the partner, widening the spread each try
            double a = Math.atan2(bot.getZ() - o.z, bot.getX() - o.x)
                    + (RNG.nextDouble() - 0.5) * (1.2 + tries * 0.6);
            // Stands 1.8 to 2.7 blocks from the partner; the angular spread is ±0.6 rad on the
            // first try and ±2.7 rad on the eighth.
            double r = 1.8 + RNG.nextDouble() * 0.9;
            Vec3 to = new Vec3(o.x + Math.cos(a) * r, o.y, o.z + Math.sin(a) * r);
            if (safeToStand(BlockPos.containing(to))) {
                // The pairing is recorded only once a standable spot is found.
                PARTNER.put(key, partner);
                PARTNER.put(partner, key);
                go(Activity.GROUP, to, null, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a colliding block under the feet, a non-colliding feet and head column, and no web,
     * powder snow, fire, berry bush or fluid anywhere in the 3×3 area at feet and head height.
     */
    private boolean safeToStand(BlockPos feet) {
        ServerLevel level = bot.level();
        if (level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos p = feet.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(p);
                    if (dx == 0 && dz == 0 && !st.getCollisionShape(level, p).isEmpty()) return false;
                    if (st.is(Blocks.COBWEB) || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.FIRE)
                            || st.is(Blocks.SWEET_BERRY_BUSH) || !st.getFluidState().isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Block centre jittered by up to ±0.25 on x and z, at the block's bottom y.
     */
    private static Vec3 spot(BlockPos p) {
        return new Vec3(p.getX() + 0.5 + (RNG.nextDouble() - 0.5) * 0.5, p.getY(),
                p.getZ() + 0.5 + (RNG.nextDouble() - 0.5) * 0.5);
    }

    private void go(Activity act, Vec3 to, Vec3 look, String kind) {
        this.activity = act;
        this.dest = to;
        this.lookAt = look;
        this.kind = kind;
        this.state = State.GOING;
        this.stallTicks = 0;
        this.goingTicks = 0;
        this.bestDist = Double.MAX_VALUE;
        // Only legs over 14 blocks can be brisk, with a 1 in 5 chance; sprinting is further
        // limited to more than 6 blocks from dest.
        this.brisk = horiz(to, bot.position()) > 14 && RNG.nextInt(5) == 0;
        VexLog.detail(TellaRix.LOGGER, "[Wander] {} -> {} {} ({} blocks{})", botName, act,
                BlockPos.containing(to).toShortString(), Math.round(horiz(to, bot.position())),
                kind == null ? "" : ", " + kind);
    }

    private void chill(Activity act, int ticks, Vec3 look) {
        this.activity = act;
        this.state = State.CHILL;
        // Absolute tick deadline; lookReroll set to 0 makes the first tickChill choose a gaze
        // immediately.
        this.chillUntil = server.getTickCount() + ticks;
        this.lookAt = look;
        this.lookReroll = 0;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
    }

    private void tickGoing(Consumer<Vec3> chase) {
        goingTicks++;
        double d = horiz(bot.position(), dest);
        // Arrival needs under 1 block horizontally and under 1.6 vertically.
        if (d < ARRIVE && Math.abs(bot.getY() - dest.y) < 1.6) {
            arrive();
            return;
        }
        if (d < bestDist - 0.3) {
            bestDist = d;
            stallTicks = 0;
        } else if (++stallTicks > STALL_TICKS || goingTicks > 1200) {
            VexLog.detail(TellaRix.LOGGER, "[Wander] {} gave up on {} after {} ticks, {} blocks short",
                    botName, activity, goingTicks, Math.round(d));
            dest = null;
            chill(Activity.LOOK, 30 + RNG.nextInt(40), null);
            return;
        }
        walking = true;
        // Movement itself belongs to the caller; this only supplies the target each tick.
        chase.accept(dest);
        bot.setSprinting(brisk && d > 6);
        glanceWhileWalking();
    }

    /**
     * Dwell times in ticks: campfire visits 160–359, other visits 80–239, indoors 120–299, group
     * 200–399 and everything else 40–139. Visits with a look point swing two times in three except
     * at a bed; group arrivals sneak one time in three for 4 ticks, released by the countdown in
     * tick.
     */
    private void arrive() {
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        switch (activity) {
            case VISIT -> {
                if (lookAt != null && !"bed".equals(kind) && RNG.nextInt(3) > 0) {
                    McCompat.swing(bot, InteractionHand.MAIN_HAND);
                }
                chill(Activity.VISIT, "campfire".equals(kind) ? 160 + RNG.nextInt(200) : 80 + RNG.nextInt(160), lookAt);
            }
            case INDOORS -> chill(Activity.INDOORS, 120 + RNG.nextInt(180), null);
            case GROUP -> {
                if (RNG.nextInt(3) == 0) {
                    bot.setShiftKeyDown(true);
                    sneakTicks = 4;
                }
                chill(Activity.GROUP, 200 + RNG.nextInt(200), null);
            }
            default -> chill(Activity.STROLL, 40 + RNG.nextInt(100), null);
        }
    }

    // the odd glance at somebody nearby
    private void glanceWhileWalking() {
        // An active glance turns the head toward the player, clamped to ±65° of body yaw and ±25°
        // of pitch, and returns before the pitch drift; it ends early if the player is gone or 14
        // or more blocks away.
        if (glanceTicks > 0) {
            glanceTicks--;
            ServerPlayer p = glanceAt == null ? null : server.getPlayerList().getPlayerByName(glanceAt);
            if (p != null && p.distanceTo(bot) < 14) {
                float[] ang = BotMath.getAngles(bot.getX(), bot.getEyeY(), bot.getZ(), p.getX(), p.getEyeY(), p.getZ());
                float rel = BotMath.wrapDegrees(ang[0] - bot.getYRot());
                bot.setYHeadRot(bot.getYRot() + Math.max(-65, Math.min(65, rel)));
                bot.setXRot(Math.max(-25, Math.min(25, ang[1])));
                return;
            }
            glanceTicks = 0;
        }
        // A 1 in 90 chance each tick starts a 15–39 tick glance at the nearest player within 12
        // blocks.
        if (RNG.nextInt(90) == 0) {
            ServerPlayer near = nearestPerson(12);
            if (near != null) {
                glanceAt = near.getScoreboardName();
                glanceTicks = 15 + RNG.nextInt(25);
            }
        }
        // Otherwise the pitch drifts toward a new target within ±8° every 40–99 ticks, closing 8%
        // of the gap per tick.
        if (--lookReroll <= 0) {
            lookReroll = 40 + RNG.nextInt(60);
            lookPitchTarget = (RNG.nextFloat() * 2 - 1) * 8 + 0;
        }
        lookPitch += (lookPitchTarget - lookPitch) * 0.08f;
        bot.setXRot(lookPitch);
    }

    private void tickChill() {
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        // A web or powder snow cuts the rest short and goes straight back to PICK.
        if (inWebOrSnow()) {
            // don't linger in a web or powder snow
            state = State.PICK;
            return;
        }
        if (server.getTickCount() >= chillUntil) {
            state = State.PICK;
            // Ending a GROUP spell unpairs both bots.
            if (activity == Activity.GROUP) {
                String p = PARTNER.remove(key);
                if (p != null) PARTNER.remove(p, key);
            }
            return;
        }
        // The branches share one roll, checked in order: with a partner, 85% watch them and the
        // other 15% fall through to random angles. Without one, a visit with a look point watches
        // it 75% of the time; else a player within 8 blocks is watched 40% of the time; else a
        // random yaw within ±70° of the body and a pitch within ±12° are chosen.
        if (--lookReroll <= 0) {
            lookReroll = 40 + RNG.nextInt(70);
            String p = PARTNER.get(key);
            ServerPlayer near = nearestPerson(8);
            int roll = RNG.nextInt(100);
            if (p != null && roll < 85) {
                watch = p;
            } else if (lookAt != null && activity == Activity.VISIT && roll < 75) {
                watch = "spot";
            } else if (near != null && roll < 40) {
                watch = near.getScoreboardName();
            } else {
                watch = null;
                lookYawTarget = bot.getYRot() + (RNG.nextFloat() * 2 - 1) * 70;
                lookPitchTarget = (RNG.nextFloat() * 2 - 1) * 12;
            }
        }
        Vec3 target = null;
        if ("spot".equals(watch)) {
            target = lookAt;
        } else if (watch != null) {
            ServerPlayer w = server.getPlayerList().getPlayerByName(watch);
            // A watched player counts only in the same level and within 10 blocks; otherwise the
            // last random angles are used.
            if (w != null && w.level() == bot.level() && w.distanceTo(bot) < 10) target = w.getEyePosition();
        }
        if (target != null) {
            float[] ang = BotMath.getAngles(bot.getX(), bot.getEyeY(), bot.getZ(), target.x, target.y, target.z);
            // Tracking turns 7° per tick, idle gazing 3°.
            turnToward(ang[0], ang[1], 7);
        } else {
            turnToward(lookYawTarget, lookPitchTarget, 3);
        }
    }

    // a head turn then a body turn — the body only follows when the gaze asks
    private void turnToward(float yaw, float pitch, float maxStep) {
        float head = BotMath.smoothYawToward(bot.getYHeadRot(), yaw, maxStep);
        bot.setYHeadRot(head);
        // The body turns only once the head is more than 45° off it; pitch closes 12% of the gap
        // each tick.
        if (Math.abs(BotMath.wrapDegrees(head - bot.getYRot())) > 45) {
            bot.setYRot(BotMath.smoothYawToward(bot.getYRot(), head, maxStep));
        }
        bot.setYBodyRot(bot.getYRot());
        lookPitch += (pitch - lookPitch) * 0.12f;
        bot.setXRot(lookPitch);
    }

    /**
     * Scans at most once every 20 ticks, skipping self, other levels and spectators. Between scans
     * it only rechecks the cached player against the given range, so a newly closer player goes
     * unnoticed until the next scan.
     */
    private ServerPlayer nearestPerson(double range) {
        int now = server.getTickCount();
        if (now - nearCheckTick < 20) {
            ServerPlayer p = nearName == null ? null : server.getPlayerList().getPlayerByName(nearName);
            return p != null && p.level() == bot.level() && p.distanceTo(bot) < range ? p : null;
        }
        nearCheckTick = now;
        ServerPlayer best = null;
        double bestD = range * range;
        for (ServerPlayer p : bot.level().getServer().getPlayerList().getPlayers()) {
            if (p == bot || p.level() != bot.level() || p.isSpectator()) continue;
            double d = p.distanceToSqr(bot);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        nearName = best == null ? null : best.getScoreboardName();
        return best;
    }

    private boolean inWebOrSnow() {
        AABB box = bot.getBoundingBox();
        // Checks every block the bounding box overlaps.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState st = bot.level().getBlockState(p);
            if (st.is(Blocks.COBWEB) || st.is(Blocks.POWDER_SNOW)) return true;
        }
        return false;
    }

    /**
     * Horizontal distance only; y is ignored.
     */
    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
