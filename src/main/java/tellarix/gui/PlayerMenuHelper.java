package tellarix.gui;

import net.minecraft.server.level.ServerPlayer;

import tellarix.util.BotIdentity;

/**
 * Player checks for the menus and the commands that count people.
 */
public final class PlayerMenuHelper {

    private PlayerMenuHelper() {}

    /** A connected person: not a bot by class or by the "tellarix" tag. */
    public static boolean isRealPlayer(ServerPlayer p) {
        return p != null && !BotIdentity.isBot(p);
    }
}
