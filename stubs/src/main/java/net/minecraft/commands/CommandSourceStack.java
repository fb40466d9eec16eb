// Stand-in for the Minecraft server (net.minecraft): who runs a command, where, with which permission level, and where its output goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    /** The name the console's messages are printed under. */
    public static final String CONSOLE_NAME = "Console";

    private final String textName;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final Entity entity;
    private final MinecraftServer server;
    private final boolean silent;

    /** {@code entity} is null for the console; output goes to the recipient named {@code textName}. */
    public CommandSourceStack(String textName, Vec3 position, ServerLevel level, int permissionLevel, Entity entity,
                              MinecraftServer server) {
        this(textName, position, level, permissionLevel, entity, server, false);
    }

    private CommandSourceStack(String textName, Vec3 position, ServerLevel level, int permissionLevel, Entity entity,
                               MinecraftServer server, boolean silent) {
        this.textName = textName;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
        this.server = server;
        this.silent = silent;
    }

    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public MinecraftServer getServer() { return server; }

    /** The player running the command, or null when it is not a player. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(textName, position, level, permissionLevel, entity, server, true);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(textName, position, level, permissionLevel, entity, server, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(textName, position, level, permissionLevel, entity, server, silent);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        server.sendMessage(textName, message);
    }
}
