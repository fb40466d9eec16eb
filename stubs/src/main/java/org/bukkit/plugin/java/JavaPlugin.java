// Stand-in for Bukkit (org.bukkit.plugin.java): the base of a jar plug-in; meta from its plugin.yml, data folder <run>/plugins/<name>.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final PluginMeta meta;
    private final File dataFolder;
    private final Logger logger;
    private final LifecycleEventManager lifecycleManager;
    private volatile boolean enabled;

    /** Reads plugin.yml from the plug-in's own class loader; the run folder is the server's (else the current folder). */
    public JavaPlugin() {
        ClassLoader cl = getClass().getClassLoader();
        URL yml = cl instanceof URLClassLoader u ? u.findResource("plugin.yml") : null;
        if (yml == null) yml = cl.getResource("plugin.yml");
        if (yml == null) throw new IllegalStateException(getClass().getName() + ": no plugin.yml");
        try (InputStream in = yml.openStream()) {
            meta = PluginMeta.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MinecraftServer server = MinecraftServer.getServer();
        File run = server != null ? server.getServerDirectory().toFile() : new File(".");
        dataFolder = new File(new File(run, "plugins"), meta.getName());
        logger = Logger.getLogger(meta.getName());
        lifecycleManager = new LifecycleEventManager(this);
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Flips the state and calls onEnable or onDisable; the state is already true while onEnable runs. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }
}
