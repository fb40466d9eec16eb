// Stand-in for the Minecraft server (net.minecraft): a network packet (the stand-in's packets are plain values).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
