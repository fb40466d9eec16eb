// Stand-in for the Minecraft server (net.minecraft): the kinds of pack (client resources).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
