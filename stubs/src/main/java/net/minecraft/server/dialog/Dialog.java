// Stand-in for the Minecraft server (net.minecraft): a dialog screen shown to a player.
package net.minecraft.server.dialog;

public interface Dialog {
}
