/*
 * Maps setting keys to five fixed display categories, with ORDER giving their display sequence. of
 * checks four hand-kept key sets in turn, then asks SettingsCli whether the key is a technique,
 * and otherwise falls back to Server, so every key gets a category. section and blurb give a
 * heading and a one-line description for each category.
 */
package tellarix.gui;

import java.util.List;
import java.util.Set;

import tellarix.settings.SettingsCli;

public final class SettingCategories {

  private SettingCategories() {}

  public static final String COMBAT = "Combat";

  public static final String TECHNIQUES = "Techniques";

  public static final String SURVIVAL = "Survival";

  public static final String MOVEMENT = "Movement";

  public static final String SERVER = "Server";

  public static final List<String> ORDER =
      List.of(COMBAT, TECHNIQUES, SURVIVAL, MOVEMENT, SERVER);

  /**
   * Only Techniques gets its own heading. Every other value, including unknown strings, falls
   * under "SETTINGS".
   */
  public static String section(String category) {
    return TECHNIQUES.equals(category) ? "TECHNIQUES" : "SETTINGS";
  }

  public static String blurb(String category) {
    // The default arm covers SERVER and any unrecognised string. A null category throws
    // NullPointerException from the string switch.
    return switch (category) {
      case COMBAT -> "Reach, targeting, weapons and the chance knobs";
      case TECHNIQUES -> "Every spear, mace, elytra and pearl technique";
      case SURVIVAL -> "Healing, escapes, shields, armour and loot";
      case MOVEMENT -> "Pathing, bridging, jumping and wandering";
      default -> "Spawning, nametags, voice lines and performance";
    };
  }

  /**
   * Matching in of is exact and case-sensitive, so keys must be given in this lower-case form.
   */
  private static final Set<String> COMBAT_KEYS = Set.of(
      "autotarget", "targetplayers", "targetbots", "targetmobs",
      "revengemode", "ignorecreative", "chasespread", "riptideanywhere", "riptidechase",
      "carting", "cartdoctrine", "attackrange", "orbitalstrike",
      "pearlcatch", "pearlcatchtype", "usebows", "strafeincombo", "macetotem",
      "speednojump", "hitweb", "panicweb", "usecobwebs",
      "speardash", "backstab", "stunslam", "stunslamchance",
      "webdrain", "webdrainchance", "jumpresetchance", "counterstunchance",
      "shieldmacedive", "elytraglide", "elytramace", "elytraspear");

  private static final Set<String> SURVIVAL_KEYS = Set.of(
      "retreat", "retreattohealthreshold", "healing", "usepotions", "offhand",
      "offhandtotemhearts", "enderpearl", "chorusescape", "fireescape", "webescape",
      "waterbucketclutch", "fastshield", "shieldcooldown",
      "equiparmor", "enderchestregear", "shulkersteal", "shulker-regear",
      "pickuploot", "lootpackradius", "kitpotiondosplash");

  private static final Set<String> MOVEMENT_KEYS = Set.of(
      "bunnyhop", "pearlchasing", "vexnav", "gotomining",
      "buildup", "buildupminheight", "placeblocksmoving", "bridgemode",
      "wander", "spread-out");

  private static final Set<String> SERVER_KEYS = Set.of(
      "advancedspawn", "spawnspertick", "botdontleave", "botleaveondeath", "botspawnmobs",
      "nametagcolour", "tags", "voicelines", "voicelinedistance", "voicelinevolume",
      "silent", "botsimulationdistance", "botadvancements", "botlocatorbar",
      "lagminimizer", "botping", "doblockexplosion", "gamelogs", "stats");

  /**
   * The first set containing the key wins, and the technique lookup runs only when no set matches.
   * For example, "bunnyhop" gives Movement, while an unlisted non-technique key gives Server.
   */
  public static String of(String key) {
    if (COMBAT_KEYS.contains(key)) return COMBAT;
    if (SURVIVAL_KEYS.contains(key)) return SURVIVAL;
    if (MOVEMENT_KEYS.contains(key)) return MOVEMENT;
    if (SERVER_KEYS.contains(key)) return SERVER;
    if (SettingsCli.techniqueCategory(key) != null) return TECHNIQUES;
    return SERVER;
  }
}
