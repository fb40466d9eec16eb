/*
 * Carries bot players across a server restart when BotSettings.botDontLeave is on. save writes
 * each live bot's dimension, position, rotation, health, inventory and ender chest to
 * tellarix_bots.json in the server directory. restore reads that file and asks BotManager to queue
 * a spawn for each entry. The saved gear can be applied only after the bot entity exists, so
 * restore parks each queued entry in pending, and onServerTick applies it once a matching
 * BotPlayer is in the player list. When the setting is off, both save and restore delete the file
 * instead.
 */
package tellarix.bot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.kit.ItemJson;

public final class BotPersistence {

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "tellarix_bots.json";
    /**
     * Inventory indices 0 to 40 are written and read back; any saved index outside this range is
     * skipped on restore.
     */
    private static final int SLOTS = 41;

    /**
     * Saved entries keyed by bot name, waiting for their entity; filled by restore and drained by
     * onServerTick, with no locking.
     */
    private static final Map<String, JsonObject> pending = new HashMap<>();

    private BotPersistence() {}

    private static Path file(MinecraftServer server) {
        return server.getServerDirectory().resolve(FILE);
    }

    public static void save(MinecraftServer server) {
        // Clearing here means gear still waiting from an earlier restore can never be applied
        // after this save.
        pending.clear();

        if (!BotSettings.botDontLeave) {
            // Deleting the file means a later start with the setting turned on restores no bots.
            try { Files.deleteIfExists(file(server)); } catch (IOException ignored) { }
            return;
        }

        JsonArray roster = new JsonArray();
        for (String name : BotManager.getBotNames()) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(name);
            // Falls back to BotManager's tracked entity when the bot is not in the player list.
            if (bot == null) bot = BotManager.trackedBotEntity(name);
            if (bot == null) continue;

            //skip dead bots; a removed bot still counts while it has health left
            if (!(bot.isRemoved() ? !(bot.getHealth() <= 0.0f) : bot.isAlive())) continue;
            //never write a real player into the file
            if (!(bot instanceof BotPlayer)) continue;

            JsonObject botJson = new JsonObject();
            botJson.addProperty("name", name);
            // The dimension id string is read back by restore and passed to queueSpawn.
            botJson.addProperty("dim", bot.level().dimension().identifier().toString());
            botJson.addProperty("x", bot.getX());
            botJson.addProperty("y", bot.getY());
            botJson.addProperty("z", bot.getZ());
            botJson.addProperty("yaw", bot.getYRot());
            botJson.addProperty("pitch", bot.getXRot());
            botJson.addProperty("health", bot.getHealth());

            JsonObject inv = new JsonObject();
            Inventory inventory = bot.getInventory();
            // Keys are slot indices as strings; empty slots and stacks that ItemJson.encode
            // returns null for are left out.
            for (int i = 0; i < SLOTS; i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.isEmpty()) continue;
                JsonElement element = ItemJson.encode(server, stack);
                if (element != null) inv.add(String.valueOf(i), element);
            }
            botJson.add("inv", inv);

            //ender chest contents too
            JsonObject ender = new JsonObject();
            PlayerEnderChestContainer enderChest = bot.getEnderChestInventory();
            // The ender chest loop uses the container's own size, not SLOTS.
            for (int i = 0; i < enderChest.getContainerSize(); i++) {
                ItemStack stack = enderChest.getItem(i);
                if (stack.isEmpty()) continue;
                JsonElement element = ItemJson.encode(server, stack);
                if (element != null) ender.add(String.valueOf(i), element);
            }
            botJson.add("ender", ender);

