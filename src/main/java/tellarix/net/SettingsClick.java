package tellarix.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * C2S: one setting control was interacted with. Carries the setting's key plus the {@code forward}
 * and {@code big} flags describing the change.
 *
 * <p>The server re-checks operator rights, applies the one change through
 * {@link tellarix.settings.SettingsCli#click}, and answers with a fresh {@link SettingsSnapshot}.
 */
public record SettingsClick(String key, boolean forward, boolean big) implements CustomPacketPayload {

    /**
     * Client and server must register the same channel id, or neither side decodes this payload.
     */
    public static final Identifier CHANNEL = Identifier.parse("tellarix:settings_click");
    public static final CustomPacketPayload.Type<SettingsClick> TYPE = new CustomPacketPayload.Type<>(CHANNEL);

    public static final StreamCodec<FriendlyByteBuf, SettingsClick> CODEC = CustomPacketPayload.codec(
            (c, b) -> {
                // Field order and the 64-character key cap must match the reader below. Writing a
                // longer key throws instead of truncating.
                b.writeUtf(c.key(), 64);
                b.writeBoolean(c.forward());
                b.writeBoolean(c.big());
            },
            b -> new SettingsClick(b.readUtf(64), b.readBoolean(), b.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
