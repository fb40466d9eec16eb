// Stand-in for the Minecraft server (net.minecraft): asks a client to load a resource pack from a URL.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required,
                                                Optional<Component> prompt) implements Packet<PacketListener> {
}
