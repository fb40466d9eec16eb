// Stand-in for the Minecraft server (net.minecraft): a dialog text box.
package net.minecraft.server.dialog.input;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record TextInput(int width, Component label, boolean labelVisible, String initial, int maxLength,
                        Optional<MultilineOptions> multiline) implements InputControl {
    /** A text box of several lines. */
    public record MultilineOptions(int maxLines) {
    }
}
