package tellarix.extensions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.i18n.VexText;
import tellarix.platform.Platform;

/**
 * Tells operators which extensions are installed and why extensions that
 * change combat or movement are not recommended.
 *
 * It only warns when the extensions folder holds jars that depend on TellaRix,
 * and once per uuid per server run.
 */
public final class ExtensionNotice {
   private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Extensions");

   /** Where the full explanation lives. */
   public static final String ARTICLE_URL = "https://tellarix.example/articles/combat-extensions";

   private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();

   /** Names found by the last scan, or null when the next call must scan again. */
   private static volatile List<String> installed = null;

   private ExtensionNotice() {}

   /** Re-scan on the next call to {@link #installed()}, for when the folder has changed. */
   public static void invalidate() {
      installed = null;
   }

   /**
    * Sends the notice to an operator who has not been told yet, if any
    * extensions are installed. Failures are only logged.
    */
   public static void join(ServerPlayer player, MinecraftServer server) {
      // Bots are never told and never added to TOLD.
      if (player == null || player instanceof BotPlayer) {
         return;
      }
      try {
         // Operators only.
         if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
            return;
         }
         // TOLD is checked after the permission test, so a player who becomes an operator later in
         // the run is still told once.
         if (TOLD.contains(player.getUUID())) {
            return;
         }
         List<String> names = installed();
         if (names.isEmpty()) {
            return;
         }
         // The uuid is marked before the messages are queued, and invalidate() does not clear
         // TOLD.
         TOLD.add(player.getUUID());
         // The source is built here and used later on the server thread.
         var src = player.createCommandSourceStack();
         String list = String.join(", ", names);
         // The messages are sent from the server thread.
         server.execute(() -> {
            src.sendSystemMessage(VexText.literal(src,
                    "§8[§6TellaRix§8] §7Extensions installed: §f" + list));
            send(src);
         });
      } catch (RuntimeException e) {
         LOGGER.debug("[Extensions] join notice failed: {}", e.toString());
      }
   }

   /** The explanation itself, with a link to the article. */
   public static void send(CommandSourceStack src) {
      src.sendSystemMessage(VexText.literal(src,
              "§8[§6TellaRix§8] §eExtensions that change combat or movement are not recommended."));
      src.sendSystemMessage(VexText.literal(src,
              "§7TellaRix's PvP systems work together: changing one usually breaks the others, and a faster version usually makes the bots fight worse."));
      src.sendSystemMessage(VexText.literal(src,
              "§7We wrote an article on the TellaRix website that explains why:"));
      var link = VexText.literal(src, "§9§nClick to read it")
              .withStyle(Style.EMPTY
                      .withClickEvent(new ClickEvent.OpenUrl(URI.create(ARTICLE_URL)))
                      .withHoverEvent(new HoverEvent.ShowText(Component.literal("§7" + ARTICLE_URL))));
      src.sendSystemMessage(link);
   }

   /**
    * The names, sorted ignoring case, of the jars in the extensions folder
    * that declare a dependency on TellaRix. Cached until {@link #invalidate()}.
    */
   public static List<String> installed() {
      // The volatile field is read once, so an invalidate() between the check and the return
      // cannot make this return null.
      List<String> cached = installed;
      if (cached != null) {
         return cached;
      }
      List<String> found = new ArrayList<>();
      try {
         Path dir = Platform.get().extensionsDir();
         if (Files.isDirectory(dir)) {
            // Only *.jar files directly in the folder; subfolders are not searched.
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "*.jar")) {
               for (Path jar : jars) {
                  String name = extensionName(jar);
                  if (name != null) {
                     found.add(name);
                  }
               }
            }
         }
      } catch (Exception e) {
         LOGGER.debug("[Extensions] scan failed: {}", e.toString());
      }
      // Sorted ignoring case, e.g. "alpha", "Beta", "gamma".
      found.sort(String.CASE_INSENSITIVE_ORDER);
      // The result is cached even when the scan failed partway, so it holds whatever was found
      // until invalidate().
      installed = List.copyOf(found);
      return installed;
   }

   /** The mod's or plugin's name if this jar is not TellaRix itself and its
    * dependency list mentions TellaRix, otherwise null. */
   private static String extensionName(Path jar) {
      try (ZipFile zip = new ZipFile(jar.toFile())) {
         // A jar with fabric.mod.json is judged by it alone; plugin.yml is read only when it is
         // absent.
         String fabric = read(zip, "fabric.mod.json");
         if (fabric != null) {
            JsonObject o = JsonParser.parseString(fabric).getAsJsonObject();
            String id = o.has("id") ? o.get("id").getAsString() : "";
            if (id.equalsIgnoreCase("tellarix")) {
               return null;
            }
            // Only the object form of depends or recommends counts; see mentions().
            if (!mentions(o, "depends") && !mentions(o, "recommends")) {
               return null;
            }
            // Falls back to the id when the jar has no name.
            return o.has("name") ? o.get("name").getAsString() : id;
         }
         String yml = read(zip, "plugin.yml");
         if (yml == null) {
            yml = read(zip, "paper-plugin.yml");
         }
         if (yml == null) {
            return null;
         }
         // A line-based scan: top-level keys are unindented, and the list
         // entries under them are indented or start with '-'.
         String name = null;
         boolean dependsOnUs = false;
         boolean inDepend = false;
         // trim() also removes a trailing '\r' from CRLF files.
         for (String line : yml.split("\n")) {
            String t = line.trim();
            String low = t.toLowerCase(Locale.ROOT);
            boolean topKey = !line.startsWith(" ") && !line.startsWith("\t") && !t.startsWith("-");
            if (topKey) {
               // The key line is itself checked below, so an inline "depend: [TellaRix]" also
               // counts.
               inDepend = low.startsWith("depend:") || low.startsWith("softdepend:");
            }
            if (topKey && low.startsWith("name:")) {
               // Quotes are stripped: name: 'Foo' gives Foo.
               name = t.substring("name:".length()).trim().replace("'", "").replace("\"", "");
            }
            // A substring match, so any entry containing "tellarix", in any case, counts.
            if (inDepend && low.contains("tellarix")) {
               dependsOnUs = true;
            }
         }
         // Both a name and a dependency are needed, and a plugin named TellaRix is never listed.
         return name != null && !name.equalsIgnoreCase("TellaRix") && dependsOnUs ? name : null;
      } catch (Exception e) {
         LOGGER.debug("[Extensions] could not read {}: {}", jar.getFileName(), e.toString());
         return null;
      }
   }

   private static boolean mentions(JsonObject o, String key) {
      if (!o.has(key)) {
         return false;
      }
      JsonElement e = o.get(key);
      return e.isJsonObject() && e.getAsJsonObject().has("tellarix");
   }

   private static String read(ZipFile zip, String entry) throws IOException {
      ZipEntry e = zip.getEntry(entry);
      // Entries over 256 KiB are ignored; a size of -1, meaning unknown, is still read.
      if (e == null || e.getSize() > 262_144L) {
         return null;
      }
      try (InputStream in = zip.getInputStream(e)) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }
}
