/*
 * A server-side Connection with no remote peer. The constructor attaches an in-process embedded
 * channel that discards every outbound write. The overridden send, disconnection, read-only and
 * protocol-setup hooks do nothing. The pipeline also holds pass-through handlers under the vanilla
 * handler names, so lookups of those handlers by name find something.
 */
package tellarix.fakeplayer.bot.connection;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tellarix.platform.Internals;

public class BotClientConnection extends Connection {
    public BotClientConnection(PacketFlow packetFlow) {
        super(packetFlow);
        // Give the connection an idle in-process channel so its channel is never null.
        Internals.get().setConnectionChannel(this, botChannel());
    }

    /**
     * Vanilla handler names mirrored onto the fake channel's pipeline as no-op handlers.
     */
    private static final String[] VANILLA_HANDLERS = {
        "timeout", "splitter",
        "decoder", "prepender", "encoder",
        "unbundler", "bundler", "packet_handler",
    };

    /**
     * Distinct type for the bot's placeholder channel.
     */
    static final class FakeChannel extends EmbeddedChannel {
    }

    /**
     * The sink is added first, so it sits nearest the head. Outbound writes travel from tail to
     * head, passing through the pass-through handlers before the sink ends them.
     */
    private static EmbeddedChannel botChannel() {
        EmbeddedChannel ch = new FakeChannel();
        // Swallow every outbound write: release the message and report success.
        ch.pipeline().addLast("tellarix_sink", new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                // Releasing frees reference-counted messages such as buffers that nothing
                // downstream would consume; completing the promise lets write listeners run as
                // though the write succeeded.
                ReferenceCountUtil.release(msg);
                promise.trySuccess();
            }
        });
        for (String name : VANILLA_HANDLERS) {
            ch.pipeline().addLast(name, new ChannelDuplexHandler());
        }
        return ch;
    }

    @Override public void setReadOnly() { }

    /**
     * Packets are dropped here without reaching the channel, and the listener is never invoked.
     */
    @Override public void send(@NonNull Packet<?> packet, @Nullable ChannelFutureListener listener, boolean flush) { }

    @Override public void handleDisconnection() { }

    @Override
    public <T extends PacketListener> void setupInboundProtocol(@NonNull ProtocolInfo<T> protocolInfo, @NonNull T packetListener) { }

    @Override
    public void setListenerForServerboundHandshake(@NonNull PacketListener packetListener) { }
}
