// Stand-in for the Minecraft server (net.minecraft): a connected player (its connection, server, game mode and messages).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final ClientInformation clientInformation;
    private int containerCounter;
    private boolean disconnected;
    private PlayerAdvancements advancements;
    private CraftPlayer bukkitEntity;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public ClientInformation clientInformation() { return clientInformation; }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public CraftPlayer getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = new CraftPlayer(this);
        return bukkitEntity;
    }

    public PlayerAdvancements getAdvancements() {
        if (advancements == null) advancements = new PlayerAdvancements(server.getAdvancements());
        return advancements;
    }

    /** A command source for this player, with its op level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getScoreboardName(), position(), level(),
                server.getPlayerList().getPermissionLevel(getGameProfile()), this, server);
    }

    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Delivered through the server's message output (chat and action bar alike). */
    public void sendSystemMessage(Component message, boolean overlay) {
        server.sendMessage(getScoreboardName(), message);
    }

    /** Opens the provider's menu as this player's current menu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /**
     * The server's own per-tick work, of which this stand-in models none: the living tick (item use,
     * effects, the travel step) is {@link #doTick()}, which a client's movement packets would drive.
     */
    @Override
    public void tick() {}

    /** The full living tick: counters, item use, swinging, effects and the travel step. */
    public void doTick() {
        super.tick();
    }
}
