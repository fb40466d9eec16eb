// Stand-in for the Minecraft server (net.minecraft): the running build's version.
package net.minecraft;

public final class SharedConstants {
    /** The stand-in is no released game version, so its pack formats are 0.0. */
    private static final WorldVersion VERSION = type -> new net.minecraft.server.packs.metadata.pack.PackFormat(0, 0);

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }
}
