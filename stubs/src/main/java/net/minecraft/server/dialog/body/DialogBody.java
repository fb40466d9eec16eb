// Stand-in for the Minecraft server (net.minecraft): a piece of a dialog's body.
package net.minecraft.server.dialog.body;

public interface DialogBody {
}
