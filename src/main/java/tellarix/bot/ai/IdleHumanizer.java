package tellarix.bot.ai;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.util.BotMath;

/**
 * Idle head behaviour for a bot: watches the nearest player in range (humans preferred over other
 * bots), glances aside now and then, and otherwise looks around at random.
 */
final class IdleHumanizer {

    /** Outside this, nobody's worth looking at. */
    private static final double ATTEND_RANGE = 16.0;
    /** Squared-distance cut-off for the cheap reject before the exact range test. */
    private static final float OUT_OF_RANGE_SQ = 257.0f;

    /**
     * Per-tick caps in degrees on how far the head turns; pitch turns slower than yaw.
     */
    private static final float MAX_YAW_STEP = 14.0f;
    private static final float MAX_PITCH_STEP = 9.0f;
    /** Fractional ease toward the goal, floored by {@link #MIN_STEP}. */
    private static final float EASE = 0.35f;
    /**
     * Yaw residuals under this stop the turn, and any turn is at least this big. Yaw off by 20°
     * moves 7° (20 × 0.35), off by 60° moves 14° (21 capped), off by 1° moves 0.4° (0.35 floored).
     */
    private static final float MIN_STEP = 0.4f;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private float goalYaw, goalPitch;
    private boolean hasGoal = false;
    private int holdTicks = 0;
    /** True while stealing a momentary glance; false while settled on someone before glancing again. */
    private boolean glancing = false;
    /** The player we're currently paying attention to. */
    private UUID attending = null;

    IdleHumanizer(ServerPlayer bot, MinecraftServer server, String botName) {
        this.bot = bot;
        this.server = server;
        this.botName = botName;
    }

    void tick(int tick) {
        // Don't turn the head while taking a hit.
        if (bot.hurtTime > 0) return;
        pickGaze(nearestPerson());
        easeHead();
    }

    // One scan per server tick, shared by all bots: the answer doesn't depend on which bot asked.
    private static MinecraftServer soaScanServer;
    /**
     * Starting at MIN_VALUE, with no server yet, forces a scan on the first call.
     */
    private static int scanTick = Integer.MIN_VALUE;

    // Struct-of-arrays so nearestPerson() scans primitives and only derefs ServerPlayer for candidates.
    private static int soaSize;
    private static ServerPlayer[] soaPlayers = new ServerPlayer[0];
    private static double[] soaX = new double[0];
    private static double[] soaY = new double[0];
    private static double[] soaZ = new double[0];
    private static boolean[] soaIsBot = new boolean[0];

    /** Snapshot player positions once per tick instead of letting each bot deref the same ServerPlayers. */
    private static void scanEveryone(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        int n = players.size();
        // All five arrays are reallocated together so they always share one length. With capacity
        // 10 and 13 players, capacity becomes 20.
        if (soaPlayers.length < n) {
            // Grow to at least double so ticks rarely reallocate.
            int cap = Math.max(n, soaPlayers.length * 2);
            soaPlayers = new ServerPlayer[cap];
            soaX = new double[cap];
            soaY = new double[cap];
            soaZ = new double[cap];
            soaIsBot = new boolean[cap];
        } else if (soaSize > n) {
            // Drop refs to last tick's players so they aren't kept reachable.
            Arrays.fill(soaPlayers, n, soaSize, null);
        }
        for (int i = 0; i < n; i++) {
            ServerPlayer p = players.get(i);
            soaPlayers[i] = p;
            soaX[i] = p.getX();
            soaY[i] = p.getY();
            soaZ[i] = p.getZ();
            soaIsBot[i] = p instanceof BotPlayer;
        }
        soaSize = n;
        soaScanServer = server;
        scanTick = (int) server.getTickCount();
    }

