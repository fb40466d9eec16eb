package tellarix.stats;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hooks for watching notable players' joins and {@code /tellarix} subcommands. They are called
 * whether or not stats are on, but nothing in TellaRix names who counts as a VIP or reads what a
 * watch would record, and the stats page takes no player names, so both hooks do nothing.
 */
public final class VipWatch {

    private VipWatch() {}

    public static void join(ServerPlayer player, MinecraftServer server) {}

    public static void command(ServerPlayer player, String sub, MinecraftServer server) {}
}
