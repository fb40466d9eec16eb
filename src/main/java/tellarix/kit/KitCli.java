package tellarix.kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.gui.PlayerMenuHelper;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetBalancer;

/**
 * {@code /tellarix} kit subcommand handlers. Each returns the affected count, or 0 on failure
 * (feedback is already sent to {@code source}); {@link #parseKitList} returns {@code null}
 * on failure.
 */
public final class KitCli {

    private KitCli() {
    }

    /**
     * Online player or tracked bot whose name matches (bot first).
     */
    public static ServerPlayer resolveRecipient(MinecraftServer server, String name) {
        // Bots are looked up first, so when a bot and a player share a name, the bot is chosen.
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, name);
        return bot != null ? bot : BotManager.resolveNonBotPlayerByName(server, name);
    }

    /** Delete a saved kit. Returns 1 on success, 0 on failure (feedback already sent). */
    public static int deleteKit(CommandSourceStack source, MinecraftServer server,
                                String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix deletekit list§r."));
            return 0;
        }
        if (!KitManager.delete(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Could not delete kit '§e" + kitName + "§r'."));
            return 0;
        }
        source.sendSuccess(() -> VexText.literal("[TellaRix] Deleted kit §e" + kitName + "§r."), false);
        return 1;
    }

    /** List saved kits with item counts. Returns the number of kits shown (0 = none). */
    public static int listKits(CommandSourceStack source, MinecraftServer server) {
        List<String> kits = KitManager.list(server);
        if (kits.isEmpty()) {
            source.sendFailure(VexText.literal("[TellaRix] No kits saved yet. Use §e/tellarix createkit <name>§r first."));
            return 0;
        }
        source.sendSuccess(() -> VexText.literal("[TellaRix] Saved kits:"), false);
        for (String k : kits) {
            int n = KitManager.countItems(server, k);
            source.sendSuccess(() -> VexText.literal("  §e" + k + " §8(" + n + " item(s))"), false);
        }
        source.sendSuccess(() -> VexText.literal("§8Use §e/tellarix givekit <kit> <player>§8 to give a kit."), false);
        return kits.size();
    }

    /** Give a single kit to one target. Returns 1 on success, 0 on failure. */
    public static int giveToPlayer(CommandSourceStack source, MinecraftServer server,
                                   String kitName, String targetName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        ServerPlayer target = resolveRecipient(server, targetName);
        if (target == null) {
            source.sendFailure(VexText.literal("[TellaRix] No online player or bot named '§e" + targetName + "§r'."));
            return 0;
        }
        KitManager.give(server, target, kitName);
        String who = target.getName().getString();
        source.sendSuccess(() -> VexText.literal("[TellaRix] Gave kit §e" + kitName + "§r to §f" + who + "§r."), false);
        target.sendSystemMessage(VexText.literal(target, "§6[TellaRix] §fYou have been given kit §e" + kitName + "§f."));
        return 1;
    }

    /** Give a kit to every online player and bot. Returns the given count (0 on failure). */
    public static int giveToAll(CommandSourceStack source, MinecraftServer server, String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        int given = 0, bots = 0, humans = 0;
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Dead players and spectators are skipped. The seen set makes sure each UUID is given
            // at most one kit even if it appears twice in the list.
            if (!p.isAlive() || p.isSpectator() || !seen.add(p.getUUID())) continue;
            if (KitManager.give(server, p, kitName)) {
                given++;
                // Only successful gives are split into players and bots. A failed give counts in
                // neither total.
                if (PlayerMenuHelper.isRealPlayer(p)) humans++;
                else bots++;
            }
        }
        if (given == 0) {
            source.sendFailure(VexText.literal("[TellaRix] No one online to receive kit §e" + kitName + "§r."));
            return 0;
        }
        // Teams are rebalanced only after at least one kit was actually given.
        TeamTargetBalancer.rebalanceAll(server);
        int finalGiven = given, finalBots = bots, finalHumans = humans;
        source.sendSuccess(() -> VexText.literal("[TellaRix] Gave kit §e" + kitName + "§r to §e" + finalGiven
                + "§r online (§f" + finalHumans + " §7player(s), §f" + finalBots + " §7bot(s))."), false);
        return given;
    }

    /** Give a kit to every online member of a team. Returns the given count (0 on failure). */
    public static int giveToTeam(CommandSourceStack source, MinecraftServer server,
                                 String teamName, String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(VexText.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        int given = 0, skipped = 0;
        // Bots count as given only when the give reports success.
        for (String botName : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
            if (bot != null && KitManager.give(server, bot, kitName)) given++;
        }
        // Online players are counted as given whatever give returns. skipped counts only players
        // that could not be found, never missing bots.
        for (String pname : team.getPlayerNames()) {
            ServerPlayer pl = BotManager.resolveNonBotPlayerByName(server, pname);
            if (pl != null) { KitManager.give(server, pl, kitName); given++; }
            else skipped++;
        }
        if (given == 0) {
            source.sendFailure(VexText.literal("[TellaRix] No online members in team §e" + teamName + "§r to receive kit §e" + kitName + "§r."));
            return 0;
        }
        TeamTargetBalancer.rebalance(server, teamName);
        int finalGiven = given, finalSkipped = skipped;
        source.sendSuccess(() -> VexText.literal("[TellaRix] Gave kit §e" + kitName + "§r to §e" + finalGiven
                + "§r online member(s) of team §e" + teamName + "§r"
                + (finalSkipped > 0 ? " §8(" + finalSkipped + " offline/not found)" : "") + "."), false);
        return given;
    }

    /**
     * Parse a comma/space separated kit list ({@code a,b,c} or {@code a b c} — at least one)
     * into an ordered, de-duplicated list, validating each exists. Returns {@code null} on
     * failure (feedback already sent).
     */
    public static List<String> parseKitList(CommandSourceStack source, MinecraftServer server,
                                            String raw) {
        List<String> kits = new ArrayList<>();
        // Runs of whitespace and commas split the input. A leading separator produces an empty
        // first token, which the isEmpty check drops. Example: ",a, b,,a" gives "", "a", "b", "a",
        // which becomes [a, b].
        for (String k : raw.split("[\\s,]+")) {
            // Duplicates are dropped and first-seen order is kept, so the random deck and the
            // summary follow the order the user typed.
            if (k.isEmpty() || kits.contains(k)) continue;
            // One unknown name rejects the whole list, so nothing is given.
            if (!KitManager.exists(server, k)) {
                source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + k + "§r' not found. Run §e/tellarix givekit list§r."));
                return null;
            }
            kits.add(k);
        }
        if (kits.isEmpty()) {
            source.sendFailure(VexText.literal("[TellaRix] Name at least one kit."));
            return null;
        }
        return kits;
    }

    /**
     * Deal each recipient a kit picked at random, cycling through the full pool with
     * reshuffled decks so the split stays even — never two of one kit before every kit
     * is dealt once. Each recipient is told which kit they got.
     * Returns the recipient count (0 on failure, feedback already sent).
     */
    public static int giveRandom(CommandSourceStack source, MinecraftServer server,
                                 List<ServerPlayer> recipients, List<String> kits, String where) {
        List<String> deck = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Counts are seeded in kit order so the summary lists kits in input order. Kits nobody
        // received stay at 0 and are left out of the summary.
        for (String k : kits) counts.put(k, 0);
        int given = 0;
        for (ServerPlayer p : recipients) {
            // The deck is refilled and reshuffled only when it runs out. Example: kits [a,b,c] and
            // 5 recipients: the first 3 get a, b and c in some order, then the last 2 get two
            // different kits from a fresh shuffle.
            if (deck.isEmpty()) { deck.addAll(kits); Collections.shuffle(deck); }
            // The kit is drawn before the give is attempted. If the give fails, that kit is still
            // used up from the current deck.
            String kit = deck.remove(deck.size() - 1);
            if (!KitManager.give(server, p, kit)) continue;
            counts.merge(kit, 1, Integer::sum);
            given++;
            p.sendSystemMessage(VexText.literal(p, "§6[TellaRix] §fYou have been given kit §e" + kit + "§f."));
        }
        if (given == 0) {
            source.sendFailure(VexText.literal("[TellaRix] No one " + where + " to receive a kit."));
            return 0;
        }
        StringBuilder split = new StringBuilder();
        counts.forEach((k, n) -> {
            // A separator goes only between entries, never before the first one.
            if (n > 0) split.append(split.length() == 0 ? "" : "§7, ")
                    .append("§e").append(k).append(" §f").append(n);
        });
        int finalGiven = given;
        source.sendSuccess(() -> VexText.literal("[TellaRix] Gave random kits to §e" + finalGiven
                + "§r " + where + ": " + split + "§r."), false);
        return given;
    }

    /** Random-kit variant targeting every online member of a team. */
    public static int giveRandomToTeam(CommandSourceStack source, MinecraftServer server,
                                       String teamName, String rawKits) {
        // The kit list is validated before the team lookup, so kit errors are reported first.
        List<String> kits = parseKitList(source, server, rawKits);
        if (kits == null) return 0;
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(VexText.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        List<ServerPlayer> members = new ArrayList<>();
        for (String botName : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
            if (bot != null) members.add(bot);
        }
        for (String pname : team.getPlayerNames()) {
            ServerPlayer pl = BotManager.resolveNonBotPlayerByName(server, pname);
            if (pl != null) members.add(pl);
        }
        int given = giveRandom(source, server, members, kits,
                "online in team §e" + teamName + "§r");
        // The team is rebalanced only when at least one member got a kit.
        if (given > 0) TeamTargetBalancer.rebalance(server, teamName);
        return given;
    }

    /** Encode a saved kit and show the clickable id message. Returns 1 (0 on encode failure). */
    public static int getKitId(CommandSourceStack source, MinecraftServer server, String kitName) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        String id = KitShareCodec.encode(server, kitName);
        if (id == null) {
            source.sendFailure(VexText.literal("[TellaRix] Could not encode kit '§e" + kitName + "§r'."));
            return 0;
        }
        sendKitIdMessage(source, kitName, id);
        return 1;
    }

    /** updateKit from the sender's inventory. Returns 1 on success, 0 on failure. */
    public static int updateKit(CommandSourceStack source, MinecraftServer server, String kitName) {
        return updateKit(source, server, kitName, null);
    }

    /**
     * Overwrite the kit with the sender's inventory (and optionally their ender chest).
     * {@code withEnder} is passed through to {@link KitManager#update}; null leaves the choice to it.
     */
    public static int updateKit(CommandSourceStack source, MinecraftServer server, String kitName,
                                Boolean withEnder) {
        // Console and non-player senders are rejected because the kit is read from the sender's
        // own inventory.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(VexText.literal("[TellaRix] Must be run as a player."));
            return 0;
        }
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        KitManager.update(server, player, kitName, withEnder);
        // Count and ender state are read back after update, so the message shows what was actually
        // saved.
        int n = KitManager.countItems(server, kitName);
        boolean ender = KitManager.hasEnder(server, kitName);
        source.sendSuccess(() -> VexText.literal("[TellaRix] Updated kit §e" + kitName + "§r from your inventory (§f"
                + n + "§r item(s))" + (ender ? ", with your ender chest." : ", no ender chest.")), false);
        return 1;
    }

    /**
     * Add ({@code "save"}), remove ({@code "remove"}) or, for any other action, inspect a
     * kit's ender chest. With an ender chest the kit also replaces the receiver's ender chest.
     */
    public static int kitEnderChest(CommandSourceStack source, MinecraftServer server,
                                    String kitName, String action) {
        if (!KitManager.exists(server, kitName)) {
            source.sendFailure(VexText.literal("[TellaRix] Kit '§e" + kitName + "§r' not found. Run §e/tellarix givekit list§r."));
            return 0;
        }
        // Any action other than "remove" or "save" only reports the ender-chest state.
        switch (action) {
            case "remove" -> {
                // Passing null clears the kit's ender chest.
                KitManager.setEnder(server, kitName, null);
                // Changes are sent with broadcast true, while the read-only report in the default
                // branch is not.
                source.sendSuccess(() -> VexText.literal("[TellaRix] Removed the ender chest from kit §e"
                        + kitName + "§r. Giving it now leaves ender chests alone."), true);
            }
            case "save" -> {
                if (!(source.getEntity() instanceof ServerPlayer player)) {
                    source.sendFailure(VexText.literal("[TellaRix] Must be run as a player."));
                    return 0;
                }
                KitManager.setEnder(server, kitName, player);
                source.sendSuccess(() -> VexText.literal("[TellaRix] Added your ender chest to kit §e" + kitName
                        + "§r. Giving it now replaces the receiver's ender chest."), true);
            }
            default -> {
                boolean ender = KitManager.hasEnder(server, kitName);
                source.sendSuccess(() -> VexText.literal("[TellaRix] Kit §e" + kitName + "§r "
                        + (ender ? "has an ender chest (it replaces the receiver's). §e/tellarix kitsettings "
                                + kitName + " removeenderchest§r takes it out."
                                : "has no ender chest (ender chests are left alone). §e/tellarix kitsettings "
                                + kitName + " addenderchest§r adds yours.")), false);
            }
        }
        return 1;
    }

    /** Decode+save a kit id; the saved kit's name on success, or null (failure sent). */
    public static String importKitId(CommandSourceStack source, MinecraftServer server, String rawId) {
        KitShareCodec.SharedKit shared;
        try {
            // decode reports a malformed id with IllegalArgumentException. Its message is shown to
            // the sender as is.
            shared = KitShareCodec.decode(server, rawId);
        } catch (IllegalArgumentException e) {
            source.sendFailure(VexText.literal("[TellaRix] " + e.getMessage()));
            return null;
        }
        // importShared may save under a name other than the preferred one, and returns null when
        // saving fails.
        String savedName = KitManager.importShared(server, shared);
        if (savedName == null) {
            source.sendFailure(VexText.literal("[TellaRix] Could not save imported kit."));
        }
        return savedName;
    }

    /**
     * Import a kit id and, when the sender is a player, apply it to their inventory and
     * ender chest. Returns 1 on success, 0 on failure (feedback already sent).
     */
    public static int giveKitId(CommandSourceStack source, MinecraftServer server, String rawId) {
        KitShareCodec.SharedKit shared;
        try {
            shared = KitShareCodec.decode(server, rawId);
        } catch (IllegalArgumentException e) {
            source.sendFailure(VexText.literal("[TellaRix] " + e.getMessage()));
            return 0;
        }
        String savedName = KitManager.importShared(server, shared);
        if (savedName == null) {
            source.sendFailure(VexText.literal("[TellaRix] Could not save imported kit."));
            return 0;
        }
        // Only a player sender has the kit applied. Other senders just get the kit saved.
        if (source.getEntity() instanceof ServerPlayer player) {
            // The decoded stacks are applied directly rather than reloaded from the saved kit.
            KitManager.apply(player, shared.stacks());
            KitManager.applyEnder(player, shared.ender());
        }
        int n = KitManager.countItems(server, savedName);
        // Counts as renamed only when the saved name differs from both the raw and the sanitized
        // preferred name. A change caused only by sanitizing is not reported.
        boolean renamed = !KitManager.sanitize(shared.preferredName()).equals(savedName)
                && !shared.preferredName().equals(savedName);
        boolean applied = source.getEntity() instanceof ServerPlayer;
        source.sendSuccess(() -> VexText.literal("[TellaRix] Imported kit as §e" + savedName + "§r (§f"
                + n + "§r item(s)" + (renamed ? " — original name was taken" : "")
                + (applied ? " — applied to your inventory" : "") + ")."), false);
        return 1;
    }

    /** Import a kit id then give it to everyone. Returns the given count (0 on failure). */
    public static int giveAllKitId(CommandSourceStack source, MinecraftServer server, String rawId) {
        KitShareCodec.SharedKit shared;
        try {
            shared = KitShareCodec.decode(server, rawId);
        } catch (IllegalArgumentException e) {
            source.sendFailure(VexText.literal("[TellaRix] " + e.getMessage()));
            return 0;
        }
        String savedName = KitManager.importShared(server, shared);
        if (savedName == null) {
            source.sendFailure(VexText.literal("[TellaRix] Could not save imported kit."));
            return 0;
        }
        int n = KitManager.countItems(server, savedName);
        source.sendSuccess(() -> VexText.literal("[TellaRix] Imported kit as §e" + savedName + "§r (§f"
                + n + "§r item(s)) — giving it to everyone…"), false);
        // giveToAll checks that the kit exists again and sends its own feedback. Its count is the
        // result.
        return giveToAll(source, server, savedName);
    }

    /** Import a kit id then give it to a team. Returns the given count (0 on failure). */
    public static int giveTeamKitId(CommandSourceStack source, MinecraftServer server,
                                    String teamName, String rawId) {
        // The team is checked before importing, so a bad team name does not leave a newly saved
        // kit behind.
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            source.sendFailure(VexText.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        // Messages and the give use the team's own name from TeamManager, not the name as typed.
        String resolvedTeam = team.getName();
        String savedName = importKitId(source, server, rawId);
        if (savedName == null) return 0;
        int n = KitManager.countItems(server, savedName);
        source.sendSuccess(() -> VexText.literal("[TellaRix] Imported kit as §e" + savedName + "§r (§f"
                + n + "§r item(s)) — giving it to team §e" + resolvedTeam + "§r…"), false);
        return giveToTeam(source, server, resolvedTeam, savedName);
    }

    /**
     * Display the kit id message with a clickable copy button for a freshly encoded kit id.
     */
    public static void sendKitIdMessage(CommandSourceStack source, String kitName, String kitId) {
        // The item count is read from the saved kit by name, not from the id string.
        int items = KitManager.countItems(source.getServer(), kitName);
        source.sendSuccess(() -> VexText.literal("[TellaRix] Kit ID for §e" + kitName + "§r (§f"
                + items + "§r items):"), false);
        // Clickable copy button — copies the full kit id to the clipboard so the user can
        // paste it into /tellarix givekitid.
        Component copyButton = VexText.literal("§a§n[Click to copy kit ID]")
                .withStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent.CopyToClipboard(kitId))
                        .withHoverEvent(new HoverEvent.ShowText(
                                VexText.literal("§7Copy the full kit ID to clipboard\n"
                                        + "§8Works on any server with TellaRix"))));
        // The button is built once, and the supplier returns that same component.
        source.sendSuccess(() -> copyButton, false);
        source.sendSuccess(() -> VexText.literal("§8Then run §e/tellarix givekitid §8and paste (Ctrl+V). "
                + "Copy-paste works even for long IDs."), false);
    }
}
