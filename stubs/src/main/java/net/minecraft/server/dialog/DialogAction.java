// Stand-in for the Minecraft server (net.minecraft): what a dialog does after an action is taken.
package net.minecraft.server.dialog;

public enum DialogAction {
    WAIT_FOR_RESPONSE
}
