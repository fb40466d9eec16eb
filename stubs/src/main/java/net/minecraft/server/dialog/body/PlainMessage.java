// Stand-in for the Minecraft server (net.minecraft): a text block in a dialog's body.
package net.minecraft.server.dialog.body;

import net.minecraft.network.chat.Component;

public record PlainMessage(Component contents, int width) implements DialogBody {
}
