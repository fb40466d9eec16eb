// Stand-in for the Minecraft server (net.minecraft): what a dialog button does when clicked.
package net.minecraft.server.dialog.action;

public interface Action {
}
