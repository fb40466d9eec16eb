package tellarix.nick;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import tellarix.bot.BotManager;
import tellarix.platform.Internals;

/**
 * Identity swapping, generic for any {@code ServerPlayer} (bots and regular players alike).
 *
 * <p>Applying a nick REPLACES the GameProfile (new name, skin properties) and re-announces the player
 * to every client: tab list and the entity seen by viewers. Stopping restores the real profile from the
 * remembered original.
 */
public final class NickManager {
    /** The real identity and the current nick, remembered together. */
    private record Nick(GameProfile original, String nickName) {}

    /**
     * An entry can outlive its nick if the profile name changes elsewhere. current() filters such
     * entries out.
     */
    private static final Map<UUID, Nick> ORIGINALS = new ConcurrentHashMap<>();
    /** lowercase nick -> nicked player's UUID */
    private static final Map<String, UUID> BY_NICK = new ConcurrentHashMap<>();
    private NickManager() {}

    /** Bumped whenever a nick is applied, stopped or forgotten. */
    private static final java.util.concurrent.atomic.AtomicInteger VERSION =
            new java.util.concurrent.atomic.AtomicInteger();

    public static int version() {
        return VERSION.get();
    }

    /** A remembered nick is live only if the player still carries its name. */
    private static boolean current(ServerPlayer p, Nick n) {
        // The comparison is case-sensitive against the profile's present name.
        return n != null && n.nickName().equals(p.getGameProfile().name());
    }

    public static boolean isNicked(ServerPlayer p) {
        return current(p, ORIGINALS.get(p.getUUID()));
    }

    public static boolean anyNicked() {
        // Counts every remembered entry, including ones current() would treat as stale.
        return !ORIGINALS.isEmpty();
    }

    /** The player's real (un-nicked) name. */
    public static String realName(ServerPlayer p) {
        Nick n = ORIGINALS.get(p.getUUID());
        return current(p, n) ? n.original().name() : p.getScoreboardName();
    }

    /**
     * Resolve a typed name to the nicked player's REAL name — only while that player is online and
     * still carries the nick. A name that is also a tracked bot's name, or any name that doesn't
     * resolve, is returned unchanged.
     */
    public static String realNameOf(String name) {
        // Returns early when no nick is indexed.
        if (name == null || BY_NICK.isEmpty()) return name;
        UUID id = BY_NICK.get(name.toLowerCase(java.util.Locale.ROOT));
        if (id == null) return name;
        var server = tellarix.TellaRix.SERVER;
        ServerPlayer p = server != null ? server.getPlayerList().getPlayer(id) : null;
        Nick n = ORIGINALS.get(id);
        // Resolves only when the player is online, the nick is live and it matches the typed name.
        if (p != null && current(p, n) && n.nickName().equalsIgnoreCase(name)) {
            // A tracked bot's name resolves to the bot, not to whoever wears it as a nick.
            if (BotManager.isTrackedBotName(name)) {
                return name;
            }
            return n.original().name();
        }
        return name;
    }

    private static void unindex(UUID id, Nick n) {
        // The two-argument remove drops the binding only while it still points at this player, so
        // another player who took the same nick since keeps theirs.
        if (n != null) BY_NICK.remove(n.nickName().toLowerCase(java.util.Locale.ROOT), id);
    }

    /** Nick the player, optionally swapping in a skin texture. */
    public static void apply(ServerPlayer p, String newName, String[] skinTex) {
        // Keep the REAL profile as the original even across rename/skin swaps.
        Nick prev = ORIGINALS.get(p.getUUID());
        // While a nick is live, the stored original is kept. Example: Steve nicked "A" then "B"
        // still restores to Steve, not "A".
        GameProfile original = current(p, prev) ? prev.original() : p.getGameProfile();
        // The previous nick's bind goes too, so old names don't linger.
        unindex(p.getUUID(), prev);
        ORIGINALS.put(p.getUUID(), new Nick(original, newName));
        // Keys are lowercased, so lookups ignore case. A later nick with the same name by another
        // player overwrites this binding.
        BY_NICK.put(newName.toLowerCase(java.util.Locale.ROOT), p.getUUID());

        GameProfile cur = p.getGameProfile();
        // Copy the properties into a mutable multimap so the old textures can be dropped then replaced.
        var backing = com.google.common.collect.LinkedHashMultimap.<String, Property>create();
        // With no new skin, every property is kept, including a skin from an earlier nick. skinTex
        // is {value, signature}.
        cur.properties().forEach((k, v) -> {
            if (skinTex == null || !"textures".equals(k)) backing.put(k, v);
        });
        if (skinTex != null) {
            backing.put("textures", new Property("textures", skinTex[0], skinTex[1]));
        }
        PropertyMap props = new PropertyMap(backing);

        // The UUID stays the same; only name and properties change.
        GameProfile nicked = new GameProfile(cur.id(), newName, props);
        Internals.get().setGameProfile(p, nicked);
        VERSION.incrementAndGet();

        refresh(p);
    }

    /** Drop the nick and restore the real identity. Returns whether there was one. */
    public static boolean stop(ServerPlayer p) {
        // The entry is removed even when stale, and then false is returned. The real profile is
        // restored only for a live nick.
        Nick n = ORIGINALS.remove(p.getUUID());
        unindex(p.getUUID(), n);
        VERSION.incrementAndGet();
        if (!current(p, n)) return false;
        Internals.get().setGameProfile(p, n.original());
        VERSION.incrementAndGet();
        refresh(p);
        return true;
    }

    /** Real name for a UUID with a remembered nick, or null. */
    public static String originalName(UUID id) {
        Nick n = ORIGINALS.get(id);
        return n == null ? null : n.original().name();
    }

    /** Drop a player from the ORIGINALS/BY_NICK maps. */
    public static void forget(UUID id) {
        unindex(id, ORIGINALS.remove(id));
        VERSION.incrementAndGet();
    }

    /** Re-announce the player after a profile swap: remove+add to tab, respawn for viewers. */
    private static void refresh(ServerPlayer p) {
        ServerLevel level = p.level();
        var playerList = level.getServer().getPlayerList();
        // Tab: force a fresh entry so the new name + skin apply.
        playerList.broadcastAll(new ClientboundPlayerInfoRemovePacket(java.util.List.of(p.getUUID())));
        playerList.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(java.util.List.of(p)));
        // Client copies of the player entity keep old profile data; respawn them so name-over-head updates.
        tellarix.util.ViewerRefresh.respawnForViewers(p);
    }
}
