package tellarix.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Kit ids: a whole kit (inventory, optional ender chest, icon and name) in one line of text that
 * can be pasted into {@code /tellarix givekitid} on any server with TellaRix. The id is
 * {@link #PREFIX} followed by URL-safe Base64 of the gzipped kit JSON, with the items in the same
 * form as the kit files ({@link ItemJson}).
 */
public final class KitShareCodec {

    private static final String PREFIX = "TRXKIT1.";
    /** The most a kit id may unpack to. */
    private static final int MAX_JSON = 8 * 1024 * 1024;
    private static final int KIT_SIZE = 41;
    private static final int ENDER_SIZE = 27;

    /** A decoded kit id. {@code ender} is null when the kit has no ender chest. */
    public record SharedKit(String preferredName, ItemStack[] stacks, ItemStack[] ender, ItemStack icon) {}

    private KitShareCodec() {}

    /** The id of a saved kit, or null when it can't be read. */
    public static String encode(MinecraftServer server, String kitName) {
        ItemStack[] stacks = KitManager.load(server, kitName);
        if (stacks == null) return null;
        JsonObject root = new JsonObject();
        root.addProperty("name", kitName);
        root.add("items", slots(server, stacks));
        ItemStack[] ender = KitManager.loadEnder(server, kitName);
        if (ender != null) root.add("ender", slots(server, ender));
        JsonElement icon = KitManager.encodeStack(server, KitManager.loadIcon(server, kitName));
        if (icon != null) root.add("icon", icon);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
            gz.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(buf.toByteArray());
    }

    /** Reads a kit id; a bad id throws {@link IllegalArgumentException} with the reason to show. */
    public static SharedKit decode(MinecraftServer server, String rawId) {
        // Chat and clipboards may add spaces or line breaks inside a long id.
        String id = rawId == null ? "" : rawId.replaceAll("\\s+", "");
        if (!id.startsWith(PREFIX)) {
            throw new IllegalArgumentException("That is not a kit ID. Copy one with the §e[Click to copy kit ID]§r button.");
        }
        JsonObject root;
        try {
            byte[] packed = Base64.getUrlDecoder().decode(id.substring(PREFIX.length()));
            root = JsonParser.parseString(unzip(packed)).getAsJsonObject();
        } catch (IllegalArgumentException | IOException | IllegalStateException | com.google.gson.JsonParseException e) {
            throw new IllegalArgumentException("That kit ID is damaged or incomplete — copy the whole ID again.");
        }
        if (!root.has("items") || !root.get("items").isJsonObject()) {
            throw new IllegalArgumentException("That kit ID holds no kit.");
        }
        String name = root.has("name") && root.get("name").isJsonPrimitive() ? root.get("name").getAsString() : "imported_kit";
        ItemStack[] stacks = read(server, root.getAsJsonObject("items"), KIT_SIZE);
        ItemStack[] ender = root.has("ender") && root.get("ender").isJsonObject()
                ? read(server, root.getAsJsonObject("ender"), ENDER_SIZE) : null;
        ItemStack icon = root.has("icon") ? ItemJson.decode(server, root.get("icon")) : ItemStack.EMPTY;
        return new SharedKit(name, stacks, ender, icon);
    }

    private static JsonObject slots(MinecraftServer server, ItemStack[] stacks) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < stacks.length; i++) {
            JsonElement el = KitManager.encodeStack(server, stacks[i]);
            if (el != null) o.add(String.valueOf(i), el);
        }
        return o;
    }

    private static ItemStack[] read(MinecraftServer server, JsonObject o, int size) {
        ItemStack[] out = new ItemStack[size];
        Arrays.fill(out, ItemStack.EMPTY);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            int slot;
            try { slot = Integer.parseInt(e.getKey()); } catch (NumberFormatException ex) { continue; }
            if (slot >= 0 && slot < size) out[slot] = ItemJson.decode(server, e.getValue());
        }
        return out;
    }

    private static String unzip(byte[] packed) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            byte[] data = in.readNBytes(MAX_JSON + 1);
            if (data.length > MAX_JSON) throw new IOException("kit id too large");
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
