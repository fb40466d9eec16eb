/*
 * Gives the shared TellaRix code access to server internals on Paper. It writes fields such as a
 * connection's channel, a player's profile, tab-list latency and last-damage data, and calls
 * members such as the totem check, the secondary hurt sound and blocking disable. It also bridges
 * Bukkit plugin messaging and the bot action pack. Members that cannot be reached directly go
 * through MethodHandles private lookups. The LivingEntity handles are resolved in the constructor,
 * so construction fails outright if one is missing, while listener fields are looked up lazily on
 * first use and cached. On failure some methods throw IllegalStateException, some log and carry
 * on, and some return null or false.
 */
package tellarix.paper;

import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.bukkit.craftbukkit.entity.CraftPlayer;

import tellarix.TellaRix;
import tellarix.platform.Internals;

/**
 * Paper implementation of {@link Internals}. Members with no Bukkit API are used on the net.minecraft classes directly,
 * or through private lookups where they are not accessible.
 */
public final class PaperInternals implements Internals {

    PaperInternals() {
        // checkTotemDeathProtection and the last-damage fields are not accessible from here,
        // so they are reached once through a private lookup.
        try {
            // privateLookupIn gives a lookup with LivingEntity's private access; it throws
            // IllegalAccessException, a ReflectiveOperationException, when the module rules forbid
            // that.
            MethodHandles.Lookup lu = MethodHandles.privateLookupIn(LivingEntity.class, MethodHandles.lookup());
            // The method type must match exactly (boolean return, one DamageSource), or
            // findVirtual throws NoSuchMethodException.
            checkTotem = lu.findVirtual(LivingEntity.class, "checkTotemDeathProtection",
                    MethodType.methodType(boolean.class, DamageSource.class));
            lastDamageSource = lu.findVarHandle(LivingEntity.class, "lastDamageSource", DamageSource.class);
            lastDamageStamp = lu.findVarHandle(LivingEntity.class, "lastDamageStamp", long.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("[TellaRix] Paper renamed a LivingEntity member TellaRix relies on", e);
        }
    }

    /**
     * Bound to no receiver, so invoke takes the entity as its first argument, then the
     * DamageSource.
     */
    private final java.lang.invoke.MethodHandle checkTotem;
    /** LivingEntity's last-damage fields, written by {@link #setLastDamage}. */
    private final VarHandle lastDamageSource, lastDamageStamp;

    @Override
    public void setConnectionChannel(Connection connection, Channel channel) {
        connection.channel = channel;
    }

    @Override
    public void setGameProfile(Player player, GameProfile profile) {
        player.gameProfile = profile;
    }

    @Override
    public ChunkMap.TrackedEntity trackedEntity(ChunkMap chunkMap, int entityId) {
        return chunkMap.entityMap.get(entityId);
    }

    @Override
    public void detectEquipmentUpdates(LivingEntity entity) {
        entity.detectEquipmentUpdates();
    }

    @Override
    public boolean checkTotemDeathProtection(LivingEntity entity, DamageSource source) {
        try {
            // The cast to boolean makes invoke use the (LivingEntity, DamageSource)boolean call
            // site, which matches the handle's type.
            return (boolean) checkTotem.invoke(entity, source);
        } catch (Throwable t) {
            // invoke is declared to throw Throwable, so anything it raises is rethrown unchecked
            // to keep the interface signature.
            throw new RuntimeException(t);
        }
    }

    @Override
    public void playSecondaryHurtSound(LivingEntity entity, DamageSource source) {
        entity.playSecondaryHurtSound(source);
    }

    @Override
    public void setLastDamage(LivingEntity entity, DamageSource source, long gameTime) {
        // The two fields are written one after the other with plain VarHandle sets; a reader
        // between them could see the new source with the old stamp.
        lastDamageSource.set(entity, source);
        lastDamageStamp.set(entity, gameTime);
    }

    @Override
    public void disableBlocking(net.minecraft.world.item.component.BlocksAttacks blocksAttacks,
                                net.minecraft.server.level.ServerLevel level, LivingEntity blocker, float seconds,
                                net.minecraft.world.item.ItemStack stack, LivingEntity attacker) {
        blocksAttacks.disable(level, blocker, seconds, stack, attacker);
    }

    @Override
    public void setAffectsSpawning(ServerPlayer player, boolean affects) {
        CraftPlayer bukkit = player.getBukkitEntity();
        // Only calls the Bukkit setter when the value changes, so repeated calls with the same
        // flag do nothing.
        if (bukkit.getAffectsSpawning() != affects) {
            bukkit.setAffectsSpawning(affects);
        }
    }

    /**
     * Resolved lazily and shared by every instance; null means not yet looked up, or for the
     * respawn handles, that the lookup failed.
     */
    private static volatile VarHandle latency, waitingForRespawn, clientLoadedTimeoutTimer;
    /**
     * Set even when the lookup fails, so the lookup and its warning happen at most once.
     */
    private static volatile boolean respawnWaitRead;
    /** LivingEntity's private sprint speed modifier, read once; null when it could not be read. */
    private static volatile AttributeModifier sprintModifier;
    private static volatile boolean sprintModifierRead;
    /**
     * An instance field, unlike the static handles above, so each PaperInternals resolves it again
     * on first use.
     */
    private VarHandle channels;

    @Override
    public void clearRespawnWait(net.minecraft.server.level.ServerPlayer bot) {
        // Clears the game listener's wait for the client to report it has loaded after a respawn.
        if (!respawnWaitRead) {
            try {
                MethodHandles.Lookup lu = MethodHandles.privateLookupIn(
                        net.minecraft.server.network.ServerGamePacketListenerImpl.class, MethodHandles.lookup());
                waitingForRespawn = lu.findVarHandle(
                        net.minecraft.server.network.ServerGamePacketListenerImpl.class, "waitingForRespawn", boolean.class);
                clientLoadedTimeoutTimer = lu.findVarHandle(
                        net.minecraft.server.network.ServerGamePacketListenerImpl.class, "clientLoadedTimeoutTimer", int.class);
            } catch (ReflectiveOperationException | RuntimeException e) {
                TellaRix.LOGGER.warn("[TellaRix] Paper renamed the client-load wait on {} ({}): a bot that dies will stay invulnerable until it is respawned by hand.",
                        "ServerGamePacketListenerImpl", e.toString());
            }
            respawnWaitRead = true;
        }
        // Either handle missing means the lookup failed; both fields are then left alone.
        if (waitingForRespawn == null || clientLoadedTimeoutTimer == null) {
            return;
        }
        // Clearing the flag and zeroing the timer together ends the wait.
        waitingForRespawn.set(bot.connection, false);
        clientLoadedTimeoutTimer.set(bot.connection, 0);
    }

    @Override
    public net.minecraft.world.entity.ai.attributes.AttributeModifier sprintSpeedModifier() {
        if (!sprintModifierRead) {
            try {
                // getDeclaredField only sees fields declared on LivingEntity itself, not inherited
                // ones.
                Field f = LivingEntity.class.getDeclaredField("SPEED_MODIFIER_SPRINTING");
                f.setAccessible(true);
                sprintModifier = (net.minecraft.world.entity.ai.attributes.AttributeModifier) f.get(null);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Left null when the field cannot be read.
            }
            // Marked read even when the read failed, so a null result is cached and later calls
            // return null without retrying.
            sprintModifierRead = true;
        }
        return sprintModifier;
    }

    @Override
    public void setBotSimulationDistance(net.minecraft.server.level.ServerPlayer bot, int chunks, boolean changed) {
        org.bukkit.craftbukkit.entity.CraftPlayer player = bot.getBukkitEntity();
        // Example: with a world distance of 10, a request of 1 gives 2, 16 gives 10 and 0 gives
        // 10.
        int world = player.getWorld().getSimulationDistance();
        // 0 or less gives back the world's distance; anything else is kept between 2 and it.
        int want = chunks > 0 ? Math.max(2, Math.min(chunks, world)) : world;
        try {
            // Only set it when it differs.
            if (player.getSimulationDistance() != want) {
                player.setSimulationDistance(want);
            }
        } catch (RuntimeException ignored) {
            // Left unchanged when it cannot be set.
        }
    }

    // The ping shown for the player in the tab list.
    @Override
    public void setLatency(net.minecraft.server.level.ServerPlayer player, int ms) {
        try {
            // Unlike the respawn handles, a failed lookup leaves this null and throws, so every
            // later call tries the lookup again.
            if (latency == null) latency = MethodHandles.privateLookupIn(
                    net.minecraft.server.network.ServerCommonPacketListenerImpl.class, MethodHandles.lookup())
                    .findVarHandle(net.minecraft.server.network.ServerCommonPacketListenerImpl.class, "latency", int.class);
            // The value goes straight into the listener's latency field; nothing here clamps or
            // checks ms.
            latency.set(player.connection, ms);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("[TellaRix] Paper renamed ServerCommonPacketListenerImpl.latency", e);
        }
    }

    @Override
    public tellarix.fakeplayer.bot.BotPlayerActionPack actionPack(net.minecraft.server.level.ServerPlayer player) {
        // Returns null for any player that is not a TellaRix bot.
        return player instanceof tellarix.compat.CompatServerPlayer bot ? bot.botActionPack() : null;
    }

    @Override
    public List<ChannelFuture> serverChannels(MinecraftServer server) {
        ServerConnectionListener listener = server.getConnection();
        // The server's connection listener can be null, so an empty list stands in for no
        // channels.
        if (listener == null) {
            return List.of();
        }
        try {
            if (channels == null) {
                channels = MethodHandles.privateLookupIn(ServerConnectionListener.class, MethodHandles.lookup())
                        .findVarHandle(ServerConnectionListener.class, "channels", List.class);
            }
            // The listener's own list is returned, not a copy, so changes to it show through.
            return (List<ChannelFuture>) channels.get(listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("[TellaRix] Paper renamed ServerConnectionListener.channels", e);
        }
    }

    /** The host and port the player connected to, or null when the virtual host is not known. */
    @Override
    public String joinAddress(net.minecraft.server.level.ServerPlayer player) {
        // getVirtualHost is null when the join address was not recorded.
        java.net.InetSocketAddress host = player.getBukkitEntity().getVirtualHost();
        return host == null ? null : tellarix.voice.JoinAddresses.hostPort(host.getHostString(), host.getPort());
    }

    /** Whether the player's client listens on the settings channel; false when that cannot be read. */
    @Override
    public boolean hasSettingsClient(net.minecraft.server.level.ServerPlayer player) {
        try {
            // Compares the channel as a string, the form Bukkit uses for registered plugin
            // channels.
            return player.getBukkitEntity().getListeningPluginChannels()
                    .contains(tellarix.net.SettingsSnapshot.CHANNEL.toString());
        } catch (Throwable t) {
            // Any failure, including an unchecked one, counts as the client not listening.
            return false;
        }
    }

    /** Sends the snapshot as a plugin message on the settings channel. */
    @Override
    public void sendSettings(net.minecraft.server.level.ServerPlayer player,
                             tellarix.net.SettingsSnapshot snapshot) {
        org.bukkit.plugin.Plugin plugin = tellarix.paper.TellaRixPaper.instance();
        // Without the plugin instance, which sendPluginMessage needs, nothing is sent.
        if (plugin == null) {
            return;
        }
        try {
            // An unpooled heap buffer, so it needs no explicit release.
            net.minecraft.network.FriendlyByteBuf buf =
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            tellarix.net.SettingsSnapshot.CODEC.encode(buf, snapshot);
            // readableBytes is exactly what the codec wrote, so the array holds the encoded
            // snapshot and nothing more.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            // Bukkit's plugin messaging takes a byte array, hence the copy out of the buffer.
            player.getBukkitEntity().sendPluginMessage(plugin, tellarix.net.SettingsSnapshot.CHANNEL.toString(), bytes);
        } catch (Throwable t) {
            tellarix.TellaRix.LOGGER.warn("[TellaRix] could not send the settings screen", t);
        }
    }
}
