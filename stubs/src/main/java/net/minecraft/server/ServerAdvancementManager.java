// Stand-in for the Minecraft server (net.minecraft): the server's advancements (the stand-in loads none).
package net.minecraft.server;

public class ServerAdvancementManager {
}
