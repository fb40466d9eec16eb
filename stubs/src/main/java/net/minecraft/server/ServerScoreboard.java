// Stand-in for the Minecraft server (net.minecraft): the server's one scoreboard.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
}
