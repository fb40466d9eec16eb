// Stand-in for the Minecraft server (net.minecraft): the number of a map item's map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
