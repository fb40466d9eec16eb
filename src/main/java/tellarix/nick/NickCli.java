/*
 * Runs the nick command and its stop counterpart, replying to the command source with a success or
 * failure message. A name-only nick is applied at once, while a skin is fetched asynchronously
 * from the skin storage. That callback hops back onto the server thread before it touches the
 * player and looks the target up again by name, since the player may have left in the meantime.
 * findPlayer also matches a nicked player's remembered real name, so commands still reach them
 * after a rename.
 */
package tellarix.nick;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.i18n.VexText;

/**
 * {@code /tellarix nick}: give a bot (or any online player) a fake identity — a new name and,
 * optionally, a skin. Skin images are uploaded once to MineSkin and cached.
 */
public final class NickCli {
    private NickCli() {}

    /**
     * Returns 1 on success, or once a skin lookup has been started, whose outcome is reported
     * later; returns 0 on an immediate failure.
     */
    public static int nick(CommandSourceStack src, String targetName, String newName, String skinName) {
        ServerPlayer target = findPlayer(src.getServer(), targetName);
        if (target == null) {
            src.sendFailure(VexText.literal("§cNo online player or bot named '" + targetName + "'"));
            return 0;
        }
        // For example, "Bot_07" passes, while "a-b", an empty name or a 17-character name is
        // rejected.
        if (!newName.matches("[A-Za-z0-9_]{1,16}")) {
            src.sendFailure(VexText.literal("§cNick must be 1-16 letters/digits/underscores"));
            return 0;
        }
        // The nick must not clash with any other online player or any tracked bot.
        ServerPlayer clash = findPlayer(src.getServer(), newName);
        // Reusing the target's own name is allowed. A tracked bot's name is allowed only when it
        // is the target's own real name, so a bot can be nicked back to its own name.
        if ((clash != null && clash != target)
                || (BotManager.isTrackedBotName(newName)
                        && !newName.equalsIgnoreCase(NickManager.realName(target)))) {
            src.sendFailure(VexText.literal("§c'" + newName + "' is already another player's or bot's name"));
            return 0;
        }
        if (skinName == null) {
            NickManager.apply(target, newName, null);
            src.sendSuccess(() -> VexText.literal("§a" + targetName + " is now nicked as §f" + newName), true);
            return 1;
        }
        src.sendSuccess(() -> VexText.literal(
                "§7Applying skin '" + skinName + "'… (first use uploads to MineSkin)"), false);
        var server = src.getServer();
        // If the target is no longer online when the callback runs, it returns without applying
        // anything or sending any message.
        SkinStorage.getTexture(server, skinName).whenComplete((tex, err) -> server.execute(() -> {
            ServerPlayer t = findPlayer(server, targetName);
            if (t == null) return;
            if (err != null) {
                // Uses the wrapped cause's message when the failure carries one. The missing-PNG
                // error from SkinStorage begins with "No skin", which the bot check below depends
                // on.
                String msg = err.getCause() != null ? err.getCause().getMessage() : err.getMessage();
                // The name is applied even when no skin texture could be obtained.
                NickManager.apply(t, newName, null);
                // A bot with no such PNG can still load the skin of a Minecraft account with that name.
                if (t instanceof tellarix.fakeplayer.bot.BotPlayer bp
                        && skinName.matches("[A-Za-z0-9_]{3,16}") && msg != null
                        && msg.startsWith("No skin")) {
                    bp.forceLoadSkin(skinName).whenComplete((ok, e2) -> server.execute(() -> {
                        if (Boolean.TRUE.equals(ok)) {
                            src.sendSuccess(() -> VexText.literal("§a" + targetName + " is now nicked as §f"
                                    + newName + "§a with §f" + skinName + "§a's skin"), true);
                        } else {
                            src.sendFailure(VexText.literal("§cNo skin '" + skinName
                                    + ".png' and no Minecraft account by that name §7— nicked name only"));
                        }
                    }));
                } else {
                    src.sendFailure(VexText.literal("§c" + msg + " §7— nicking name only"));
                }
                return;
            }
            NickManager.apply(t, newName, tex);
            src.sendSuccess(() -> VexText.literal("§a" + targetName + " is now nicked as §f" + newName
                    + "§a with skin §f" + skinName), true);
        }));
        // The skin outcome has not arrived yet at this point, so the count reflects only that the
        // work was queued.
        return 1;
    }

    public static int stop(CommandSourceStack src, String targetName) {
        ServerPlayer target = findPlayer(src.getServer(), targetName);
        if (target == null) {
            src.sendFailure(VexText.literal("§cNo online player or bot named '" + targetName + "'"));
            return 0;
        }
        // Reports failure when the player carries no current nick.
        if (!NickManager.stop(target)) {
            src.sendFailure(VexText.literal("§c" + targetName + " isn't nicked"));
            return 0;
        }
        src.sendSuccess(() -> VexText.literal("§a" + targetName + " is back to their real identity"), true);
        return 1;
    }

    /**
     * The match is case-insensitive against the profile name, the scoreboard name or the
     * remembered original name, and the first match in player-list order is returned. For example,
     * "Bob" nicked as "Ann" is found by either name.
     */
    private static ServerPlayer findPlayer(net.minecraft.server.MinecraftServer server, String name) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getGameProfile().name().equalsIgnoreCase(name)
                    || p.getScoreboardName().equalsIgnoreCase(name)) return p;
            String was = NickManager.originalName(p.getUUID());
            if (was != null && was.equalsIgnoreCase(name)) return p;
        }
        return null;
    }
}
