/*
 * Keeps bot paths in a static map keyed by lower-case name, and reads and writes them as one JSON
 * object in the server directory. load empties the map and rebuilds it through create, so a name
 * repeated in the file with different case keeps only its last entry. save writes each path under
 * its name as given, with mode and walk in lower case; load upper-cases them back, and a missing
 * or unknown value leaves the defaults ONCE and WALK. Read and write failures are logged as
 * warnings rather than thrown.
 */
package tellarix.path;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;

/**
 * The saved paths, kept in {@value #FILE} in the server directory:
 * {@code {"<name>": {"dim": "...", "mode": "loop", "walk": "sprint", "points": [[x, y, z], ...]}}}.
 * Names are matched ignoring case.
 */
public final class PathManager {

    private static final String FILE = "tellarix_paths.json";

    /** Paths by lower-case name. */
    private static final Map<String, BotPath> PATHS = new LinkedHashMap<>();

    private PathManager() {}

    /**
     * Locale.ROOT keeps the lower-casing the same whatever the server's default locale, so "Loop"
     * and "LOOP" always land on one key.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public static boolean exists(String name) {
        return name != null && PATHS.containsKey(key(name));
    }

    public static BotPath get(String name) {
        return name == null ? null : PATHS.get(key(name));
    }

    /** Registers a new, empty path (replacing any of that name). */
    public static BotPath create(String name, String dimId) {
        BotPath p = new BotPath(name, dimId);
        // put replaces an existing entry under the same lower-case key, dropping its points, mode
        // and walk.
        PATHS.put(key(name), p);
        return p;
    }

    public static boolean delete(String name) {
        return name != null && PATHS.remove(key(name)) != null;
    }

    /** Every path, sorted by name. */
    public static List<BotPath> all() {
        List<BotPath> out = new ArrayList<>(PATHS.values());
        // The map keeps creation order, which save uses; only this copy is sorted, so callers can
        // change the list without touching the map.
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    public static void load(MinecraftServer server) {
        // Cleared before the file check, so a missing file leaves no paths at all rather than the
        // ones from before.
        PATHS.clear();
        Path file = server.getServerDirectory().resolve(FILE);
        if (!Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                BotPath p = create(e.getKey(), o.get("dim").getAsString());
                // A missing "mode" makes get return null and the call throw a
                // NullPointerException; that is a RuntimeException, so it is caught here and the
                // path keeps its default.
                try { p.mode = BotPath.Mode.valueOf(o.get("mode").getAsString().toUpperCase(Locale.ROOT)); }
                catch (RuntimeException ignored) {}
                try { p.walk = BotPath.Walk.valueOf(o.get("walk").getAsString().toUpperCase(Locale.ROOT)); }
                catch (RuntimeException ignored) {}
                // A missing "points" array or a bad point throws to the outer catch, which ends
                // the load there: entries already read stay, including this path with the points
                // added so far.
                for (JsonElement pt : o.getAsJsonArray("points")) {
                    JsonArray a = pt.getAsJsonArray();
                    p.points.add(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()));
                }
            }
        } catch (Exception ex) {
            TellaRix.LOGGER.warn("[TellaRix] Could not read {}: {}", FILE, ex.toString());
        }
    }

    public static void save(MinecraftServer server) {
        JsonObject root = new JsonObject();
        for (BotPath p : PATHS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("dim", p.dimension);
            o.addProperty("mode", p.mode.name().toLowerCase(Locale.ROOT));
            o.addProperty("walk", p.walk.name().toLowerCase(Locale.ROOT));
            JsonArray pts = new JsonArray();
            for (Vec3 v : p.points) {
                JsonArray a = new JsonArray();
                a.add(v.x);
                a.add(v.y);
                a.add(v.z);
                pts.add(a);
            }
            o.add("points", pts);
            root.add(p.name, o);
        }
        try {
            Files.writeString(server.getServerDirectory().resolve(FILE), root.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            TellaRix.LOGGER.warn("[TellaRix] Could not write {}: {}", FILE, ex.toString());
        }
    }
}
