package tellarix.voice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.SharedConstants;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

import tellarix.TellaRix;

/**
 * Builds the voice-line resource pack from the per-event folders.
 *
 * <p>Clips are converted to mono Ogg Vorbis where possible: mono is what makes
 * a sound get quieter with distance. ffmpeg or sox do the conversion when they
 * are installed; without them, clips that are already mono ogg still play, and
 * everything else gets a note saying what to do.
 */
final class VoicePack {

    static final String NAMESPACE = "tellarix_voice";

    /** Past this size a sound is streamed instead of decoded whole. */
    private static final int STREAM_BYTES = 256 * 1024;

    /** Cap on the combined size of all clips in the pack. */
    private static final long MAX_PACK_BYTES = 240L * 1024 * 1024;

    /** Extensions worth handing to a converter. */
    private static final List<String> CONVERTIBLE =
            List.of("mp3", "wav", "m4a", "aac", "flac", "opus", "webm",
                    "wma", "aif", "aiff", "mp4", "ogx");

    record Built(byte[] zip, String sha1, Map<VoiceLines.Event, Integer> counts,
                 int distance, List<String> notes) {
        int total() {
            return counts.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    private VoicePack() {
    }

    /** @param distance the audible range in blocks, written into every sound's
     *                  {@code attenuation_distance}. */
    static Built build(Path dir, int distance) throws IOException {
        List<String> notes = new ArrayList<>();
        Map<VoiceLines.Event, List<byte[]>> clips = new EnumMap<>(VoiceLines.Event.class);
        Tools tools = null;
        long total = 0L;

        for (VoiceLines.Event ev : VoiceLines.Event.values()) {
            List<byte[]> got = new ArrayList<>();
            clips.put(ev, got);
            Path sub = dir.resolve(ev.key);
            if (!Files.isDirectory(sub)) continue;

            List<Path> files;
            try (Stream<Path> s = Files.list(sub)) {
                // Sorting by name fixes each clip's index, so the same folder contents always give
                // the same numbering and the same zip.
                files = s.filter(Files::isRegularFile)
                        .sorted((a, b) -> a.getFileName().toString().compareToIgnoreCase(
                                b.getFileName().toString()))
                        .toList();
            }
            for (Path f : files) {
                String name = f.getFileName().toString();
                String ext = ext(name);
                boolean ogg = ext.equals("ogg") || ext.equals("oga");
                if (!ogg && !CONVERTIBLE.contains(ext)) continue;

                byte[] raw = Files.readAllBytes(f);
                Ogg probe = ogg ? oggKind(raw) : Ogg.OTHER;
                byte[] pcm = raw;

                // Mono Vorbis is kept as it is. Every other file goes through conversion,
                // including Vorbis files that are already stereo, since a mono result is
                // preferred.
                if (probe != Ogg.VORBIS_MONO) {
                    // The external tools are probed at most once per build, and only if some clip
                    // actually needs converting.
                    if (tools == null) tools = Tools.find();
                    byte[] converted = tools.any() ? convert(dir, f, raw, tools) : null;
                    if (converted != null && oggKind(converted) == Ogg.VORBIS_MONO) {
                        pcm = converted;
                    } else if (converted != null && probe != Ogg.VORBIS_STEREO) {
                        pcm = converted;
                        notes.add(ev.key + "/" + name + ": converted to stereo only (this ffmpeg has no libvorbis,"
                                + " and there is no sox), so it won't get quieter with distance;"
                                + " upload a mono .ogg to fix that");
                    } else if (probe == Ogg.VORBIS_STEREO) {
                        notes.add(ev.key + "/" + name + ": stereo, so it won't get quieter with distance (make it mono)");
                    } else if (tools.any()) {
                        notes.add(ev.key + "/" + name + ": could not be converted; save it as a mono .ogg (Ogg Vorbis)");
                        continue;
                    } else {
                        notes.add(ev.key + "/" + name + (probe == Ogg.OPUS
                                ? ": Ogg Opus can't be played; save it as Ogg Vorbis (or install ffmpeg on the server)"
                                : ": only .ogg files play as they are; convert it to .ogg (or install ffmpeg on the server)"));
                        continue;
                    }
                }
                // The cap counts the bytes that go into the pack, which are the converted ones
                // when a conversion happened. The note prints 240 (MB).
                if (total + pcm.length > MAX_PACK_BYTES) {
                    // MAX_PACK_BYTES >> 20 converts bytes to megabytes, which gives 240 here.
                    notes.add(ev.key + "/" + name + ": left out, the clips are over " + (MAX_PACK_BYTES >> 20) + " MB together");
                    continue;
                }
                total += pcm.length;
                got.add(pcm);
            }
        }

        // Audio files directly in the root folder are never read, only the
        // event subfolders are, so point them out.
        if (Files.isDirectory(dir)) {
            long loose;
            try (Stream<Path> s = Files.list(dir)) {
                loose = s.filter(Files::isRegularFile)
                        .map(f -> ext(f.getFileName().toString()))
                        .filter(x -> x.equals("ogg") || x.equals("oga") || CONVERTIBLE.contains(x))
                        .count();
            }
            if (loose > 0) {
                notes.add(loose + " audio file(s) are in " + dir.getFileName()
                        + " itself, where they aren't played: move each into a subfolder"
                        + " (spawn, fight, kill, death, totem_pop or heal)");
            }
        }

        Map<VoiceLines.Event, Integer> counts = new EnumMap<>(VoiceLines.Event.class);
        clips.forEach((ev, got) -> counts.put(ev, got.size()));
        if (counts.values().stream().allMatch(c -> c == 0)) {
            // With no clips there is no pack, so zip and sha1 are null and callers must check
            // before using them.
            return new Built(null, null, counts, distance, notes);
        }

        JsonObject sounds = new JsonObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "pack.mcmeta", packMeta().getBytes(StandardCharsets.UTF_8));
            for (VoiceLines.Event ev : VoiceLines.Event.values()) {
                List<byte[]> got = clips.get(ev);
                for (int i = 0; i < got.size(); i++) {
                    // Each clip becomes its own sound event, "<key>.<i>". For example, fight.0
                    // plays sounds/fight/0.ogg. The "name" below omits "sounds/" and ".ogg", as
                    // sounds.json expects.
                    put(zip, "assets/" + NAMESPACE + "/sounds/" + ev.key + "/" + i + ".ogg", got.get(i));

                    JsonObject sound = new JsonObject();
                    sound.addProperty("name", NAMESPACE + ":" + ev.key + "/" + i);
                    sound.addProperty("attenuation_distance", distance);
                    // Above 262144 bytes, "stream" is set.
                    if (got.get(i).length > STREAM_BYTES) sound.addProperty("stream", true);

                    JsonArray arr = new JsonArray();
                    arr.add(sound);
                    JsonObject event = new JsonObject();
                    event.add("sounds", arr);
                    sounds.add(ev.key + "." + i, event);
                }
            }
            put(zip, "assets/" + NAMESPACE + "/sounds.json", sounds.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] zipped = bytes.toByteArray();
        return new Built(zipped, sha1(zipped), counts, distance, notes);
    }

    /** The resource pack format of the running build. */
    private static String packMeta() {
        PackFormat format = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
        JsonArray v = new JsonArray();
        v.add(format.major());
        v.add(format.minor());
        JsonObject pack = new JsonObject();
        pack.addProperty("description", "TellaRix voice lines");
        // pack_format carries the major version, and min_format and max_format both pin the exact
        // major and minor version of the running build.
        pack.addProperty("pack_format", format.major());
        pack.add("min_format", v);
        pack.add("max_format", v);
        JsonObject mcmeta = new JsonObject();
        mcmeta.add("pack", pack);
        return mcmeta.toString();
    }

    /** A fixed timestamp keeps the zip byte for byte the same for the same
     * clips, so its hash stays stable. */
    private static void put(ZipOutputStream zip, String path, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(path);
        e.setTime(1_767_225_600_000L);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    private enum Ogg { VORBIS_MONO, VORBIS_STEREO, OPUS, OTHER }

    /** Reads the identification header of the first page, which is where the
     * codec and the Vorbis channel count live. */
    private static Ogg oggKind(byte[] data) {
        // An Ogg page header is 27 bytes, with its segment count in byte 26, so the first packet
        // starts at 27 plus that count. For example, 1 segment puts it at 28 and the Vorbis
        // channel byte at 39. The 64-byte minimum keeps byte 26 readable.
        if (data.length < 64 || data[0] != 'O' || data[1] != 'g' || data[2] != 'g' || data[3] != 'S') {
            return Ogg.OTHER;
        }
        int segs = data[26] & 0xFF;
        int body = 27 + segs;
        // This leaves room for the channel byte at body + 11 and for the 8-byte "OpusHead" tag.
        // Anything shorter is treated as unknown, not read out of bounds.
        if (body + 12 > data.length) return Ogg.OTHER;
        if (data[body] == 1 && new String(data, body + 1, 6, StandardCharsets.US_ASCII).equals("vorbis")) {
            return (data[body + 11] & 0xFF) == 1 ? Ogg.VORBIS_MONO : Ogg.VORBIS_STEREO;
        }
        if (new String(data, body, 8, StandardCharsets.US_ASCII).equals("OpusHead")) return Ogg.OPUS;
        return Ogg.OTHER;
    }

    private record Tools(boolean ffmpeg, boolean sox) {
        static Tools find() {
            return new Tools(runs("ffmpeg", "-version"), runs("sox", "--version"));
        }

        boolean any() {
            return ffmpeg || sox;
        }
    }

    /** True when the command starts and exits with 0 within ten seconds. */
    private static boolean runs(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The && skips exitValue() when the wait timed out, because exitValue() would throw on
            // a process that is still running.
            return p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Results are cached in a .converted folder, keyed by the source's hash,
     * so a replaced file converts again and an unchanged one is not
     * re-encoded. Returns null when no attempt produced an ogg. */
    private static byte[] convert(Path dir, Path srcFile, byte[] data, Tools tools) {
        try {
            Path cache = dir.resolve(".converted");
            Files.createDirectories(cache);
            Path cached = cache.resolve(sha1(data) + ".ogg");
            if (Files.isRegularFile(cached)) return Files.readAllBytes(cached);

            String in = srcFile.toAbsolutePath().toString();
            Path tmp = cache.resolve(cached.getFileName() + ".tmp.ogg");
            Path wav = cache.resolve(cached.getFileName() + ".tmp.wav");
            String tmpS = tmp.toAbsolutePath().toString();
            String wavS = wav.toAbsolutePath().toString();

            // Tried in order; the last one falls back to stereo with ffmpeg's
            // built-in vorbis encoder, which still plays but won't fade.
            List<List<List<String>>> attempts = new ArrayList<>();
            if (tools.ffmpeg()) attempts.add(List.of(ffmpeg(in, "-ac", "1", "-c:a", "libvorbis", "-q:a", "4", tmpS)));
            if (tools.sox()) attempts.add(List.of(List.of("sox", in, "-C", "4", "-c", "1", tmpS)));
            if (tools.ffmpeg() && tools.sox()) {
                // ffmpeg decodes to mono wav and sox encodes that to vorbis.
                attempts.add(List.of(
                        ffmpeg(in, "-ac", "1", "-f", "wav", wavS),
                        List.of("sox", wavS, "-C", "4", tmpS)));
            }
            if (tools.ffmpeg()) attempts.add(List.of(ffmpeg(in, "-ac", "2", "-c:a", "vorbis", "-strict", "-2", tmpS)));

            try {
                for (List<List<String>> cmds : attempts) {
                    Files.deleteIfExists(tmp);
                    boolean ok = true;
                    // The && stops a two-step attempt after its first step fails, so sox never
                    // reads a missing or stale wav.
                    for (List<String> cmd : cmds) ok = ok && exec(cmd);
                    if (ok && Files.isRegularFile(tmp) && Files.size(tmp) > 0
                            && oggKind(Files.readAllBytes(tmp)) != Ogg.OTHER) {
                        // Rename rather than write in place, so a crash cannot
                        // leave half a file that every later build would trust.
                        Files.move(tmp, cached, StandardCopyOption.REPLACE_EXISTING);
                        return Files.readAllBytes(cached);
                    }
                }
            } finally {
                // Runs on success too, after the move, so only the wav and any failed output are
                // left to clean up.
                Files.deleteIfExists(tmp);
                Files.deleteIfExists(wav);
            }
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Voice line {} could not be converted: {}", srcFile, e.toString());
        }
        return null;
    }

    private static List<String> ffmpeg(String in, String... rest) {
        // -nostdin keeps ffmpeg from waiting on console input. -y lets it overwrite a leftover
        // wav, and -vn drops video streams such as cover art in mp4 or webm.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error",
                "-nostdin", "-y", "-i", in, "-vn"));
        cmd.addAll(List.of(rest));
        return cmd;
    }

    /** True when the command exits with 0 within a minute; it is killed if it
     * takes longer. */
    private static boolean exec(List<String> cmd) throws Exception {
        // Output is discarded rather than piped, so a chatty tool cannot fill an unread pipe and
        // stall.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // If the timeout is hit, the process is killed so that a hung encoder is not left running.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return false;
        }
        return p.exitValue() == 0;
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        // A name with no dot gives "", which matches no extension. Lower-casing with ROOT makes
        // "CLIP.OGG" match regardless of the system locale.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            // Every Java platform must provide SHA-1, so this is not expected in practice. The
            // result is 40 lowercase hex characters.
            throw new IllegalStateException(e);
        }
    }
}
