package tellarix.name;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

import tellarix.bot.BotManager;

/**
 * Name pools: text files in {@code tellarix_names/} in the server folder, one bot name a line
 * ({@code #} starts a comment). A bot spawned without a name takes a free name from its pool
 * ({@code BotSettings.namePool} or its team's; "" is {@code default.txt}); with none left it is
 * called Bot1, Bot2, ….
 */
public final class NamePoolStorage {
    private NamePoolStorage() {}

    private static final String FOLDER = "tellarix_names";
    private static final String DEFAULT_POOL = "default";

    /** The folder, created if missing, with an empty default pool that explains the format. */
    public static Path ensureFolder(MinecraftServer server) {
        Path dir = server.getServerDirectory().resolve(FOLDER);
        try {
            Files.createDirectories(dir);
            Path def = dir.resolve(DEFAULT_POOL + ".txt");
            if (!Files.exists(def)) {
                Files.writeString(def, "# Names for bots spawned without one, one per line (3-16 letters, digits or _).\n"
                        + "# Other files here are further pools, chosen by the namepool setting (file name without .txt).\n");
            }
        } catch (Exception ignored) {
            // A folder that couldn't be made just yields no pool names.
        }
        return dir;
    }

    /** The names in a pool, in file order; empty when the pool has no file. */
    public static List<String> names(MinecraftServer server, String pool) {
        String p = pool == null || pool.isBlank() ? DEFAULT_POOL : pool.strip().toLowerCase(Locale.ROOT);
        // Pool names come from settings; nothing outside the folder is read.
        if (!p.matches("[a-z0-9_-]+")) return List.of();
        Path file = ensureFolder(server).resolve(p + ".txt");
        List<String> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String n = line.strip();
                if (n.matches("[A-Za-z0-9_]{3,16}")) out.add(n);
            }
        } catch (Exception ignored) {
            // No file: an empty pool.
        }
        return out;
    }

    /** A name from the pool that no bot or player has, picked at random; BotN when none is free. */
    public static String nextName(MinecraftServer server, String pool) {
        List<String> names = new ArrayList<>(names(server, pool));
        Collections.shuffle(names);
        for (String n : names) {
            if (free(server, n)) return n;
        }
        for (int i = 1; ; i++) {
            if (free(server, "Bot" + i)) return "Bot" + i;
        }
    }

    private static boolean free(MinecraftServer server, String name) {
        return !BotManager.isTrackedBotName(name) && server.getPlayerList().getPlayerByName(name) == null;
    }
}
