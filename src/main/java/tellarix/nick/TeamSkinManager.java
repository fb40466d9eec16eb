package tellarix.nick;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.platform.Internals;
import tellarix.team.TeamManager;

/**
 * Keeps the bots of a team with a team skin ({@code BotTeam.teamSkin}, a PNG in
 * tellarix_teamskins/) dressed in it, and gives them their own skins back when the team skin is
 * cleared or they leave the team. Nicked bots are left alone.
 */
public final class TeamSkinManager {

    /** A failed upload is not retried for this long. */
    private static final long RETRY_MS = 60_000;

    /** Signed textures by skin name, once fetched. */
    private static final Map<String, String[]> TEXTURES = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> FAILED = new ConcurrentHashMap<>();

    /** A dressed bot: the team skin it wears and its own textures ({value, signature}, or null). */
    private record Worn(String skin, String[] own) {}

    private static final Map<UUID, Worn> WORN = new HashMap<>();

    private TeamSkinManager() {}

    /** Starts fetching the skin's textures unless they are cached or already on the way. */
    public static void warm(MinecraftServer server, String skin) {
        if (skin == null || skin.isBlank() || TEXTURES.containsKey(skin)) return;
        Long retry = FAILED.get(skin);
        if (retry != null && System.currentTimeMillis() < retry) return;
        if (!LOADING.add(skin)) return;
        SkinStorage.getTexture(server, SkinStorage.TEAM_DIR, skin).whenComplete((tex, err) -> {
            if (tex != null) {
                TEXTURES.put(skin, tex);
                FAILED.remove(skin);
            } else {
                FAILED.put(skin, System.currentTimeMillis() + RETRY_MS);
                TellaRix.LOGGER.warn("[TellaRix] Team skin '{}': {}", skin, err == null ? "no texture" : err.getMessage());
            }
            LOADING.remove(skin);
        });
    }

    public static boolean isReady(String skin) {
        return skin != null && TEXTURES.containsKey(skin);
    }

    /** Once a second: dresses team bots in their team skin and undresses the rest. */
    public static void onServerTick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        boolean anySkin = false;
        for (TeamManager.BotTeam t : TeamManager.allTeams()) if (t.teamSkin != null && !t.teamSkin.isBlank()) anySkin = true;
        if (!anySkin && WORN.isEmpty()) return;
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (!(p instanceof BotPlayer bot) || bot.isRemoved()) continue;
            TeamManager.BotTeam t = TeamManager.getTeamForBot(NickManager.realName(bot));
            String skin = t == null || t.teamSkin == null || t.teamSkin.isBlank() ? null : t.teamSkin;
            Worn w = WORN.get(bot.getUUID());
            if (skin == null) {
                if (w != null) undress(bot);
                continue;
            }
            if (w != null && w.skin().equals(skin) || NickManager.isNicked(bot)) continue;
            warm(server, skin);
            String[] tex = TEXTURES.get(skin);
            if (tex == null) continue;
            WORN.put(bot.getUUID(), new Worn(skin, w != null ? w.own() : ownTextures(bot)));
            bot.wearTextures(tex[0], tex[1]);
        }
        WORN.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    /** Gives the team's online bots their own skins back. */
    public static void revert(MinecraftServer server, TeamManager.BotTeam team) {
        for (String name : team.getBotNames()) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, name);
            if (p instanceof BotPlayer bot && WORN.containsKey(bot.getUUID())) undress(bot);
        }
    }

    /** The team's bots that are online. */
    public static int online(MinecraftServer server, TeamManager.BotTeam team) {
        int n = 0;
        for (String name : team.getBotNames()) if (BotManager.resolveTrackedBotPlayer(server, name) != null) n++;
        return n;
    }

    /** The team's online bots that wear its team skin. */
    public static int wearing(MinecraftServer server, TeamManager.BotTeam team) {
        int n = 0;
        for (String name : team.getBotNames()) {
            ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, name);
            Worn w = p == null ? null : WORN.get(p.getUUID());
            if (w != null && w.skin().equals(team.teamSkin)) n++;
        }
        return n;
    }

    private static String[] ownTextures(ServerPlayer p) {
        for (Property t : p.getGameProfile().properties().get("textures")) return new String[]{t.value(), t.signature()};
        return null;
    }

    private static void undress(BotPlayer bot) {
        Worn w = WORN.remove(bot.getUUID());
        if (w == null) return;
        if (w.own() != null) {
            bot.wearTextures(w.own()[0], w.own()[1]);
            return;
        }
        // The bot had no skin of its own: drop the textures (a remembered skin is put on later).
        GameProfile cur = bot.getGameProfile();
        var backing = com.google.common.collect.LinkedHashMultimap.<String, Property>create();
        cur.properties().forEach((k, v) -> {
            if (!"textures".equals(k)) backing.put(k, v);
        });
        Internals.get().setGameProfile(bot, new GameProfile(cur.id(), cur.name(), new PropertyMap(backing)));
        var playerList = bot.level().getServer().getPlayerList();
        playerList.broadcastAll(new ClientboundPlayerInfoRemovePacket(java.util.List.of(bot.getUUID())));
        playerList.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(java.util.List.of(bot)));
        tellarix.util.ViewerRefresh.respawnForViewers(bot);
    }
}
