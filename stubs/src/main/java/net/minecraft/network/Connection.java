// Stand-in for the Minecraft server (net.minecraft): a player's network connection over a netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    public Channel channel;
    private PacketListener packetListener;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public void send(Packet<?> packet) {
        send(packet, null, true);
    }

    /** Writes the packet object to the channel (the stand-in does not encode packets to bytes). */
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (channel == null || !channel.isOpen()) return;
        ChannelFuture f = flush ? channel.writeAndFlush(packet) : channel.write(packet);
        if (listener != null) f.addListener(listener);
    }

    /** Stops reading from the channel. */
    public void setReadOnly() {
        if (channel != null) channel.config().setAutoRead(false);
    }

    /** Closes the channel once the player is gone. */
    public void handleDisconnection() {
        if (channel != null && channel.isOpen()) channel.close();
    }

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocolInfo, T packetListener) {
        this.packetListener = packetListener;
    }

    public void setListenerForServerboundHandshake(PacketListener packetListener) {
        this.packetListener = packetListener;
    }
}
