package tellarix.fakeplayer.bot;

import com.google.common.collect.LinkedHashMultimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.InventoryWatcher;
import tellarix.bot.ai.PathFollower;
import tellarix.compat.CompatServerPlayer;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.connection.BotClientConnection;
import tellarix.fakeplayer.bot.connection.BotPlayerNetHandler;
import tellarix.perf.BotGrid;
import tellarix.platform.Internals;
import tellarix.platform.Platform;
import tellarix.util.ViewerRefresh;

/**
 * A bot: a server player with no client. It joins over {@link BotClientConnection}, its inputs
 * come from its action pack, and it runs the movement step a client's packets would drive.
 */
public class BotPlayer extends CompatServerPlayer {

    /** True from creation until the join is done; kicks and disconnects are ignored meanwhile. */
    public boolean botJoining;
    /** BotGrid's cell for this bot and the tick it was binned in. */
    public long gridCell, gridTick;

    /** Ticks the held shield has been raised. */
    private int shieldUpTicks;
    /** The tick a web or bush last slowed the bot. */
    private int stuckTick = Integer.MIN_VALUE;
    /** The follower steering this bot, if its AI has made one. */
    private PathFollower pathFollower;
    /** Set once the bot has left; it never comes back as this object. */
    private boolean left;

    public BotPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInfo) {
        super(server, level, profile, clientInfo);
    }

    /**
     * Joins a bot named {@code name} at the given spot, as a client's login would: placed through
     * the player list over a fake connection, then handed the bot game listener. Null when the
     * server refused it.
     */
    public static BotPlayer join(MinecraftServer server, ServerLevel level, String name,
                                 double x, double y, double z, float yaw, float pitch) {
        String key = name.toLowerCase(Locale.ROOT);
        UUID id = knownId(key);
        // Without a known account, the id an offline-mode server would give the name.
        if (id == null) id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = LateSkins.withRemembered(
                new GameProfile(id, name, new PropertyMap(LinkedHashMultimap.create())));
        ClientInformation info = ClientInformation.createDefault();
        BotPlayer bot = new BotPlayer(server, level, profile, info);
        bot.botJoining = true;
        bot.addTag("tellarix");
        bot.snapTo(x, y, z, yaw, pitch);
        try {
            BotClientConnection conn = new BotClientConnection(PacketFlow.SERVERBOUND);
            CommonListenerCookie cookie = new CommonListenerCookie(profile, 0, info, false);
            server.getPlayerList().placeNewPlayer(conn, bot, cookie);
            // The vanilla listener would wait for the client's packets and its loading.
            bot.connection = new BotPlayerNetHandler(server, conn, bot, cookie);
            // Saved player data may have moved it; the bot goes where it was asked to.
            bot.snapTo(x, y, z, yaw, pitch);
            bot.setYHeadRot(yaw);
            bot.connection.resetPosition();
            level.getChunkSource().move(bot);
        } catch (RuntimeException e) {
            TellaRix.LOGGER.warn("[TellaRix] Bot {} could not join: {}", name, e.toString());
            if (server.getPlayerList().getPlayer(bot.getUUID()) == bot) server.getPlayerList().remove(bot);
            return null;
        } finally {
            bot.botJoining = false;
        }
        if (bot.isRemoved() || server.getPlayerList().getPlayer(bot.getUUID()) != bot) return null;

        InventoryWatcher.install(bot);
        if (!LateSkins.hasTextures(bot.getGameProfile())) LateSkins.joined(server, bot);
        bot.applySettings();
        return bot;
    }

    /** The per-bot server settings: ping, simulation distance, mob spawning, advancements. */
    private void applySettings() {
        EffectiveSettings es = EffectiveSettings.of(getScoreboardName());
        try {
            Internals.get().setLatency(this, es.botPing());
        } catch (RuntimeException e) {
            TellaRix.LOGGER.debug("[TellaRix] bot ping: {}", e.toString());
        }
        Internals.get().setBotSimulationDistance(this, BotSettings.botSimulationDistance, false);
        Internals.get().setAffectsSpawning(this, BotSettings.botSpawnMobs);
        if (!BotSettings.botAdvancements) McCompat.stopAdvancementTriggers(this);
    }

    @Override
    public void tick() {
        // The action pack and the server's own player tick.
        super.tick();
        if (left || isRemoved()) return;
        // What a client's movement packets would drive: the living tick and its travel step.
        doTick();
        // Chunk tracking follows the bot as it would follow a client's reported position.
        if (connection != null) connection.resetPosition();
        level().getChunkSource().move(this);
        ItemStack used = isUsingItem() ? getUseItem() : ItemStack.EMPTY;
        shieldUpTicks = used.has(DataComponents.BLOCKS_ATTACKS) ? shieldUpTicks + 1 : 0;
        BotGrid.moved(this);
    }

    /** Ticks the held shield has been up; 0 while none is raised. */
    public int shieldUpTicks() {
        return shieldUpTicks;
    }

    @Override
    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) {
        stuckTick = tickCount;
        super.makeStuckInBlock(state, speedMultiplier);
    }

    /** Whether a web or bush slowed the bot this tick or the last. */
    public boolean stuckInBlock() {
        return tickCount - stuckTick <= 1;
    }

    @Override
    protected void pushEntities() {
        // In a crowded level the tick's bot grid answers; otherwise the game looks.
        List<Entity> near = BotGrid.pushable(level(), this, getBoundingBox());
        if (near == null) {
            super.pushEntities();
            return;
        }
        for (Entity e : near) doPush(e);
    }

    @Override
    protected void vexKnockback(double strength, double x, double z) {
        // Nothing pushes a bot that is still joining.
        if (botJoining) return;
        superKnockback(strength, x, z);
    }

    @Override
    protected void vexBlockUsingItem(ServerLevel level, LivingEntity attacker) {
        ItemStack shield = getUseItem();
        var blocks = shield.get(DataComponents.BLOCKS_ATTACKS);
        if (blocks == null || attacker == null || !attacker.getMainHandItem().is(ItemTags.AXES)) return;
        // An axe knocks the shield down: for the shieldcooldown setting, or the axe's own 5 s.
        double set = EffectiveSettings.of(getScoreboardName()).shieldCooldown();
        float seconds = set >= 0 ? (float) set : 5.0F;
        Internals.get().disableBlocking(blocks, level, this, seconds, shield, attacker);
        shieldUpTicks = 0;
    }

    @Override
    public void die(DamageSource cause) {
        shieldUpTicks = 0;
        super.die(cause);
        if (left) return;
        // Leaving or respawning waits for the death to finish on this tick.
        if (EffectiveSettings.of(getScoreboardName()).botLeaveOnDeath()) {
            server.execute(() -> botPlayerDisconnect(Component.literal("Died")));
        } else {
            server.execute(this::respawnNow);
        }
    }

    private void respawnNow() {
        if (left || isAlive()) return;
        server.getPlayerList().respawn(this, false, Entity.RemovalReason.KILLED);
        // No client will say it has loaded the world again.
        Internals.get().clearRespawnWait(this);
    }

    /** The bot leaves for good: BotManager stops tracking it and the player list drops it. */
    public void botPlayerDisconnect(Component reason) {
        if (left) return;
        left = true;
        TellaRix.LOGGER.debug("[TellaRix] Bot {} left: {}", getScoreboardName(), reason.getString());
        BotManager.botLeft(this);
        server.getPlayerList().remove(this);
    }

    /** The follower steering this bot, or null before its AI has made one. */
    public PathFollower getPathFollower() {
        return pathFollower;
    }

    /** Called by the follower made for this bot. */
    public void usePathFollower(PathFollower follower) {
        this.pathFollower = follower;
    }

    // ---- skins ----

    /** The profile with its textures replaced by these. */
    public static GameProfile withTextures(GameProfile gp, String value, String sig) {
        var backing = LinkedHashMultimap.<String, Property>create();
        gp.properties().forEach((k, v) -> {
            if (!"textures".equals(k)) backing.put(k, v);
        });
        backing.put("textures", new Property("textures", value, sig == null || sig.isEmpty() ? null : sig));
        return new GameProfile(gp.id(), gp.name(), new PropertyMap(backing));
    }

    /** Puts this skin on the bot and shows it again to the tab list and to those who see it. */
    public void wearTextures(String value, String sig) {
        if (value == null || value.isEmpty()) return;
        Internals.get().setGameProfile(this, withTextures(getGameProfile(), value, sig));
        var playerList = server.getPlayerList();
        playerList.broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(getUUID())));
        playerList.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(this)));
        ViewerRefresh.respawnForViewers(this);
    }

    /**
     * Looks up the skin of the Minecraft account {@code account} and puts it on the bot. Completes
     * with false when there is no such account or no skin.
     */
    public CompletableFuture<Boolean> forceLoadSkin(String account) {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        String key = account.toLowerCase(Locale.ROOT);
        Thread t = new Thread(() -> {
            try {
                UUID id = knownId(key);
                if (id == null) id = lookupId(account);
                if (id == null) {
                    rememberNoAccount(key);
                    done.complete(false);
                    return;
                }
                rememberId(key, id);
                String[] skin = lookupSkin(id);
                if (skin == null) { done.complete(false); return; }
                GameProfile resolved = withTextures(new GameProfile(id, account, new PropertyMap(LinkedHashMultimap.create())),
                        skin[0], skin[1]);
                LateSkins.remember(account, resolved);
                server.execute(() -> {
                    if (!isRemoved()) wearTextures(skin[0], skin[1]);
                    done.complete(!isRemoved());
                });
            } catch (Exception e) {
                done.completeExceptionally(e);
            }
        }, "TellaRix Skin " + account);
        t.setDaemon(true);
        t.start();
        return done;
    }

    private static UUID lookupId(String name) throws Exception {
        HttpURLConnection c = LateSkins.open(LateSkins.PROFILES_HOST + "/minecraft/profile/lookup/bulk/byname");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        JsonArray body = new JsonArray();
        body.add(name);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) throw new IllegalStateException("profile lookup answered " + c.getResponseCode());
        JsonElement root;
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in);
        }
        if (!root.isJsonArray()) return null;
        for (JsonElement el : root.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            if (!o.get("name").getAsString().equalsIgnoreCase(name)) continue;
            return LateSkins.dashed(o.get("id").getAsString());
        }
        return null;
    }

    /** {value, signature} of the account's textures, or null when it has none. */
    private static String[] lookupSkin(UUID id) throws Exception {
        HttpURLConnection c = LateSkins.open(LateSkins.SESSION_HOST + "/session/minecraft/profile/"
                + id.toString().replace("-", "") + "?unsigned=false");
        int code = c.getResponseCode();
        if (code == 204 || code == 404) return null;
        if (code != 200) throw new IllegalStateException("session lookup answered " + code);
        JsonObject o;
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            o = JsonParser.parseReader(in).getAsJsonObject();
        }
        if (!o.has("properties")) return null;
        for (JsonElement el : o.getAsJsonArray("properties")) {
            JsonObject p = el.getAsJsonObject();
            if (!"textures".equals(p.get("name").getAsString())) continue;
            return new String[] {p.get("value").getAsString(),
                    p.has("signature") ? p.get("signature").getAsString() : null};
        }
        return null;
    }

    // ---- account ids and names without an account, kept in the config directory ----

    /** Names without a Mojang account are asked again after this many days. */
    private static final long NO_ACCOUNT_DAYS = 30;

    private static final Map<String, UUID> IDS = new ConcurrentHashMap<>();
    /** lower name -> epoch day it was found to have no account */
    private static final Map<String, Long> NO_ACCOUNT = new ConcurrentHashMap<>();
    private static volatile boolean cacheLoaded;
    private static volatile boolean cacheDirty;
    private static long cacheSavedAt;

    public static boolean knownNoAccount(String lower) {
        loadCache();
        return NO_ACCOUNT.containsKey(lower);
    }

    public static UUID knownId(String lower) {
        loadCache();
        return IDS.get(lower);
    }

    public static void rememberId(String lower, UUID id) {
        loadCache();
        NO_ACCOUNT.remove(lower);
        if (!id.equals(IDS.put(lower, id))) cacheDirty = true;
        saveNoAccount(false);
    }

    public static void rememberNoAccount(String lower) {
        loadCache();
        IDS.remove(lower);
        if (NO_ACCOUNT.put(lower, LocalDate.now().toEpochDay()) == null) cacheDirty = true;
        saveNoAccount(false);
    }

    private static Path cacheFile() {
        return Platform.get().configDir().resolve("tellarix_accounts.json");
    }

    private static synchronized void loadCache() {
        if (cacheLoaded) return;
        cacheLoaded = true;
        try {
            Path f = cacheFile();
            if (!Files.isRegularFile(f)) return;
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            long today = LocalDate.now().toEpochDay();
            if (o.has("ids")) {
                for (var e : o.getAsJsonObject("ids").entrySet()) IDS.put(e.getKey(), UUID.fromString(e.getValue().getAsString()));
            }
            if (o.has("noAccount")) {
                for (var e : o.getAsJsonObject("noAccount").entrySet()) {
                    long day = e.getValue().getAsLong();
                    if (today - day < NO_ACCOUNT_DAYS) NO_ACCOUNT.put(e.getKey(), day);
                }
            }
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not read tellarix_accounts.json: {}", e.toString());
        }
    }

    /** Writes the account cache; unforced writes at most every 20 seconds. */
    public static synchronized void saveNoAccount(boolean force) {
        long now = System.currentTimeMillis();
        if (!cacheLoaded || !cacheDirty || (!force && now - cacheSavedAt < 20_000)) return;
        cacheSavedAt = now;
        cacheDirty = false;
        try {
            JsonObject ids = new JsonObject();
            IDS.forEach((k, v) -> ids.addProperty(k, v.toString()));
            JsonObject none = new JsonObject();
            NO_ACCOUNT.forEach(none::addProperty);
            JsonObject o = new JsonObject();
            o.add("ids", ids);
            o.add("noAccount", none);
            Files.writeString(cacheFile(), o.toString());
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not write tellarix_accounts.json: {}", e.toString());
        }
    }
}
