package tellarix.net;

import tellarix.gui.SettingCategories;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;

/**
 * Server-side plumbing for the panel: build a {@link SettingsSnapshot} from the engine's
 * {@link SettingsCli} registry, push it down, and apply {@link SettingsClick}s back up through
 * that same registry.
 */
public final class SettingsNet {

    private SettingsNet() {}

    /** Settings that never appear on the panel. */
    private static final java.util.Set<String> HIDDEN = java.util.Set.of("spread-out");

    /** Clamp a string to fit its wire field, mirroring the writer's own limit. */
    private static String trim(String s, int max) {
        if (s == null) return "";
        // A null becomes "", so the writer never gets null. Over-long text keeps max-3 characters
        // plus "...", e.g. trim("abcdefgh", 6) gives "abc...".
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Snapshot {@code scope}. Rows keep the registry's order; categories follow
     * {@link SettingCategories#ORDER}.
     */
    public static SettingsSnapshot snapshot(GameplaySettingsScope scope, String scopeLabel) {
        java.util.List<SettingsCli.Entry> entries = SettingsCli.entries(scope);
        java.util.List<SettingsSnapshot.Row> rows = new java.util.ArrayList<>(entries.size());
        for (SettingsCli.Entry e : entries) {
            if (HIDDEN.contains(e.key())) continue;
            // Description and value are clamped to their writer's limits.
            rows.add(new SettingsSnapshot.Row(SettingCategories.of(e.key()), e.key(),
                    tellarix.gui.TellaRixSettingsMenu.displayName(e.key()),
                    trim(e.description(), SettingsSnapshot.DESC_MAX),
                    e.kind(),
                    trim(e.value(), SettingsSnapshot.VALUE_MAX)));
        }

        java.util.List<SettingsSnapshot.Category> cats = new java.util.ArrayList<>();
        // The LinkedHashSet drops repeated names in ORDER but keeps first-seen order, so each
        // category is listed once.
        for (String name : new java.util.LinkedHashSet<>(SettingCategories.ORDER)) {
            int n = 0;
            // A category with no rows is still sent, with count 0. A row whose category is not in
            // ORDER is sent but counted under no category.
            for (SettingsSnapshot.Row r : rows) if (r.category().equals(name)) n++;
            cats.add(new SettingsSnapshot.Category(SettingCategories.section(name), name,
                    SettingCategories.blurb(name), n));
        }
        return new SettingsSnapshot(scopeLabel, cats, rows);
    }

    /**
     * Send a fresh snapshot of {@code teamName}'s scope — global when null — to {@code player},
     * if they run a client that can show it; return whether anything was sent.
     */
    public static boolean send(net.minecraft.server.level.ServerPlayer player, String teamName) {
        if (player == null) return false;
        // Players without the settings client get nothing and keep the server-drawn menu.
        if (!tellarix.platform.Internals.get().hasSettingsClient(player)) return false;
        GameplaySettingsScope scope = teamName != null
                ? GameplaySettingsScope.forTeam(teamName) : GameplaySettingsScope.global();
        SettingsSnapshot snapshot = snapshot(scope, teamName == null ? "global" : teamName);
        // A snapshot is sent only after it has encoded once into a throwaway buffer.
        if (!encodes(snapshot)) return false;
        tellarix.platform.Internals.get().sendSettings(player, snapshot);
        return true;
    }

    /**
     * Encode the snapshot into a throwaway buffer before it's sent anywhere; a snapshot that won't
     * encode is not sent, and the player keeps the server-drawn menu.
     */
    private static boolean encodes(SettingsSnapshot snapshot) {
        net.minecraft.network.FriendlyByteBuf probe =
                new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        // Catching Throwable keeps an encoding failure from escaping into the caller's packet
        // handling.
        try {
            SettingsSnapshot.CODEC.encode(probe, snapshot);
            return true;
        } catch (Throwable t) {
            tellarix.TellaRix.LOGGER.warn(
                    "[TellaRix] the settings snapshot would not encode; the player gets the "
                            + "server-drawn menu instead", t);
            return false;
        } finally {
            // The probe buffer is released on both the success and failure paths.
            probe.release();
        }
    }

    /** Apply one click, re-snapshot, send back. Ignored (no reply) from non-operators. */
    public static void click(net.minecraft.server.level.ServerPlayer player, SettingsClick click) {
        if (player == null || click == null) return;
        // Any client can send this packet whatever its UI shows, so operator rights are checked
        // here. A non-operator gets no reply.
        if (!net.minecraft.commands.Commands
                .hasPermission(net.minecraft.commands.Commands.LEVEL_GAMEMASTERS)
                .test(player.createCommandSourceStack())) {
            tellarix.TellaRix.LOGGER.debug("[TellaRix] ignoring a settings click from {} (not an operator)",
                    player.getScoreboardName());
            return;
        }
        // Clicks always change the global scope, and the reply below is also the global snapshot.
        GameplaySettingsScope scope = GameplaySettingsScope.global();
        String err = SettingsCli.click(scope, click.key(), click.forward(), click.big());
        if (err != null) {
            // The registry refused the click; say so, and the snapshot sent below shows the real values.
            player.sendSystemMessage(tellarix.i18n.VexText.literal(player, "§c[TellaRix] " + err));
        }
        // Saves even when the registry refused the click. Nothing is saved while SERVER is null.
        if (tellarix.TellaRix.SERVER != null) scope.persist(tellarix.TellaRix.SERVER);
        // Reply with the current values, even when nothing changed, so the panel shows what actually holds.
        send(player, null);
    }
}
