// Stand-in for Bukkit (org.bukkit.command): whoever sends a command.
package org.bukkit.command;

public interface CommandSender {
    String getName();
}
