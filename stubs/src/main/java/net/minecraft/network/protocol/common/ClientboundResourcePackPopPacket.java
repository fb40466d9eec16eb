// Stand-in for the Minecraft server (net.minecraft): asks a client to drop one resource pack (or all, when empty).
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundResourcePackPopPacket(Optional<UUID> id) implements Packet<PacketListener> {
}
