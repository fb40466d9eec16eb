package tellarix.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Base64;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * (De)serialization of a full {@link ItemStack}, components included, to a {@link JsonElement}.
 *
 * <p>The payload is layered:</p>
 * <ol>
 *   <li>{@link #NBT_KEY}: the stack as a Base64 raw-binary NBT blob, written with
 *       {@code NbtIo.writeUnnamedTag} and read with {@code NbtIo.readUnnamedTag}.
 *       When present and parseable, it is preferred on decode.</li>
 *   <li>The codec-serialized JSON form the blob is attached to, used as a fallback when
 *       the blob is absent or unusable.</li>
 * </ol>
 * Exports with {@link #NBT_KEY} stripped are decoded from the JSON form alone.
 */
public final class ItemJson {

    /**
     * Property added to the codec's JSON object to hold the NBT blob. It is removed again before
     * the JSON form is parsed, so the codec never sees it.
     */
    public static final String NBT_KEY = "tellarix:nbt";
    // Read limit for the NBT blob of a single item.
    private static final long NBT_LIMIT = 2L * 1024 * 1024; // 2 MiB per item

    private ItemJson() {}

    /** Serialize a stack to JSON carrying an NBT blob plus the readable form. */
    public static JsonElement encode(MinecraftServer server, ItemStack stack) {
        // Empty or null stacks encode to null, and decode turns null back into ItemStack.EMPTY, so
        // empty slots round-trip without a payload.
        if (stack == null || stack.isEmpty()) return null;

        RegistryOps<JsonElement> jops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonElement el = ItemStack.CODEC.encodeStart(jops, stack).result().orElse(null);
        // The blob can only be attached to a JSON object. A failed encode (null) or a non-object
        // result is returned as is, without a blob.
        if (el == null || !el.isJsonObject()) return el;

        try {
            RegistryOps<Tag> nops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            // getOrThrow throws when NBT encoding fails. The catch below then keeps the plain JSON
            // form, so a blob failure never loses the item.
            Tag tag = ItemStack.CODEC.encodeStart(nops, stack).getOrThrow();
            ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
            NbtIo.writeUnnamedTag(tag, new DataOutputStream(buf));
            el.getAsJsonObject().addProperty(NBT_KEY,
                    Base64.getEncoder().encodeToString(buf.toByteArray()));
        } catch (Exception ignored) {
            // NBT encoding failed; the JSON form is still returned without the blob.
        }
        return el;
    }

    /** Deserialize a stack, preferring the NBT blob over the JSON fallback. */
    public static ItemStack decode(MinecraftServer server, JsonElement el) {
        if (el == null || el.isJsonNull()) return ItemStack.EMPTY;

        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // Only a primitive value is treated as Base64. An object or array under the key skips
            // straight to the JSON fallback.
            if (o.has(NBT_KEY) && o.get(NBT_KEY).isJsonPrimitive()) {
                try {
                    byte[] raw = Base64.getDecoder().decode(o.get(NBT_KEY).getAsString());
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
                    // The accounter caps how much the blob may read. Anything over NBT_LIMIT
                    // throws and is handled like a corrupt blob.
                    Tag tag = NbtIo.readUnnamedTag(in, NbtAccounter.create(NBT_LIMIT));
                    // Only a compound is parsed as an item; anything else falls to the JSON path below.
                    if (tag instanceof CompoundTag) {
                        RegistryOps<Tag> nops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                        // A parse failure gives an empty Optional rather than an exception, so it
                        // also falls through to the JSON form.
                        Optional<ItemStack> res = ItemStack.CODEC.parse(nops, tag).result();
                        if (res.isPresent()) return res.get();
                    }
                } catch (Exception ignored) {
                    // corrupt blob: fall through to the readable fallback
                }
            }
            // No usable blob: decode the fallback, ignoring any stray blob key.
            if (o.has(NBT_KEY)) {
                // Copy before removing the key so the caller's JsonObject is left unchanged.
                o = o.deepCopy();
                o.remove(NBT_KEY);
                el = o;
            }
        }

        RegistryOps<JsonElement> jops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // Never returns null: an unparseable element yields ItemStack.EMPTY.
        return ItemStack.CODEC.parse(jops, el).result().orElse(ItemStack.EMPTY);
    }
}
