// Stand-in for the Minecraft server (net.minecraft): the players in the game, the operators, and broadcasts to all.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import io.papermc.paper.adventure.PaperAdventure;

import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Puts a player who has just connected into the game, in its level; fires PlayerJoinEvent and broadcasts its join message. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
        PlayerJoinEvent join = new PlayerJoinEvent(player.getBukkitEntity(),
                net.kyori.adventure.text.Component.text(player.getScoreboardName() + " joined the game"));
        Bukkit.getPluginManager().callEvent(join);
        if (join.joinMessage() != null) broadcastSystemMessage(PaperAdventure.asVanilla(join.joinMessage()), false);
    }

    /** Takes a player out of the game and its level (PlayerQuitEvent first), and tells the others. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player.getBukkitEntity()));
        players.remove(player);
        playersByUUID.remove(player.getUUID());
        player.level().removePlayerImmediately(player);
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " left the game"), false);
    }

    /**
     * Brings a dead player back as the same object, as CraftBukkit does: full health, standing on
     * the ground at the world origin, its items gone unless kept.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (!keepInventory) player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        player.fallDistance = 0.0;
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.snapTo(0.5, 64.0, 0.5, player.getYRot(), player.getXRot());
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public void op(GameProfile profile) {
        ops.add(profile.id());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.id());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.id());
    }

    /** Operators have every permission level, other players none. */
    public int getPermissionLevel(GameProfile profile) {
        return isOp(profile) ? Commands.LEVEL_OWNERS : 0;
    }

    /** Sends the message to every player (as chat, or above the hot bar when {@code overlay}) and to the console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendMessage(CommandSourceStack.CONSOLE_NAME, message);
        for (ServerPlayer p : List.copyOf(players)) p.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) p.connection.send(packet);
    }
}
