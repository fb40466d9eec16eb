package tellarix.combat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;
import tellarix.tierlab.TierLab;

/**
 * Opt-in raw capture of live PvP for later analysis. Each tick writes a STATE
 * row for every living player (only those within range of the focus player
 * when the focus player is online) — position, health, block/sprint/ground
 * flags — plus event rows (HIT, SHIELD_UP/SHIELD_DOWN). Off by default. Every
 * hit is also forwarded to TierLab.
 */
public final class CombatRecorder {
    private CombatRecorder() {}

    /** Blocks; STATE rows are skipped for players further than this from the
     *  focus player (ignored if no focus player is online). */
    private static final double FOCUS_RANGE = 48.0;
    /** Cap to avoid unbounded memory; once reached the recorder stops
     *  appending, and stop still writes what it has. */
    private static final int MAX_ROWS = 400_000;

    private static volatile boolean recording = false;
    private static boolean capped = false;
    private static String focusName = null;
    private static int tick = 0;
    private static long startMillis = 0;
    private static final List<String> rows = new ArrayList<>();
    private static final Map<String, Boolean> prevShieldHeld = new HashMap<>();

    private static final String HEADER =
            "tick,kind,name,isBot,x,y,z,yaw,pitch,health,blocking,sprinting,onGround,attackCharge,target,damage,crit,targetBlocking";

    public static synchronized boolean isRecording() {
        return recording;
    }

    public static synchronized void start(String focus, long nowMillis) {
        recording = true;
        capped = false;
        focusName = focus;
        tick = 0;
        startMillis = nowMillis;
        rows.clear();
        prevShieldHeld.clear();
        rows.add(HEADER);
    }

    /** Stops, then writes tellarix-recordings/combat-&lt;startMillis&gt;.csv in the
     *  server directory. Returns the file path, null if there was nothing to
     *  write, or "ERROR: " plus the message if writing failed. */
    public static synchronized String stop(MinecraftServer server) {
        if (!recording) return null;
        recording = false;
        capped = false;
        // If a run holds only the header row, no file is written and null is returned.
        if (rows.size() <= 1) { // header only
            rows.clear();
            return null;
        }
        try {
            Path dir = server.getServerDirectory().resolve("tellarix-recordings");
            Files.createDirectories(dir);
            // The name comes from the start time, and Files.write replaces an existing file of the
            // same name.
            Path file = dir.resolve("combat-" + startMillis + ".csv");
            Files.write(file, rows);
            rows.clear();
            return file.toString();
        } catch (IOException e) {
            // Rows are dropped on failure too, so a failed write loses the capture.
            rows.clear();
            return "ERROR: " + e.getMessage();
        }
    }

    /** Call once per server tick. */
    public static synchronized void onServerTick(MinecraftServer server) {
        // Once capped, the tick counter stops as well, and no more rows of any kind are added.
        if (!recording || capped) return;
        tick++;

        // When there is no focus name or the focus player is offline, center stays null and every
        // living player is recorded.
        ServerPlayer focus = focusName != null ? server.getPlayerList().getPlayerByName(focusName) : null;
        Vec3 center = focus != null ? focus.position() : null;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive()) continue;
            boolean isFocus = p.getName().getString().equals(focusName);
            // Squared distances are compared, so 48 blocks becomes 2304. The focus player is
            // always kept, whatever its distance.
            if (center != null && !isFocus && p.position().distanceToSqr(center) > FOCUS_RANGE * FOCUS_RANGE) continue;
            recordState(p);
        }

        // The cap is checked only after all of a tick's STATE rows, so the capture can go past
        // MAX_ROWS by up to one tick of rows plus any hits logged before this check.
        if (rows.size() >= MAX_ROWS) capped = true;
    }

    /**
     * Call once per landed hit. TierLab always gets the hit; a HIT row is only
     * appended while recording and not capped.
     */
    public static synchronized void logHit(ServerPlayer attacker, ServerPlayer victim, float damage) {
        // TierLab is called before the recording check, so it sees every hit even when nothing is
        // being captured.
        TierLab.onHit(attacker, victim, damage);

        if (!recording || capped) return;
        // A crit is inferred from the attacker's state at hit time: off the ground, moving down,
        // having fallen, and not in water.
        boolean crit = !attacker.onGround() && attacker.getDeltaMovement().y < 0
                && attacker.fallDistance > 0.0 && !attacker.isInWater();
        rows.add(row("HIT", attacker, victim.getName().getString(), damage, crit, victim.isBlocking()));
    }

    private static void recordState(ServerPlayer p) {
        String name = p.getName().getString();
        boolean shieldHeld = p.isUsingItem() && p.getUseItem().is(Items.SHIELD);
        Boolean prev = prevShieldHeld.get(name);
        // The first sample for a name only seeds the map, and later samples add an event row only
        // when the shield state changes.
        if (prev == null || prev != shieldHeld) {
            prevShieldHeld.put(name, shieldHeld);
            if (prev != null) {
                // Skip the very first sample — no meaningful transition yet.
                rows.add(row(shieldHeld ? "SHIELD_UP" : "SHIELD_DOWN", p, "", 0f, false, false));
            }
        }
        rows.add(row("STATE", p, "", 0f, false, false));
    }

    private static String row(String kind, ServerPlayer p, String target, float damage, boolean crit, boolean targetBlocking) {
        boolean isBot = McCompat.tags(p).contains("tellarix");
        boolean isEvent = !kind.equals("STATE");
        boolean isHit = kind.equals("HIT");
        return String.join(",",
                Integer.toString(tick),
                kind,
                csv(p.getName().getString()),
                Boolean.toString(isBot),
                f(p.getX()), f(p.getY()), f(p.getZ()),
                f(p.getYRot()), f(p.getXRot()),
                f(p.getHealth()),
                Boolean.toString(p.isBlocking()),
                Boolean.toString(p.isSprinting()),
                Boolean.toString(p.onGround()),
                f(p.getAttackStrengthScale(0f)),
                csv(target),
                isHit ? f(damage) : "",
                isHit ? Boolean.toString(crit) : "",
                isEvent && isHit ? Boolean.toString(targetBlocking) : "");
    }

    private static String f(double v) {
        // Locale.ROOT keeps the decimal separator a dot, since a locale comma would split one
        // value into two columns.
        return String.format(java.util.Locale.ROOT, "%.3f", v);
    }

    /** Replaces commas so a value never adds a column to the row. */
    private static String csv(String s) {
        return s == null ? "" : s.replace(",", "_");
    }
}
