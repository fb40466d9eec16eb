// Stand-in for the Minecraft server (net.minecraft): new pixels (and icons) of a map item.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** The stand-in draws no map icons, so {@code decorations} is untyped. */
public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Optional<List<?>> decorations,
                                           Optional<MapItemSavedData.MapPatch> colorPatch)
        implements Packet<PacketListener> {
}
