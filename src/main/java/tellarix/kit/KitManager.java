package tellarix.kit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import tellarix.TellaRix;

/**
 * Kit storage and inventory packing.
 *
 * A kit snapshot always spans the full player inventory layout
 * (36 main + 4 armor + 1 offhand = slots 0..40). The ender chest is an OPTIONAL
 * extra stored under the `ender` key.
 *
 * Kit icons are stored beside the kit in their own file.
 */
public final class KitManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Full player-inventory snapshot size (36 main + 4 armor + 1 offhand = slots 0..40). */
    private static final int KIT_SIZE = 41;
    private static final int ENDER_SIZE = 27;
    private static final String ENDER_KEY = "ender";

    private KitManager() {}

    /** Replace every character outside [a-zA-Z0-9_-] with an underscore. */
    public static String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    // ===== Kit storage =====

    private static Path kitDir(MinecraftServer server) {
        Path dir = server.getServerDirectory().resolve("tellarix_kits");
        // A failed create is ignored here; the later read, write or list call reports the problem.
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir;
    }

    private static Path kitFile(MinecraftServer server, String name) {
        return kitDir(server).resolve(sanitize(name) + ".json");
    }

    private static Path iconFile(MinecraftServer server, String name) {
        // The icon suffix cannot collide with a kit file because sanitize turns the dot of
        // "x.icon" into "x_icon".
        return kitDir(server).resolve(sanitize(name) + ".icon.json");
    }

    /** Save (or overwrite) a kit from a player's CURRENT inventory — always the full layout. */
    public static void save(MinecraftServer server, ServerPlayer player, String name, boolean includeEnder) {
        Inventory inv = player.getInventory();
        JsonObject root = new JsonObject();
        // Slots are stored as decimal string keys, and empty slots are omitted. A stack that
        // ItemJson cannot encode is silently dropped.
        for (int i = 0; i < KIT_SIZE; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            JsonElement el = ItemJson.encode(server, stack);
            if (el != null) root.add(String.valueOf(i), el);
        }
        // optional ender chest extra — stored under its own key; present even when
        // the chest is empty, which marks the kit as carrying ender data.
        if (includeEnder) {
            JsonObject ender = new JsonObject();
            PlayerEnderChestContainer ec = player.getEnderChestInventory();
            for (int i = 0; i < Math.min(ENDER_SIZE, ec.getContainerSize()); i++) {
                ItemStack stack = ec.getItem(i);
                if (stack.isEmpty()) continue;
                JsonElement el = ItemJson.encode(server, stack);
                if (el != null) ender.add(String.valueOf(i), el);
            }
            // "ender" is not a number, so load skips it and the slot keys never clash with it.
            root.add(ENDER_KEY, ender);
        }
        try {
            Files.writeString(kitFile(server, name), GSON.toJson(root));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to save kit '{}'", name, e);
        }
    }

    /** Load a kit's main-inventory snapshot, or null if it doesn't exist. */
    public static ItemStack[] load(MinecraftServer server, String name) {
        Path file = kitFile(server, name);
        if (!Files.exists(file)) return null;
        ItemStack[] stacks = new ItemStack[KIT_SIZE];
        Arrays.fill(stacks, ItemStack.EMPTY);
        try {
            // A root that is not a JSON object throws IllegalStateException, which the catch below
            // handles.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                int slot;
                // Skipping non-numeric keys is what lets the "ender" object sit beside the slot
                // entries.
                try { slot = Integer.parseInt(entry.getKey()); } catch (NumberFormatException e) { continue; }
                // Out-of-range slots are ignored, so the result always has exactly 41 entries.
                if (slot < 0 || slot >= KIT_SIZE) continue;
                stacks[slot] = ItemJson.decode(server, entry.getValue());
            }
            return stacks;
        } catch (IOException | IllegalStateException | JsonParseException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to load kit '{}'", name, e);
            return null;
        }
    }

    /** Load a kit's optional ender-chest snapshot, or null when the kit has none. */
    public static ItemStack[] loadEnder(MinecraftServer server, String name) {
        Path file = kitFile(server, name);
        if (!Files.exists(file)) return null;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // An empty ender object still yields a 27-slot all-empty array, which clears the chest
            // when applied.
            if (!root.has(ENDER_KEY) || !root.get(ENDER_KEY).isJsonObject()) return null;
            ItemStack[] stacks = new ItemStack[ENDER_SIZE];
            Arrays.fill(stacks, ItemStack.EMPTY);
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(ENDER_KEY).entrySet()) {
                int slot;
                try { slot = Integer.parseInt(entry.getKey()); } catch (NumberFormatException e) { continue; }
                if (slot < 0 || slot >= ENDER_SIZE) continue;
                stacks[slot] = ItemJson.decode(server, entry.getValue());
            }
            return stacks;
        } catch (IOException | IllegalStateException | JsonParseException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to load ender chest of kit '{}'", name, e);
            return null;
        }
    }

    /** Apply an already-loaded ender snapshot to a player, replacing their chest contents. */
    public static void applyEnder(ServerPlayer player, ItemStack[] stacks) {
        if (stacks == null) return; // kit has no ender data — leave the chest untouched
        PlayerEnderChestContainer ec = player.getEnderChestInventory();
        int n = Math.min(ENDER_SIZE, ec.getContainerSize());
        for (int i = 0; i < n; i++) {
            ItemStack stack = i < stacks.length ? stacks[i] : ItemStack.EMPTY;
            // Copies are stored so one loaded snapshot can be applied to several players.
            ec.setItem(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        }
    }

    /**
     * Apply an already-loaded snapshot to a player, replacing their inventory.
     * Targets the FULL player inventory layout; a shorter snapshot is padded
     * with empty slots.
     */
    public static void apply(ServerPlayer player, ItemStack[] stacks) {
        Inventory inv = player.getInventory();
        // Clearing first also empties any slot the 41-slot loop does not reach. stacks must be
        // non-null.
        inv.clearContent();
        for (int i = 0; i < KIT_SIZE; i++) {
            ItemStack stack = i < stacks.length ? stacks[i] : ItemStack.EMPTY;
            inv.setItem(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        }
    }

    /** Replace a player's inventory with a kit snapshot. Returns false if the kit doesn't exist. */
    public static boolean give(MinecraftServer server, ServerPlayer target, String name) {
        ItemStack[] stacks = load(server, name);
        if (stacks == null) return false;
        apply(target, stacks);
        // a kit only REPLACES the ender chest when it actually holds ender data;
        // otherwise the destination's own ender chest is preserved.
        applyEnder(target, loadEnder(server, name));
        return true;
    }

    /**
     * Re-snapshot an existing kit from a player's current inventory.
     * A null includeEnder preserves the stored ender-data choice.
     */
    public static boolean update(MinecraftServer server, ServerPlayer player, String name, Boolean includeEnder) {
        if (!exists(server, name)) return false;
        // hasEnder must be read before save overwrites the file, or the stored choice would be
        // lost.
        save(server, player, name, includeEnder != null ? includeEnder : hasEnder(server, name));
        return true;
    }

    /** Whether a saved kit carries ender chest data. */
    public static boolean hasEnder(MinecraftServer server, String name) {
        return loadEnder(server, name) != null;
    }

    /** Add or remove the optional ender snapshot on a saved kit. */
    public static boolean setEnder(MinecraftServer server, String name, ServerPlayer from) {
        Path file = kitFile(server, name);
        if (!Files.exists(file)) return false;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Removing first means a null `from` leaves the kit with no ender data at all.
            root.remove(ENDER_KEY);
            if (from != null) {
                JsonObject ender = new JsonObject();
                PlayerEnderChestContainer ec = from.getEnderChestInventory();
                for (int i = 0; i < Math.min(ENDER_SIZE, ec.getContainerSize()); i++) {
                    ItemStack stack = ec.getItem(i);
                    if (stack.isEmpty()) continue;
                    JsonElement el = ItemJson.encode(server, stack);
                    if (el != null) ender.add(String.valueOf(i), el);
                }
                root.add(ENDER_KEY, ender);
            }
            Files.writeString(file, GSON.toJson(root));
            return true;
        } catch (IOException | IllegalStateException | JsonParseException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to change the ender chest of kit '{}'", name, e);
            return false;
        }
    }

    /** Delete a kit and its icon. Returns false if the kit didn't exist or on an IO error. */
    public static boolean delete(MinecraftServer server, String name) {
        try {
            // deleteIcon swallows its own errors, so only the kit file decides the result.
            deleteIcon(server, name);
            return Files.deleteIfExists(kitFile(server, name));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to delete kit '{}'", name, e);
            return false;
        }
    }

    /**
     * Rename a kit, keeping its contents untouched. Both names pass through the
     * same sanitize rule as save/load.
     *
     * @return null on success, otherwise a short human-readable reason.
     */
    public static String rename(MinecraftServer server, String from, String to) {
        String src = sanitize(from);
        String dst = sanitize(to);
        // sanitize keeps the length, so this only triggers for an empty `to`.
        if (dst.isEmpty()) return "That name isn't usable.";
        if (!exists(server, src)) return "No kit called '" + from + "'.";
        // When src and dst are equal, this check answers first.
        if (exists(server, dst)) return "A kit called '" + to + "' already exists.";
        // This is reached only for a case-only change, e.g. "pvp" to "PvP", which is refused.
        if (src.equalsIgnoreCase(dst)) return "That's already its name.";
        Path dir = kitDir(server);
        try {
            // The move does not replace an existing target, so a file created since the check
            // makes it fail here.
            Files.move(dir.resolve(src + ".json"), dir.resolve(dst + ".json"));
        } catch (Exception e) {
            return "Couldn't rename the kit file: " + e.getMessage();
        }
        // moving the icon is best-effort
        try {
            Path icon = dir.resolve(src + ".icon.json");
            if (Files.exists(icon)) Files.move(icon, dir.resolve(dst + ".icon.json"));
        } catch (Exception ignored) {}
        return null;
    }

    // ===== Kit icons =====

    /** Persist a manually chosen icon beside its kit. Does nothing if the icon can't be encoded. */
    public static void saveIcon(MinecraftServer server, String kitName, ItemStack icon) {
        JsonElement el = ItemJson.encode(server, icon);
        if (el == null) {
            return;
        }
        try {
            Files.writeString(iconFile(server, kitName), GSON.toJson(el));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to save icon for kit '{}'", kitName, e);
        }
    }

    /** The manually chosen icon for a kit, or empty when none is stored. */
    public static ItemStack loadIcon(MinecraftServer server, String kitName) {
        Path file = iconFile(server, kitName);
        if (!Files.exists(file)) return ItemStack.EMPTY;
        try {
            JsonElement el = JsonParser.parseString(Files.readString(file));
            return ItemJson.decode(server, el);
        } catch (IOException | IllegalStateException | JsonParseException e) {
            return ItemStack.EMPTY;
        }
    }

    public static void deleteIcon(MinecraftServer server, String kitName) {
        try { Files.deleteIfExists(iconFile(server, kitName)); } catch (IOException ignored) {}
    }

    /** Names of all saved kits, sorted. */
    public static List<String> list(MinecraftServer server) {
        Path dir = kitDir(server);
        try (Stream<Path> s = Files.list(dir)) {
            // Returned names are the sanitized file names and are sorted case-sensitively, so
            // uppercase comes before lowercase.
            return s.filter(p -> p.toString().endsWith(".json") && !p.toString().endsWith(".icon.json"))
                    .map(p -> {
                        String f = p.getFileName().toString();
                        return f.substring(0, f.length() - ".json".length());
                    })
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    public static boolean exists(MinecraftServer server, String name) {
        return Files.exists(kitFile(server, name));
    }

    /** How many non-empty stacks a saved kit holds (0 if it doesn't exist). */
    public static int countItems(MinecraftServer server, String name) {
        // Only the 41 main slots are counted; ender contents are not.
        ItemStack[] stacks = load(server, name);
        if (stacks == null) return 0;
        int n = 0;
        for (ItemStack s : stacks) if (!s.isEmpty()) n++;
        return n;
    }

    /** Encode one stack as the inner JSON element the kit file uses, or null for empty. */
    public static JsonElement encodeStack(MinecraftServer server, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return ItemJson.encode(server, stack);
    }

    // ===== Shared kit import =====

    public static String importShared(MinecraftServer server, KitShareCodec.SharedKit shared) {
        String savedName = uniqueKitName(server, shared.preferredName());
        JsonObject root = new JsonObject();
        ItemStack[] stacks = shared.stacks();
        // Indices are not capped at 41, and any entry at 41 or above is written but skipped by
        // load. Elements must be non-null.
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i].isEmpty()) continue;
            JsonElement el = ItemJson.encode(server, stacks[i]);
            if (el != null) root.add(String.valueOf(i), el);
        }
        // optional ender chest extra
        ItemStack[] sharedEnder = shared.ender();
        if (sharedEnder != null) {
            JsonObject ender = new JsonObject();
            // Ender entries beyond 27 are dropped.
            for (int i = 0; i < sharedEnder.length && i < ENDER_SIZE; i++) {
                if (sharedEnder[i].isEmpty()) continue;
                JsonElement el = ItemJson.encode(server, sharedEnder[i]);
                if (el != null) ender.add(String.valueOf(i), el);
            }
            root.add(ENDER_KEY, ender);
        }
        try {
            Files.writeString(kitFile(server, savedName), GSON.toJson(root));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] Failed to import shared kit '{}'", savedName, e);
            return null;
        }
        // The icon is written only after the kit file succeeded, so a failed import leaves no
        // orphan icon.
        if (!shared.icon().isEmpty()) {
            saveIcon(server, savedName, shared.icon());
        }
        return savedName;
    }

    public static String uniqueKitName(MinecraftServer server, String preferred) {
        // Stripping before sanitizing keeps edge spaces from becoming underscores, e.g. "  PvP Kit
        // " becomes "PvP_Kit".
        String base = sanitize(preferred == null || preferred.isBlank() ? "imported_kit" : preferred.strip());
        if (base.isEmpty()) base = "imported_kit";
        if (!exists(server, base)) return base;
        // Suffixes run from _2 to _999, e.g. a taken "pvp" gives "pvp_2", and the millisecond
        // suffix is the fallback after that.
        for (int i = 2; i < 1000; i++) {
            String candidate = base + "_" + i;
            if (!exists(server, candidate)) return candidate;
        }
        return base + "_" + System.currentTimeMillis();
    }
}
