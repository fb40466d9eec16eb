package tellarix.i18n;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;

public final class VexLang {

    /** English needs no catalog; it's the source language. */
    public static final String ENGLISH = "";

    /** Shipped catalogs. The code is what translations live under and what players pick,
     *  the value is the name we show. */
    public static final Map<String, String> LANGUAGES;
    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("", "English");
        m.put("", "Espa\u00f1ol");
        m.put("", "Portugu\u00eas (Brasil)");
        m.put("", "Fran\u00e7ais");
        m.put("", "Deutsch");
        m.put("", "");
        m.put("", "");
        m.put("", "");
        LANGUAGES = Collections.unmodifiableMap(m);
    }

    /** The language of the command currently being handled on this thread; unset means English. */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    /** Per-player language pick, set by the picker and saved to {@link #FILE}. */
    private static final Map<UUID, String> PICKS = new ConcurrentHashMap<>();

    private static final String FILE = "tellarix_languages.json";

    private VexLang() {}

    /** The language being handled on this thread, English if none. */
    public static String current() {
        String l = CURRENT.get();
        return l == null ? "" : l;
    }

    /** The language a player reads TellaRix in, most specific first: their in-game pick,
     *  then their Minecraft client language, else English (no translation). */
    public static String of(ServerPlayer p) {
        if (p == null) return "";
        String pick = PICKS.get(p.getUUID());
        if (pick != null) return pick;
        return fromClient(clientLanguage(p));
    }

    /** Same rules for a player or a command source run by one; anything else is English. */
    public static String of(Object to) {
        if (to instanceof ServerPlayer sp) return of(sp);
        if (to instanceof CommandSourceStack src && src.getEntity() instanceof ServerPlayer p) return of(p);
        return "";
    }

    /** Minecraft's client language folded to its base code if that is bundled, else English. */
    public static String fromClient(String mc) {
        if (mc == null || mc.isEmpty()) return "";
        String s = mc.toLowerCase(Locale.ROOT);
        String base = s.contains("_") ? s.substring(0, s.indexOf('_')) : s;
        return LANGUAGES.containsKey(base) ? base : "";
    }

    /** The client's language setting, or null if it can't be read. */
    private static String clientLanguage(ServerPlayer p) {
        try { return p.clientInformation().language(); } catch (Throwable t) { return null; }
    }

    /** Runs {@code body} with the current language set to {@code of(to)}; calls nest. */
    public static <T> T call(Object to, Supplier<T> body) {
        String prev = CURRENT.get();
        CURRENT.set(of(to));
        try { return body.get(); }
        finally { if (prev == null) CURRENT.remove(); else CURRENT.set(prev); }
    }

    public static void run(Object to, Runnable body) {
        call(to, () -> { body.run(); return null; });
    }

    /** Wraps every command in the tree so it runs in its source's language. If hooking fails,
     *  this only logs and the commands stay in English. */
    public static void wrapCommands(CommandNode<CommandSourceStack> root) {
        try {
            Field f = CommandNode.class.getDeclaredField("command");
            f.setAccessible(true);
            wrap(root, f, Collections.newSetFromMap(new IdentityHashMap<>()));
        } catch (Throwable t) {
            TellaRix.LOGGER.warn("[TellaRix] Couldn't hook commands for translations, they stay in English: {}", t.toString());
        }
    }

    private static void wrap(CommandNode<CommandSourceStack> node, Field f, Set<Object> seen)
            throws IllegalAccessException {
        if (!seen.add(node)) return;   // each node is wrapped once
        Command<CommandSourceStack> cmd = node.getCommand();
        if (cmd != null && !(cmd instanceof Localized)) f.set(node, new Localized(cmd));
        for (CommandNode<CommandSourceStack> child : node.getChildren()) wrap(child, f, seen);
    }

    private record Localized(Command<CommandSourceStack> inner) implements Command<CommandSourceStack> {
        @Override public int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
            String prev = CURRENT.get();
            CURRENT.set(of(ctx.getSource()));
            try { return inner.run(ctx); }
            finally { if (prev == null) CURRENT.remove(); else CURRENT.set(prev); }
        }
    }

    // ── persistence ────────────────────────────────────────────────────────────

    public static void setPick(MinecraftServer server, ServerPlayer p, String code) {
        if (code == null || code.equalsIgnoreCase("auto")) PICKS.remove(p.getUUID());
        else PICKS.put(p.getUUID(), code.toLowerCase(Locale.ROOT));
        save(server);
    }

    /** The player's in-game pick, or null for "follow the client". Null-safe. */
    public static String pick(ServerPlayer p) {
        return p == null ? null : PICKS.get(p.getUUID());
    }

    /** The codes a player may pick ({@link #LANGUAGES} keys, English included). */
    public static List<String> codes() {
        return List.copyOf(LANGUAGES.keySet());
    }

    private static Path file(MinecraftServer server) {
        return server.getServerDirectory().resolve(FILE);
    }

    public static void load(MinecraftServer server) {
        PICKS.clear();
        try {
            Path f = file(server);
            if (!Files.exists(f)) return;
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                JsonObject o = new Gson().fromJson(r, JsonObject.class);
                if (o == null) return;
                for (var e : o.entrySet()) {
                    try {
                        String code = e.getValue().getAsString();
                        if (LANGUAGES.containsKey(code)) PICKS.put(UUID.fromString(e.getKey()), code);
                    } catch (Exception bad) { /* one corrupt entry cannot eat the rest */ }
                }
            }
        } catch (Exception e) {
            TellaRix.LOGGER.warn("", FILE, e.toString());
        }
    }

    private static void save(MinecraftServer server) {
        try {
            JsonObject o = new JsonObject();
            PICKS.forEach((k, v) -> o.addProperty(k.toString(), v));
            Files.writeString(file(server), new Gson().toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            TellaRix.LOGGER.warn("", FILE, e.toString());
        }
    }
}
