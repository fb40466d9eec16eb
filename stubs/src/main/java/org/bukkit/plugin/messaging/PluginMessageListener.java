// Stand-in for Bukkit (org.bukkit.plugin.messaging): receives plugin messages a client sent on a channel.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