            roster.add(botJson);
        }

        try {
            JsonObject root = new JsonObject();
            root.add("bots", roster);
            // The file is written only after every bot is encoded; an IOException is logged and
            // leaves the older file as it was.
            Files.writeString(file(server), GSON.toJson(root));
            TellaRix.LOGGER.info("[TellaRix] botdontleave: saved {} bot(s) for the next session", roster.size());
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] botdontleave: could not save the bot roster", e);
        }
    }

    public static void restore(MinecraftServer server) {
        pending.clear();

        Path path = file(server);
        // With no file there is nothing to restore or delete.
        if (!Files.exists(path)) return;

        if (!BotSettings.botDontLeave) {
            // With the setting off, a stale roster is deleted so a later start cannot use it.
            try { Files.delete(path); } catch (IOException ignored) { }
            return;
        }

        List<String> queued = new ArrayList<>();
        try {
            JsonObject root = GSON.fromJson(Files.readString(path), JsonObject.class);
            // Gson returns null for an empty file, which is treated as nothing to restore.
            if (root == null || !root.has("bots")) return;

            for (JsonElement element : root.getAsJsonArray("bots")) {
                JsonObject botJson = element.getAsJsonObject();
                String name = botJson.get("name").getAsString();
                // Only names that queueSpawn accepts wait for their gear; rejected entries are
                // dropped.
                boolean ok = BotManager.queueSpawn(
                        server,
                        name,
                        botJson.get("x").getAsDouble(),
                        botJson.get("y").getAsDouble(),
                        botJson.get("z").getAsDouble(),
                        botJson.get("yaw").getAsFloat(),
                        botJson.get("pitch").getAsFloat(),
                        botJson.get("dim").getAsString()
                );
                if (ok) {
                    pending.put(name, botJson);
                    queued.add(name);
                }
            }
        } catch (Exception e) {
            // A malformed entry stops the loop, but entries queued before it stay in pending and
            // are still restored.
            TellaRix.LOGGER.error("[TellaRix] botdontleave: could not read the saved roster", e);
            return;
        }

        if (!queued.isEmpty()) {
            TellaRix.LOGGER.info("[TellaRix] botdontleave: restoring {} bot(s): {}",
                    queued.size(), String.join(", ", queued));
        }
    }

    public static void onServerTick(MinecraftServer server) {
        // Once every bot has its gear, each tick costs only this check.
        if (pending.isEmpty()) return;

        pending.entrySet().removeIf(entry -> {
            // Entries for names BotManager no longer tracks are dropped.
            if (!BotManager.isTrackedBotName(entry.getKey())) return true;

            ServerPlayer bot = server.getPlayerList().getPlayerByName(entry.getKey());
            // The bot has not joined yet, so the entry is kept and retried on the next tick.
            if (bot == null) return false;

            // A real player with a bot's name keeps their own items.
            if (!(bot instanceof BotPlayer)) {
                TellaRix.LOGGER.warn("[TellaRix] botdontleave: '{}' is a real player, not a bot — discarding the saved gear instead of overwriting them.", entry.getKey());
                return true;
            }

            JsonObject botJson = entry.getValue();

            Inventory inv = bot.getInventory();
            // The inventory is cleared first so the saved slots fully replace what the spawned bot
            // had; the ender chest is not cleared, and only its saved slots are set.
            inv.clearContent();
            if (botJson.has("inv")) {
                JsonObject saved = botJson.getAsJsonObject("inv");
                for (String key : saved.keySet()) {
                    int slot = Integer.parseInt(key);
                    if (slot < 0 || slot >= SLOTS) continue;
                    ItemStack stack = ItemJson.decode(server, saved.get(key));
                    if (!stack.isEmpty()) inv.setItem(slot, stack);
                }
            }

            if (botJson.has("ender")) {
                PlayerEnderChestContainer enderChest = bot.getEnderChestInventory();
                JsonObject saved = botJson.getAsJsonObject("ender");
                for (String key : saved.keySet()) {
                    int slot = Integer.parseInt(key);
                    if (slot < 0 || slot >= enderChest.getContainerSize()) continue;
                    ItemStack stack = ItemJson.decode(server, saved.get(key));
                    if (!stack.isEmpty()) enderChest.setItem(slot, stack);
                }
            }

            if (botJson.has("health")) {
                float hp = botJson.get("health").getAsFloat();
                // Saved health is capped at the bot's max health; a value of zero or below leaves
                // the current health alone.
                if (hp > 0) bot.setHealth(Math.min(hp, bot.getMaxHealth()));
            }

            TellaRix.LOGGER.info("[TellaRix] botdontleave: restored '{}'", entry.getKey());
            // Returning true removes the entry, so the gear is applied only once per restore.
            return true;
        });
    }
}
