package tellarix.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S2C: the full, grouped view of one scope ({@code scope} names it — {@code "global"} or a team
 * name) — descriptions, value kinds, current values — sent to players whose client speaks the
 * TellaRix settings channel.
 */
public record SettingsSnapshot(String scope, java.util.List<Category> categories,
                               java.util.List<Row> rows) implements CustomPacketPayload {

    public static final Identifier CHANNEL = Identifier.parse("tellarix:settings");
    public static final CustomPacketPayload.Type<SettingsSnapshot> TYPE = new CustomPacketPayload.Type<>(CHANNEL);

    public record Category(String section, String name, String blurb, int count) {}

    /** One setting, shown in the section named by {@code category}. */
    public record Row(String category, String key, String name, String description,
                      String kind, String value) {}

    /**
     * Length caps for a row's description and value. They mirror {@link #write}'s own
     * {@code writeUtf} limits below.
     */
    public static final int DESC_MAX = 160, VALUE_MAX = 128;

    public static final StreamCodec<FriendlyByteBuf, SettingsSnapshot> CODEC = CustomPacketPayload.codec(
            SettingsSnapshot::write, SettingsSnapshot::read);

    private void write(FriendlyByteBuf buf) {
        // Strings without an explicit cap use writeUtf's default limit of 32767 characters.
        buf.writeUtf(scope);
        buf.writeVarInt(categories.size());
        for (Category c : categories) {
            buf.writeUtf(c.section());
            buf.writeUtf(c.name());
            buf.writeUtf(c.blurb());
            // The count is the number of rows in that category, as computed by
            // SettingsNet.snapshot.
            buf.writeVarInt(c.count());
        }
        buf.writeVarInt(rows.size());
        for (Row r : rows) {
            // Description and value are written with explicit length caps.
            buf.writeUtf(r.category());
            buf.writeUtf(r.key());
            buf.writeUtf(r.name());
            // The literals 160 and 128 must stay equal to DESC_MAX and VALUE_MAX, which read()
            // uses. A longer string throws on write, and SettingsNet.trim clamps to the same
            // constants beforehand.
            buf.writeUtf(r.description(), 160);
            buf.writeUtf(r.kind());
            buf.writeUtf(r.value(), 128);
        }
    }

    private static SettingsSnapshot read(FriendlyByteBuf buf) {
        // Fields are read in exactly the order write() emits them. Any change to one side needs
        // the same change to the other.
        String scope = buf.readUtf();
        int n = buf.readVarInt();
        // The count read from the wire is used directly as the initial list capacity.
        java.util.List<Category> cats = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            cats.add(new Category(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readVarInt()));
        }
        int m = buf.readVarInt();
        java.util.List<Row> rows = new java.util.ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            rows.add(new Row(buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readUtf(DESC_MAX), buf.readUtf(), buf.readUtf(VALUE_MAX)));
        }
        return new SettingsSnapshot(scope, cats, rows);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
