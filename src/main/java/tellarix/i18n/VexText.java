package tellarix.i18n;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import tellarix.TellaRix;

public final class VexText {

    /** Per-language catalog cache. {@link #NONE} marks "no such catalog" so unknown codes
     *  stop hitting the classpath after the first lookup. */
    private static final Map<String, Catalog> CATALOGS = new ConcurrentHashMap<>();
    private static final Catalog NONE = new Catalog();

    private VexText() {}

    /** Literal component in the current language. */
    public static MutableComponent literal(String s) {
        return Component.literal(tr(s, VexLang.current()));
    }

    /** {@link #literal} with a recipient, for text built outside their {@link VexLang#call}. */
    public static MutableComponent literal(Object to, String s) {
        return Component.literal(tr(s, VexLang.of(to)));
    }

    /** Translate in the current language. English, blank and uncatalogued input pass through untouched. */
    public static String tr(String s) {
        return tr(s, VexLang.current());
    }

    public static String tr(String s, String lang) {
        if (s == null || s.isEmpty() || lang == null || "".equals(lang)) return s;
        Catalog c = CATALOGS.computeIfAbsent(lang, VexText::load);
        return c == NONE ? s : c.translate(s);
    }

    private static Catalog load(String lang) {
        try (InputStream in = VexText.class.getResourceAsStream("/tellarix/lang/" + lang + ".json")) {
            if (in == null) return NONE;
            Gson gson = new Gson();
            JsonObject o = gson.fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            return new Catalog(o);
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Couldn't load the {} translations: {}", lang, e.toString());
            return NONE;
        }
    }

    /** One catalog's lookup plan: exact strings first, then templates (most specific wins),
     *  then the word fragments as a floor, a word with no rule stays English rather than
     *  vanishing. */
    private static final class Catalog {

        private static final int CACHE_MAX = 4096;

        /** Exact strings plus every fragment rule. */
        private final Map<String, String> exact = new HashMap<>();
        private final Map<String, List<Tpl>> byHead = new HashMap<>();
        private final List<Tpl> headless = new ArrayList<>();

        /** {english, translated}, longest english first so prose beats words. */
        private final List<String[]> fragments = new ArrayList<>();

        /** Memo of composed results, misses included; cleared once it grows past {@link #CACHE_MAX}. */
        private final Map<String, String> cache = new ConcurrentHashMap<>();

        Catalog() {}

        Catalog(JsonObject o) {
            if (o.has("exact")) {
                for (var e : o.getAsJsonObject("exact").entrySet()) {
                    String en = e.getKey();
                    String tr = e.getValue().getAsString();
                    if (tr.isEmpty() || tr.equals(en)) continue;
                    exact.put(en, tr);
                    String bare = en.replaceAll("", "").trim();
                    if (bare.indexOf(' ') >= 0 && bare.length() >= 8) {
                        fragments.add(new String[] {en, tr});
                    }
                }
            }
            fragments.sort(Comparator.comparingInt((String[] f) -> f[0].length()).reversed());
            List<Tpl> all = new ArrayList<>();
            if (o.has("template")) {
                for (var e : o.getAsJsonObject("template").entrySet()) {
                    String tr = e.getValue().getAsString();
                    if (tr.isEmpty()) continue;
                    Tpl t = Tpl.of(e.getKey(), tr);
                    if (t != null) all.add(t);
                }
            }
            // Most specific (longest literal text) first.
            all.sort(Comparator.comparingInt((Tpl t) -> t.literalLength).reversed());
            for (Tpl t : all) {
                if (t.head == null) headless.add(t);
                else byHead.computeIfAbsent(t.head, k -> new ArrayList<>()).add(t);
            }
        }

        String translate(String s) {
            String hit = exact.get(s);
            if (hit != null) return hit;
            String cached = cache.get(s);
            if (cached != null) return cached;
            String out = viaTemplate(s);
            if (out == null) out = viaFragments(s);
            if (cache.size() > CACHE_MAX) cache.clear();
            cache.put(s, out);
            return out;
        }

        private String viaTemplate(String s) {
            List<Tpl> c = s.length() >= 3 ? byHead.get(s.substring(0, 3)) : null;
            if (c != null) for (Tpl t : c) { String r = t.apply(s, exact); if (r != null) return r; }
            for (Tpl t : headless) { String r = t.apply(s, exact); if (r != null) return r; }
            return null;
        }

        private String viaFragments(String s) {
            if (s.length() < 8) return s;   // too short to hold a fragment
            String out = s;
            for (String[] f : fragments) {
                if (out.contains(f[0])) out = out.replace(f[0], f[1]);
            }
            return out;
        }
    }

    /** One translatable sentence shape with holes. Matching is regex (literal parts quoted),
     *  translated parts fill the same holes in their own order, and each captured value is
     *  itself fed through the exact table, so templates compose with it instead of
     *  duplicating it. */
    private static final class Tpl {

        private static final Pattern TOKEN = Pattern.compile("");

        final Pattern match;
        final String translated;
        final String head;
        final int literalLength;
        final int slots;

        private Tpl(Pattern match, String translated, String head, int literalLength, int slots) {
            this.match = match;
            this.translated = translated;
            this.head = head;
            this.literalLength = literalLength;
            this.slots = slots;
        }

        static Tpl of(String en, String tr) {
            StringBuilder re = new StringBuilder();
            StringBuilder lead = new StringBuilder();
            boolean leading = true;
            int literal = 0;
            int slots = 0;
            int last = 0;
            Matcher m = TOKEN.matcher(en);
            while (m.find()) {
                String text = en.substring(last, m.start());
                if (!text.isEmpty()) {
                    re.append(Pattern.quote(text));
                    literal += text.length();
                    if (leading) lead.append(text);
                }
                if (m.group(1) != null) {
                    re.append("");
                    slots++;
                    leading = false;   // anything after a hole is not part of the head
                } else {
                    // A literal brace, taken verbatim.
                    String brace = m.group().substring(0, 1);
                    re.append(Pattern.quote(brace));
                    literal++;
                    if (leading) lead.append(brace);
                }
                last = m.end();
            }
            String tail = en.substring(last);
            if (!tail.isEmpty()) {
                re.append(Pattern.quote(tail));
                literal += tail.length();
                if (leading) lead.append(tail);
            }
            // A template needs at least one hole and some literal text.
            if (slots == 0 || literal == 0) return null;
            String head = lead.length() >= 3 ? lead.substring(0, 3) : null;
            return new Tpl(Pattern.compile(re.toString(), Pattern.DOTALL),
                    tr, head, literal, slots);
        }

        String apply(String s, Map<String, String> exact) {
            Matcher m = match.matcher(s);
            if (!m.matches()) return null;
            StringBuilder out = new StringBuilder();
            Matcher t = TOKEN.matcher(translated);
            int last = 0;
            while (t.find()) {
                out.append(translated, last, t.start());
                if (t.group(1) != null) {
                    int i = Integer.parseInt(t.group(1));
                    // Out-of-range slot numbers read as empty rather than throw.
                    String v = i < m.groupCount() + 1 && i < slots ? m.group(i + 1) : "";
                    out.append(exact.getOrDefault(v, v));
                } else {
                    out.append(t.group().charAt(0));
                }
                last = t.end();
            }
            out.append(translated, last, translated.length());
            return out.toString();
        }
    }
}