    /**
     * The nearest in-range player to watch, preferring humans over other bots.
     *
     * <p>Scans the per-tick snapshot from {@link #scanEveryone}. A squared bound rejects far players
     * with multiplies only; one {@code sqrt} then checks the 16-block range.
     */
    private ServerPlayer nearestPerson() {
        // Rescans whenever the server or the tick count changes; every other bot on the same tick
        // reuses the snapshot.
        if (soaScanServer != server || (int) scanTick != (int) server.getTickCount()) {
            scanEveryone(server);
        }
        double bx = bot.getX(), by = bot.getY(), bz = bot.getZ();
        ServerPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < soaSize; i++) {
            float dx = (float) (bx - soaX[i]);
            float dy = (float) (by - soaY[i]);
            float dz = (float) (bz - soaZ[i]);
            float sq = dx * dx + dy * dy + dz * dz;
            // Cheap reject before the sqrt.
            if (sq > OUT_OF_RANGE_SQ) continue;
            double dist = Mth.sqrt(sq);
            // 257 is just above 16² = 256, so players right at the edge reach this exact test.
            if (dist > ATTEND_RANGE) continue;

            // Other bots are scored 4 blocks farther away: a bot at 3 blocks scores 7 and loses to
            // a human at 6.
            double score = soaIsBot[i] ? dist + 4.0 : dist;
            // Ties keep the earlier player in the list.
            if (score >= bestScore) continue;
            // Only deref the player once it would beat the current best.
            ServerPlayer p = soaPlayers[i];
            // A player rejected here leaves bestScore unchanged, so later entries are still
            // compared.
            if (p == bot || !p.isAlive() || p.isSpectator()) continue;
            if (p.level() != bot.level()) continue;          // other dimension
            // Skips any player with this bot's own name.
            if (p.getScoreboardName().equals(botName)) continue;
            bestScore = score;
            best = p;
        }
        return best;
    }

    private void pickGaze(ServerPlayer near) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The hold countdown runs in ticks for both branches.
        if (holdTicks > 0) holdTicks--;

        if (near == null) {
            attending = null;
            glancing = false;
            // Without a goal the first idle tick picks one at once instead of waiting out the
            // hold.
            if (holdTicks <= 0 || !hasGoal) {
                // Humans idle-look sideways more than up/down; centre pitch with slight downward bias.
                goalYaw = bot.getYHeadRot() + (float) r.nextDouble(-70.0, 70.0);
                goalPitch = (float) r.nextDouble(-8.0, 22.0);
                hasGoal = true;
                holdTicks = 40 + r.nextInt(100);   // 2-7s before looking somewhere new
            }
            return;
        }

        // attending is cleared when nobody is near, so a player who leaves and returns counts as
        // new.
        if (!near.getUUID().equals(attending)) {  // someone new moved into range
            attending = near.getUUID();
            glancing = false;
            holdTicks = 60 + r.nextInt(120);      // notice them for 3-9s
        }

        // Once a hold runs out, the bot switches between watching the player and glancing aside.
        if (holdTicks <= 0) {
            if (glancing) {                   // eyes snap back after a quick peek to the side
                glancing = false;
                holdTicks = 60 + r.nextInt(140);
            } else {                          // peek 25-80° to one side for 0.75-2.2s
                glancing = true;
                holdTicks = 15 + r.nextInt(30);
                goalYaw = bot.getYHeadRot() + (r.nextBoolean() ? 1 : -1)
                        * (float) r.nextDouble(25.0, 80.0);
                goalPitch = (float) r.nextDouble(-5.0, 25.0);
                hasGoal = true;
            }
        }
        // While not glancing, the goal is re-aimed at the player's eyes every tick, so the head
        // follows them.
        if (!glancing) setGoalAt(new Vec3(near.getX(), near.getEyeY(), near.getZ()));
    }

    private void setGoalAt(Vec3 p) {
        Vec3 eye = bot.getEyePosition();
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, p.x, p.y, p.z);
        goalYaw = a[0];
        goalPitch = a[1];
        hasGoal = true;
    }

    private void easeHead() {
        if (!hasGoal) return;
        ThreadLocalRandom r = ThreadLocalRandom.current();

        float yaw = bot.getYHeadRot(), pitch = bot.getXRot();
        float dy = BotMath.wrapDegrees(goalYaw - yaw), dp = goalPitch - pitch;
        // Small residuals stop; otherwise ease with a minimum and maximum step.
        float stepY = Math.abs(dy) < MIN_STEP ? 0.0f
                : Math.min(MAX_YAW_STEP, Math.max(MIN_STEP, Math.abs(dy) * EASE));
        // Pitch uses 0.3° both as its stop threshold and as its minimum step.
        float stepP = Math.abs(dp) < 0.3f ? 0.0f
                : Math.min(MAX_PITCH_STEP, Math.max(0.3f, Math.abs(dp) * EASE));
        yaw += Math.signum(dy) * stepY;
        pitch += Math.signum(dp) * stepP;

        if (r.nextInt(7) == 0) {          // sub-degree jitter on about one tick in seven
            yaw += (float) r.nextDouble(-0.25, 0.25);
            pitch += (float) r.nextDouble(-0.15, 0.15);
        }
        yaw = BotMath.wrapDegrees(yaw);
        pitch = Math.max(-90.0f, Math.min(90.0f, pitch));

        bot.setYRot(yaw);
        bot.setYHeadRot(yaw);
        // Drag the body along once the head is more than 50° off it.
        float off = BotMath.wrapDegrees(yaw - bot.yBodyRot);
        // Keeps the body within 50° of the head: head at 120° and body at 60° puts the body at
        // 70°.
        if (off > 50.0f) bot.setYBodyRot(yaw - 50.0f);
        if (off < -50.0f) bot.setYBodyRot(yaw + 50.0f);
        bot.setXRot(pitch);
    }
}
