package tellarix.paper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import tellarix.TellaRix;
import tellarix.platform.Platform;

/**
 * Logs bots in on servers running nLogin, through nLogin's API found by reflection. A bot without an account is
 * registered with a random password and then force-logged in. Accounts TellaRix created are kept in a file and removed
 * when the bot leaves, or at the next check if a run left them behind.
 */
final class NLoginBots {

    private static final String PLUGIN = "nLogin";
    /**
     * Total time a bot's login is retried before giving up.
     */
    private static final long GIVE_UP_MS = 20_000;
    /**
     * Delay between tries, and between the stable checks once logged in.
     */
    private static final long RETRY_MS = 700;
    /** How many times in a row a bot must be seen logged in before the checks stop. */
    private static final int STABLE_CHECKS = 3;

    /**
     * All tries, unregisters and leftover removal run one at a time on this thread. The api,
     * warnedApi and leftoversChecked fields are only touched here. As a daemon, it does not keep
     * the JVM alive.
     */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TellaRix-nLogin");
        t.setDaemon(true);
        return t;
    });
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /** Bots currently on the server, by lower-case name. */
    private static final Set<String> online = ConcurrentHashMap.newKeySet();
    /** Accounts TellaRix created, persisted so the ones left behind are removed later. */
    private static final Set<String> created = ConcurrentHashMap.newKeySet();

    private static Api api;
    private static boolean warnedApi;
    private static boolean leftoversChecked;

    /**
     * ofKnownName is static and is invoked with a null receiver. The other methods are invoked on
     * instance.
     */
    private record Api(Object instance, Method isAvailable, Method ofKnownName, Method isAuthenticated, Method getAccount,
                       Method performRegister, Method forceLogin, Method performUnregister) {
    }

    private NLoginBots() {
    }

    /** A bot has joined: if the server runs nLogin, work the login out through its API. */
    static void joined(String name) {
        if (!Bukkit.getPluginManager().isPluginEnabled(PLUGIN)) {
            return; // no nLogin on this server
        }
        // Names are lower-cased, so names that differ only in case share one entry.
        String key = name.toLowerCase(Locale.ROOT);
        // Added before scheduling so the first attempt's online check passes.
        online.add(key);
        long deadline = System.currentTimeMillis() + GIVE_UP_MS;
        WORKER.execute(() -> attempt(name, key, deadline, 0));
    }

    /** A bot has left: a TellaRix-created account is removed, a player's own account is never touched. */
    static void left(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        // The bot leaves online even when its account was not created by TellaRix.
        if (!online.remove(key) || !created.contains(key)) {
            return;
        }
        WORKER.execute(() -> {
            // The bot may have rejoined before this ran.
            if (online.contains(key)) {
                return;
            }
            Api a = api();
            // On failure the name stays in created and in the file, so a later run retries the
            // removal.
            if (a != null && unregister(a, name)) {
                created.remove(key);
                save();
            }
        });
    }

    private static void attempt(String name, String key, long deadline, int stable) {
        // Stops the retry chain once the bot has left.
        if (!online.contains(key)) {
            return;
        }
        try {
            Api a = api();
            if (a != null && (boolean) a.isAvailable.invoke(a.instance)) {
                // Leftovers are removed once per run, on the first try that finds nLogin
                // available.
                if (!leftoversChecked) {
                    removeLeftovers(a);
                }
                Object who = a.ofKnownName.invoke(null, name);
                if ((boolean) a.isAuthenticated.invoke(a.instance, who)) {
                    // Keep checking until the bot has been seen logged in STABLE_CHECKS times in a row.
                    if (stable + 1 >= STABLE_CHECKS) {
                        return;
                    }
                    WORKER.schedule(() -> attempt(name, key, deadline, stable + 1), RETRY_MS, TimeUnit.MILLISECONDS);
                    return;
                }
                // Registers only a name with no account; an existing account is logged into as it
                // is. When register returns false, the name is not recorded.
                if (((Optional<?>) a.getAccount.invoke(a.instance, who)).isEmpty()) {
                    if ((boolean) a.performRegister.invoke(a.instance, who, password())) {
                        created.add(key);
                        save();
                    }
                }
                a.forceLogin.invoke(a.instance, who, false);
            }
        } catch (Throwable t) {
            TellaRix.LOGGER.debug("[TellaRix] nLogin login for bot '{}' failed this try: {}", name, t.toString());
        }
        if (System.currentTimeMillis() >= deadline) {
            TellaRix.LOGGER.warn("[TellaRix] nLogin did not log bot '{}' in; nLogin may freeze it or kick it at its login timeout.", name);
            return;
        }
        // A failed check restarts the stable count at 0.
        WORKER.schedule(() -> attempt(name, key, deadline, 0), RETRY_MS, TimeUnit.MILLISECONDS);
    }

    /** Remove the accounts listed in the file from an earlier run. An account of a name a bot is using right now is
     *  left alone. */
    private static void removeLeftovers(Api a) {
        // Set before reading, so a file that cannot be read is not retried this run.
        leftoversChecked = true;
        try {
            Path f = file();
            if (Files.exists(f)) {
                for (String line : Files.readAllLines(f)) {
                    String key = line.trim().toLowerCase(Locale.ROOT);
                    if (!key.isEmpty()) {
                        created.add(key);
                    }
                }
            }
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not read {}: {}", file(), e.toString());
        }
        boolean changed = false;
        // Iterates over a snapshot because entries are removed as they go.
        for (String key : Set.copyOf(created)) {
            // Bots online now stay listed; left removes their accounts when they go.
            if (online.contains(key)) {
                continue;
            }
            if (unregister(a, key)) {
                created.remove(key);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /** Remove an account TellaRix created; false when that failed. */
    private static boolean unregister(Api a, String name) {
        try {
            // Counts as removed whenever the calls return without throwing.
            Object who = a.ofKnownName.invoke(null, name);
            a.performUnregister.invoke(a.instance, who);
            return true;
        } catch (Throwable t) {
            TellaRix.LOGGER.warn("[TellaRix] Could not remove nLogin account of bot '{}': {}", name, t.toString());
            return false;
        }
    }

    /** The plugin's API, found reflectively. Null when nLogin is not enabled or its API could not be reached. */
    private static Api api() {
        // Only a success is cached. After a failure each call looks again, but the warning is
        // logged once.
        if (api != null) {
            return api;
        }
        Plugin p = Bukkit.getPluginManager().getPlugin(PLUGIN);
        if (p == null || !p.isEnabled()) {
            return null;
        }
        try {
            // nLogin's classes are loaded through its own plugin class loader.
            ClassLoader cl = p.getClass().getClassLoader();
            Class<?> apiCls = Class.forName("com.nickuc.login.api.nLoginAPI", true, cl);
            Class<?> idCls = Class.forName("com.nickuc.login.api.types.Identity", true, cl);
            Object instance = apiCls.getMethod("getApi").invoke(null);
            api = new Api(instance,
                    apiCls.getMethod("isAvailable"),
                    idCls.getMethod("ofKnownName", String.class),
                    apiCls.getMethod("isAuthenticated", idCls),
                    apiCls.getMethod("getAccount", idCls),
                    apiCls.getMethod("performRegister", idCls, String.class),
                    apiCls.getMethod("forceLogin", idCls, boolean.class),
                    apiCls.getMethod("performUnregister", idCls));
            TellaRix.LOGGER.info("[TellaRix] nLogin found: bots log in automatically.");
            return api;
        } catch (Throwable t) {
            if (!warnedApi) {
                warnedApi = true;
                TellaRix.LOGGER.warn("[TellaRix] nLogin is installed but its API could not be reached; bots stay logged out: {}",
                        t.toString());
            }
            return null;
        }
    }

    private static String password() {
        StringBuilder sb = new StringBuilder(24);
        // 24 characters, each drawn from PASSWORD_CHARS with SecureRandom.
        for (int i = 0; i < 24; i++) {
            sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    private static Path file() {
        return Platform.get().configDir().resolve("nlogin-bot-accounts.txt");
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            // Rewrites the whole set sorted, one lower-case name per line, the format
            // removeLeftovers reads back.
            Files.write(file(), created.stream().sorted().toList());
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not write {}: {}", file(), e.toString());
        }
    }
}
