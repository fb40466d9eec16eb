// Stand-in for the Minecraft server (net.minecraft): shows a dialog on a client.
package net.minecraft.network.protocol.common;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.dialog.Dialog;

public record ClientboundShowDialogPacket(Holder<Dialog> dialog) implements Packet<PacketListener> {
    /** Writes the dialog's description as one string; the stand-in has no client, so it never reads one back. */
    public static final StreamCodec<ByteBuf, ClientboundShowDialogPacket> CONTEXT_FREE_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, ClientboundShowDialogPacket packet) {
            new FriendlyByteBuf(buf).writeUtf(packet.dialog().value().toString());
        }

        @Override
        public ClientboundShowDialogPacket decode(ByteBuf buf) {
            throw new UnsupportedOperationException("the stand-in server does not read dialogs");
        }
    };
}
