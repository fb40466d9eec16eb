package tellarix.tierlab;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.dialog.SettingsDialog;
import tellarix.platform.Platform;

/**
 * Hooks of the tier lab: while it is active, explosions break no blocks, and it sees every
 * landed hit, every settings-dialog response and player input first. Nothing in TellaRix opens a
 * tier lab session, so it is never active and every hook passes through.
 */
public final class TierLab {

    /** Passes every input through (the interface's defaults). */
    public static final Platform.InputInterceptor INPUT = new Platform.InputInterceptor() {};

    private TierLab() {}

    public static void tick(MinecraftServer server) {}

    public static boolean active(MinecraftServer server) {
        return false;
    }

    public static void onHit(ServerPlayer attacker, ServerPlayer victim, float damage) {}

    /** True would claim the response; with no session none is claimed. */
    public static boolean onDialog(ServerPlayer player, SettingsDialog.Response response) {
        return false;
    }
}
