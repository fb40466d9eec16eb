// Stand-in for Bukkit (org.bukkit): static access to the one Bukkit server facade.
package org.bukkit;

import net.minecraft.server.MinecraftServer;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static final Server SERVER = new Server();

    public static Server getServer() {
        return SERVER;
    }

    public static PluginManager getPluginManager() {
        return SERVER.getPluginManager();
    }

    /** The Minecraft server's tick counter. */
    public static int getCurrentTick() {
        return MinecraftServer.getServer().getTickCount();
    }
}
