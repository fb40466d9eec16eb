// Stand-in for the Minecraft server (net.minecraft): a player's side of a connection (sending packets, ping).
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    protected final MinecraftServer server;
    public final Connection connection;
    private int latency;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        // Latency is set once from the cookie, whereas the server keeps revising it from
        // keep-alive replies.
        this.latency = cookie.latency();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** The ping in milliseconds. */
    public int latency() {
        return latency;
    }

    public SocketAddress getRemoteAddress() {
        return connection.channel == null ? null : connection.channel.remoteAddress();
    }
}
