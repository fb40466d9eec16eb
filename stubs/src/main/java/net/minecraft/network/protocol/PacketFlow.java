// Stand-in for the Minecraft server (net.minecraft): the direction packets travel on a connection.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND
}
