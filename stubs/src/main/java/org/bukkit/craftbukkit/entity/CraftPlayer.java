// Stand-in for CraftBukkit (org.bukkit.craftbukkit.entity): the Bukkit view of a ServerPlayer, with its Paper per-player settings and plugin channels.
package org.bukkit.craftbukkit.entity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CraftPlayer extends CraftLivingEntity implements Player {
    /** A plugin message sent to this player's client. */
    public record PluginMessage(String channel, byte[] message) {}

    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final List<PluginMessage> sentPluginMessages = new CopyOnWriteArrayList<>();
    private volatile boolean affectsSpawning = true;
    /** 0 means the world's. */
    private volatile int simulationDistance;

    public CraftPlayer(ServerPlayer player) {
        super(player);
    }

    @Override
    public ServerPlayer getHandle() {
        return (ServerPlayer) entity;
    }

    @Override
    public String getName() {
        return getHandle().getGameProfile().name();
    }

    @Override
    public boolean isSneaking() {
        return entity.isShiftKeyDown();
    }

    public boolean getAffectsSpawning() {
        return affectsSpawning;
    }

    public void setAffectsSpawning(boolean affects) {
        affectsSpawning = affects;
    }

    public int getSimulationDistance() {
        return simulationDistance > 0 ? simulationDistance : getWorld().getSimulationDistance();
    }

    public void setSimulationDistance(int chunks) {
        simulationDistance = chunks;
    }

    /** The address the client connected to; the stand-in's connections have no handshake, so it is unknown (null). */
    public InetSocketAddress getVirtualHost() {
        return null;
    }

    /** Channels the client said it listens on. */
    public Set<String> getListeningPluginChannels() {
        return Set.copyOf(channels);
    }

    /** The client registers a channel it listens on. */
    public void addChannel(String channel) {
        channels.add(channel);
    }

    /** Sent only when the plug-in registered the outgoing channel and the client listens on it; kept in order. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel)
                || !channels.contains(channel)) return;
        sentPluginMessages.add(new PluginMessage(channel, message.clone()));
    }

    public List<PluginMessage> getSentPluginMessages() {
        return sentPluginMessages;
    }
}
