// Stand-in for the Minecraft server (net.minecraft): something that handles the packets of a connection.
package net.minecraft.network;

public interface PacketListener {
}
