// Stand-in for the Minecraft server (net.minecraft): a dialog with a grid of action buttons.
package net.minecraft.server.dialog;

import java.util.List;
import java.util.Optional;

public record MultiActionDialog(CommonDialogData common, List<ActionButton> actions, Optional<ActionButton> exitAction,
                                int columns) implements Dialog {
}
