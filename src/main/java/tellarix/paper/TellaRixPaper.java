package tellarix.paper;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

import tellarix.TellaRix;
import tellarix.TellaRixCore;
import tellarix.net.SettingsClick;
import tellarix.net.SettingsNet;
import tellarix.net.SettingsSnapshot;
import tellarix.platform.Internals;
import tellarix.platform.Platform;

/**
 * Paper entry point: wires the seams declared in {@link Platform} /
 * {@link Internals} to Bukkit and starts TellaRix.
 */
public final class TellaRixPaper extends JavaPlugin {
    /**
     * Null until onEnable runs; volatile so other threads see the assignment.
     */
    private static volatile TellaRixPaper instance;
    private PaperPlatform platform;

    public static TellaRixPaper instance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;

        // Platform and Internals are installed before TellaRixCore.init so init can register
        // handlers and reach internals through them.
        platform = new PaperPlatform(this);
        Platform.install(platform);
        Internals.install(new PaperInternals());

        BotTargetArgumentPaper.install();

        // Set before init, which reads TellaRix.SERVER.
        TellaRix.SERVER = MinecraftServer.getServer();
        TellaRixCore.init();
        PaperListeners.register(this);

        // ── settings panel plugin-message channels ──
        getServer().getMessenger().registerOutgoingPluginChannel(this, SettingsSnapshot.CHANNEL.toString());
        getServer().getMessenger().registerIncomingPluginChannel(this, SettingsClick.CHANNEL.toString(),
            (channel, player, message) -> {
                try {
                    // Wraps the received byte array without copying it.
                    var buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(message));
                    SettingsClick click = SettingsClick.CODEC.decode(buf);
                    ServerPlayer sp = ((CraftPlayer) player).getHandle();
                    // apply the click on the server thread
                    MinecraftServer.getServer().execute(() -> SettingsNet.click(sp, click));
                } catch (Throwable t) {
                    // A click that fails to decode is logged and dropped; it never reaches
                    // SettingsNet.
                    TellaRix.LOGGER.warn("[TellaRix] bad settings click from " + player.getName(), t);
                }
            });

        // Runs last, after init and the channel registrations, so every starting handler is in
        // place.
        platform.fireStarting(TellaRix.SERVER);

        getLogger().info("[TellaRix] enabled on Paper");
    }

    @Override
    public void onDisable() {
        // Guards against a disable after onEnable failed before platform or SERVER was set.
        if (platform != null && TellaRix.SERVER != null) platform.fireStopping(TellaRix.SERVER);
    }
}
