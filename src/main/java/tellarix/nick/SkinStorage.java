package tellarix.nick;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Skin images dropped into {@code <server>/tellarix_skins/<name>.png}; {@code tellarix_teamskins/} is
 * the folder for team skins.
 *
 * <p>The server uploads an image to MineSkin and caches the signed texture in
 * {@code <name>.png.tex.json} next to it. Re-uploading happens only when the PNG changes (sha1 check).
 */
public final class SkinStorage {
    public static final String NICK_DIR = "tellarix_skins";
    public static final String TEAM_DIR = "tellarix_teamskins";
    private static final String MINESKIN_URL = "https://api.mineskin.org/generate/upload";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    private SkinStorage() {}

    public static void ensureFolders(MinecraftServer server) {
        dir(server, NICK_DIR);
        dir(server, TEAM_DIR);
    }

    /** The nick-skin folder. */
    public static Path dir(MinecraftServer server) {
        return dir(server, NICK_DIR);
    }

    /** Any skin folder, created on demand (the root for nicks, {@link #TEAM_DIR} for team skins). */
    public static Path dir(MinecraftServer server, String folder) {
        Path dir = server.getServerDirectory().resolve(folder);
        // Creation failures are ignored; a folder that couldn't be made just yields no skins.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        return dir;
    }

    /** A skin folder inside the world save, or null if the world path can't be resolved. */
    private static Path worldDir(MinecraftServer server, String folder) {
        try {
            return server.getWorldPath(LevelResource.ROOT).resolve(folder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Where a skin's PNG actually sits: the server folder first, then the world save. Falls back to
     * the server-folder path when neither has it.
     */
    private static Path findPng(MinecraftServer server, String folder, String name) {
        // A PNG in the server folder wins over one with the same name in the world save.
        Path png = dir(server, folder).resolve(name + ".png");
        if (Files.isRegularFile(png)) return png;
        Path w = worldDir(server, folder);
        if (w != null && Files.isRegularFile(w.resolve(name + ".png"))) return w.resolve(name + ".png");
        // The returned path may not exist. getTexture checks it and fails with "No skin".
        return png;
    }

    /** All available skin names (no extension), sorted, from the nick folder and the world save. */
    public static java.util.List<String> list(MinecraftServer server) {
        return list(server, NICK_DIR);
    }

    /** All available skin names (no extension), sorted, from {@code folder} and its copy in the world save. */
    public static java.util.List<String> list(MinecraftServer server, String folder) {
        // The TreeSet sorts names case-sensitively and merges names found in both folders.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        addPngs(names, dir(server, folder));
        Path w = worldDir(server, folder);
        if (w != null && Files.isDirectory(w)) addPngs(names, w);
        return java.util.List.copyOf(names);
    }

    private static void addPngs(java.util.TreeSet<String> names, Path dir) {
        try (java.util.stream.Stream<Path> s = Files.list(dir)) {
            // The extension is matched ignoring case, and the last 4 characters are cut, e.g.
            // "Steve.PNG" gives "Steve". A missing folder adds nothing.
            s.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase().endsWith(".png"))
                    .forEach(n -> names.add(n.substring(0, n.length() - 4)));
        } catch (Exception ignored) {}
    }

    /**
     * Resolve a skin name to a signed {@code [value, signature]} texture, uploading to MineSkin on
     * first use (or when the PNG changed). Completes on a worker thread.
     */
    public static java.util.concurrent.CompletableFuture<String[]> getTexture(MinecraftServer server, String name) {
        return getTexture(server, NICK_DIR, name);
    }

    /** {@link #getTexture(MinecraftServer, String)} for the skin named {@code name} in {@code folder}. */
    public static java.util.concurrent.CompletableFuture<String[]> getTexture(
            MinecraftServer server, String folder, String name) {
        Path png = findPng(server, folder, name);
        if (!Files.isRegularFile(png)) {
            // NickCli matches this message's "No skin" prefix to try an account skin instead.
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new IllegalArgumentException("No skin '" + name + ".png' in " + folder + "/"));
        }
        // With no executor given, this runs on the common ForkJoinPool.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                byte[] bytes = Files.readAllBytes(png);
                String sha1 = sha1(bytes);
                // The cache sits beside whichever PNG was found, so a world-save skin caches in
                // the world save.
                Path cache = png.resolveSibling(name + ".png.tex.json");
                if (Files.isRegularFile(cache)) {
                    JsonObject j = JsonParser.parseString(Files.readString(cache)).getAsJsonObject();
                    // A matching hash reuses the cached texture. A changed PNG uploads again and
                    // overwrites the cache. A cache missing a field throws and fails the future.
                    if (sha1.equals(j.get("sha1").getAsString())) {
                        return new String[]{j.get("value").getAsString(), j.get("signature").getAsString()};
                    }
                }
                String[] tex = uploadToMineSkin(name, bytes);
                JsonObject j = new JsonObject();
                j.addProperty("sha1", sha1);
                j.addProperty("value", tex[0]);
                j.addProperty("signature", tex[1]);
                Files.writeString(cache, j.toString());
                return tex;
            } catch (RuntimeException e) {
                // Runtime errors pass through unchanged so their message reaches the player.
                // Checked ones are wrapped with the skin name.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("Skin '" + name + "' failed: " + e.getMessage(), e);
            }
        });
    }

    /** Multipart POST of the PNG to MineSkin. */
    private static String[] uploadToMineSkin(String name, byte[] png) throws Exception {
        // The boundary changes per request, e.g. "vexbotskin1f3a9c". Multipart requires it not to
        // occur inside the body.
        String boundary = "vexbotskin" + Long.toHexString(System.nanoTime());
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + ".png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        body.write(png);
        // The closing delimiter needs the trailing "--" to end the form.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));

        HttpRequest req = HttpRequest.newBuilder(URI.create(MINESKIN_URL))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("User-Agent", "TellaRix")
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status, such as 429 when rate-limited, fails the upload and nothing is
        // cached.
        if (resp.statusCode() / 100 != 2) {
            throw new RuntimeException("MineSkin upload failed (HTTP " + resp.statusCode()
                    + ") — the server needs internet access; try again in a minute if rate-limited");
        }
        // The response must carry data.texture.value and signature. A missing member throws and
        // fails the future.
        JsonObject data = JsonParser.parseString(resp.body()).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("texture");
        String value = data.get("value").getAsString();
        String sig = data.get("signature").getAsString();
        tellarix.TellaRix.LOGGER.info("[TellaRix] Skin '{}' uploaded to MineSkin and cached", name);
        return new String[]{value, sig};
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(bytes)) {
            // %02x pads and treats the byte as unsigned: 0x0a gives "0a" and -1 gives "ff". The
            // 20-byte digest becomes 40 hex characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
