package tellarix.util;

import net.minecraft.server.level.ServerPlayer;

import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;

/**
 * Tells bots from real players.
 */
public final class BotIdentity {

    private BotIdentity() {}

    /** True for a {@link BotPlayer}, or any player carrying the "tellarix" tag. */
    public static boolean isBot(ServerPlayer p) {
        // Null is not a bot, so callers may pass an unresolved player.
        return p instanceof BotPlayer || (p != null && McCompat.tags(p).contains("tellarix"));
    }
}
