// Stand-in for Paper (com.destroystokyo.paper.event.server): fired at the end of every server tick.
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;

public class ServerTickEndEvent extends Event {
}
