// Stand-in for Bukkit (org.bukkit.plugin): loads, enables and disables plug-ins, registers @EventHandler methods and calls them.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority,
                           boolean ignoreCancelled) {}

    /** Handlers by the exact event class they take, in priority order, then registration order. */
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /** Loads the plug-in jar named by its plugin.yml ({@code main}) in a class loader of its own; does not enable it. */
    public Plugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(jar + " has no plugin.yml");
        PluginMeta meta;
        try (InputStream in = yml.openStream()) {
            meta = PluginMeta.read(in);
        }
        Plugin plugin = (Plugin) loader.loadClass(meta.getMainClass()).getDeclaredConstructor().newInstance();
        plugins.put(plugin.getName(), plugin);
        return plugin;
    }

    /** Adds the plug-in (replacing one of the same name) and enables it; a failing onEnable disables it again. */
    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's listeners and channels. */
    public void disablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        handlers.values().forEach(list -> list.removeIf(h -> h.plugin == plugin));
        Bukkit.getServer().getMessenger().unregisterAll(plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            List<Handler> list = handlers.computeIfAbsent(m.getParameterTypes()[0], k -> new CopyOnWriteArrayList<>());
            int i = 0;
            while (i < list.size() && list.get(i).priority.compareTo(eh.priority()) <= 0) i++;
            list.add(i, new Handler(plugin, listener, m, eh.priority(), eh.ignoreCancelled()));
        }
    }

    /** Calls the handlers registered for the event's own class; a handler that throws is logged and the rest still run. */
    public void callEvent(Event event) {
        for (Handler h : handlers.getOrDefault(event.getClass(), List.of())) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                    + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
