// Stand-in for the Minecraft server (net.minecraft): a game version, asked for its pack formats.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public interface WorldVersion {
    PackFormat packVersion(PackType type);
}
