package tellarix.fakeplayer.bot.connection;

import io.papermc.paper.adventure.PaperAdventure;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

import org.bukkit.event.player.PlayerKickEvent;
import org.jspecify.annotations.NonNull;

import tellarix.TellaRix;
import tellarix.fakeplayer.bot.BotPlayer;

/**
 * Game packet listener for bot players. Disconnects go to BotPlayer, the client always counts as
 * loaded, and teleports take effect without a client acknowledgement.
 */
public class BotPlayerNetHandler extends ServerGamePacketListenerImpl {
    public BotPlayerNetHandler(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, player, cookie);
    }

    // Bots have no real client to disconnect, so disconnects are routed to BotPlayer. While the bot is
    // still joining (botJoining), disconnects are ignored so a join-time kick doesn't remove it.
    private void botDisconnect(Component reason) {
        // For a player that isn't a BotPlayer, this method does nothing.
        if (player instanceof BotPlayer bot) {
            if (bot.botJoining) {
                TellaRix.LOGGER.info("[TellaRix] Ignored a join-time disconnect for bot '{}' (reason: {}) — a plugin tried to kick it; keeping the bot.",
                        bot.getGameProfile().name(), reason.getString());
                return;
            }
            bot.botPlayerDisconnect(reason);
        }
    }

    @Override
    public void disconnect(net.kyori.adventure.text.@NonNull Component reason) {
        // All three disconnect overloads end in botDisconnect. Adventure components are converted
        // to vanilla first.
        botDisconnect(PaperAdventure.asVanilla(reason));
    }

    @Override
    public void disconnect(net.kyori.adventure.text.@NonNull Component reason, PlayerKickEvent.@NonNull Cause cause) {
        botDisconnect(PaperAdventure.asVanilla(reason));
    }

    @Override
    public void disconnect(@NonNull Component reason, PlayerKickEvent.@NonNull Cause cause) {
        botDisconnect(reason);
    }

    // Bots have no client that could report loading, so they always count as loaded.
    @Override
    public boolean hasClientLoaded() {
        return player instanceof BotPlayer || super.hasClientLoaded();
    }

    @Override
    public void markClientUnloadedAfterDeath() {
        // Bots stay loaded after death.
        if (!(player instanceof BotPlayer)) super.markClientUnloadedAfterDeath();
    }


    @Override
    public void teleport(@NonNull PositionMoveRotation to, @NonNull Set<Relative> relatives) {
        super.teleport(to, relatives);

        // No client will confirm the teleport, so apply the new position right away.
        if (this.player.level().getPlayerByUUID(this.player.getUUID()) != null) {
            // Runs only when the level holds a player with this UUID, so the chunk source is only
            // moved for a player already in the level.
            this.resetPosition();
            this.player.level().getChunkSource().move(this.player);
        }

        // Requires the player to be a BotPlayer; any other player makes this cast throw
        // ClassCastException.
        var bot = (BotPlayer) player;
        if (bot.getPathFollower() != null) {
            // The path was planned from the old position, so it is recalculated from the new one.
            bot.getPathFollower().requestRecalc();
        }
    }
}
