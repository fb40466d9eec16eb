// Stand-in for the Minecraft server (net.minecraft): the kind of control a dialog input is.
package net.minecraft.server.dialog.input;

public interface InputControl {
}
