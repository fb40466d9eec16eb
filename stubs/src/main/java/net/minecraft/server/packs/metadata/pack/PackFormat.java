// Stand-in for the Minecraft server (net.minecraft): a pack format version (major.minor).
package net.minecraft.server.packs.metadata.pack;

public record PackFormat(int major, int minor) {
}
