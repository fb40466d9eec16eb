// Stand-in for Bukkit (org.bukkit.command): the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
