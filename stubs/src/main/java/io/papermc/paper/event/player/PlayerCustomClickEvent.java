// Stand-in for Paper (io.papermc.paper.event.player): a client clicked a custom action (such as a dialog submit) with an id.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;

public class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final PlayerCommonConnection commonConnection;
    private final DialogResponseView dialogResponseView;

    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection commonConnection,
                                  DialogResponseView dialogResponseView) {
        this.identifier = identifier;
        this.commonConnection = commonConnection;
        this.dialogResponseView = dialogResponseView;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public PlayerCommonConnection getCommonConnection() {
        return commonConnection;
    }

    /** Null when the click carried no dialog values. */
    public DialogResponseView getDialogResponseView() {
        return dialogResponseView;
    }
}
