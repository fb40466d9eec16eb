// Stand-in for the Minecraft server (net.minecraft): a sound that plays from an entity and follows it.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public record ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, int entityId, float volume,
                                           float pitch, long seed) implements Packet<PacketListener> {
}
