// Stand-in for the Minecraft server (net.minecraft): an in-game player's connection (teleports, loading after respawn, kicks).
package net.minecraft.server.network;

import java.util.Set;

import io.papermc.paper.adventure.PaperAdventure;

import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerKickEvent;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    /** Ticks a client may take to report it has loaded after a respawn, before it counts as loaded anyway. */
    private static final int CLIENT_LOAD_TIMEOUT = 60;

    public ServerPlayer player;
    private boolean waitingForRespawn;
    private int clientLoadedTimeoutTimer;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
    }

    /** Called by the server each tick: counts down the wait for the client to load. */
    public void tick() {
        if (waitingForRespawn && --clientLoadedTimeoutTimer <= 0) waitingForRespawn = false;
    }

    public boolean hasClientLoaded() {
        return !waitingForRespawn;
    }

    /** After a death the player counts as loaded again once its client says so, or the timer runs out. */
    public void markClientUnloadedAfterDeath() {
        waitingForRespawn = true;
        clientLoadedTimeoutTimer = CLIENT_LOAD_TIMEOUT;
    }

    /** Moves the player and sets its movement; each component named in {@code relatives} is added to the current value. */
    public void teleport(PositionMoveRotation to, Set<Relative> relatives) {
        Vec3 p = to.position();
        double x = relatives.contains(Relative.X) ? player.getX() + p.x : p.x;
        double y = relatives.contains(Relative.Y) ? player.getY() + p.y : p.y;
        double z = relatives.contains(Relative.Z) ? player.getZ() + p.z : p.z;
        float yRot = relatives.contains(Relative.Y_ROT) ? player.getYRot() + to.yRot() : to.yRot();
        float xRot = relatives.contains(Relative.X_ROT) ? player.getXRot() + to.xRot() : to.xRot();
        player.snapTo(x, y, z, yRot, xRot);
        Vec3 d = to.deltaMovement();
        Vec3 v = player.getDeltaMovement();
        player.setDeltaMovement(relatives.contains(Relative.DELTA_X) ? v.x + d.x : d.x,
                relatives.contains(Relative.DELTA_Y) ? v.y + d.y : d.y,
                relatives.contains(Relative.DELTA_Z) ? v.z + d.z : d.z);
    }

    /** The stand-in checks no client movement, so there is no last accepted position to reset. */
    public void resetPosition() {
    }

    public void disconnect(net.kyori.adventure.text.Component reason) {
        disconnect(reason, PlayerKickEvent.Cause.UNKNOWN);
    }

    public void disconnect(net.kyori.adventure.text.Component reason, PlayerKickEvent.Cause cause) {
        disconnect(PaperAdventure.asVanilla(reason), cause);
    }

    /** Fires PlayerKickEvent; unless cancelled, tells the player why, closes the connection and takes the player out of the game. */
    public void disconnect(Component reason, PlayerKickEvent.Cause cause) {
        PlayerKickEvent event = new PlayerKickEvent(player.getBukkitEntity());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        server.sendMessage(player.getScoreboardName(), reason);
        connection.handleDisconnection();
        server.getPlayerList().remove(player);
    }
}
