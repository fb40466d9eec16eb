// Stand-in for Paper (io.papermc.paper.connection): the connection of a player who is in the game.
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
