// Stand-in for Paper (io.papermc.paper.connection): a player's connection in any phase.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
