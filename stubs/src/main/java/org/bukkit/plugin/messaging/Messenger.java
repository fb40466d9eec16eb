// Stand-in for Bukkit (org.bukkit.plugin.messaging): the plug-ins' plugin-message channels, outgoing and incoming.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private record Incoming(Plugin plugin, PluginMessageListener listener) {}

    private final Map<String, Set<Plugin>> outgoing = new ConcurrentHashMap<>();
    private final Map<String, List<Incoming>> incoming = new ConcurrentHashMap<>();

    /**
     * Accepts any channel name, unlike Bukkit, which rejects invalid ones.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(new Incoming(plugin, listener));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(channel, Set.of()).contains(plugin);
    }

    /** Hands a message a client sent to every listener of its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        // A throwing listener ends this loop, unlike Bukkit, which logs it and continues.
        for (Incoming in : incoming.getOrDefault(channel, List.of())) {
            in.listener.onPluginMessageReceived(channel, source, message);
        }
    }

    public void unregisterAll(Plugin plugin) {
        outgoing.values().forEach(set -> set.remove(plugin));
        incoming.values().forEach(list -> list.removeIf(in -> in.plugin == plugin));
    }
}
