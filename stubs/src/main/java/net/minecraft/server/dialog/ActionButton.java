// Stand-in for the Minecraft server (net.minecraft): a dialog button and the action it runs.
package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.server.dialog.action.Action;

public record ActionButton(CommonButtonData button, Optional<Action> action) {
}
