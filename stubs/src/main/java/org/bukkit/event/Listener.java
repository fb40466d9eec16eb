// Stand-in for Bukkit (org.bukkit.event): a class whose @EventHandler methods get registered.
package org.bukkit.event;

public interface Listener {
}
