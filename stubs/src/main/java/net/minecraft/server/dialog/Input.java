// Stand-in for the Minecraft server (net.minecraft): a named input control of a dialog.
package net.minecraft.server.dialog;

import net.minecraft.server.dialog.input.InputControl;

public record Input(String key, InputControl control) {
}
