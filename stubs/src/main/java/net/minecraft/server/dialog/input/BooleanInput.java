// Stand-in for the Minecraft server (net.minecraft): a dialog toggle, sent back as one of two strings.
package net.minecraft.server.dialog.input;

import net.minecraft.network.chat.Component;

public record BooleanInput(Component label, boolean initial, String onTrue, String onFalse) implements InputControl {
}
