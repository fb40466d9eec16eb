// Stand-in for Bukkit (org.bukkit.event.server): the server finished loading (or reloading).
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerLoadEvent extends Event {
}
