// Stand-in for the Minecraft server (net.minecraft): the protocol a connection reads with, and its listener type.
package net.minecraft.network;

public interface ProtocolInfo<T extends PacketListener> {
}
