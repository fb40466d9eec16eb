package tellarix;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tellarix.bot.loadout.RandomGearGenerator;
import tellarix.settings.TechniqueConfig;

/**
 * The global gameplay settings: what every bot not on a team does (a team keeps its own copy of
 * most of them, see {@link EffectiveSettings}). Changed by SettingsCli through
 * GameplaySettingsScope and saved by {@link SettingsPersistence}.
 */
public final class BotSettings {
    private BotSettings() {}

    public enum Difficulty { EASY, MEDIUM, HARD, EXPERT, PERFECT }

    /** ADAPTIVE resolves to one of the others during a fight (see {@link #setAdaptiveResolved}). */
    public enum PlayStyle { DEFAULT, SAFE, DEFENSIVE, AGGRESSIVE, BALANCED, ADAPTIVE }

    public enum BunnyHopMode { OFF, ON, SMART }

    public enum BridgeMode { NINJA, GOD, MOONWALK }

    public enum CartMode { SMART }

    /** How much goes to the server log; warnings and errors always do. */
    public enum GameLogs { DETAILED, BRIEF, SIMPLE }

    public enum HealingMode { ADVANCED, OLD }

    public enum OffhandPreference { AUTO, TOTEM, SHIELD }

    public enum CartDoctrine { RELENTLESS, GUIDE }

    // ---- difficulty, techniques, gear ----
    public static Difficulty difficulty = Difficulty.HARD;
    public static DifficultyParams difficultyParams = DifficultyParams.forPreset(difficulty);
    public static TechniqueConfig techniques = new TechniqueConfig();
    public static RandomGearGenerator.Config randomGearConfig = new RandomGearGenerator.Config();
    /** What a placed FFA loot chest is filled with. */
    public static RandomGearGenerator.Config randomChestLootConfig = new RandomGearGenerator.Config();
    /** Per bot name; overrides the team and global difficulty. */
    public static Map<String, DifficultyParams> botDifficulties = new HashMap<>();
    /** Per bot name; call {@link #reindexPlayStyles()} after changing it. */
    public static Map<String, PlayStyle> playStyles = new HashMap<>();
    /** Weights for picking a play style at random (0 = never). */
    public static Map<PlayStyle, Integer> playStyleChances = new EnumMap<>(PlayStyle.class);
    static {
        for (PlayStyle s : PlayStyle.values()) playStyleChances.put(s, s == PlayStyle.DEFAULT ? 1 : 0);
    }

    // ---- modes ----
    public static BunnyHopMode bunnyHopMode = BunnyHopMode.SMART;
    public static BridgeMode bridgeMode = BridgeMode.NINJA;
    public static CartMode cartMode = CartMode.SMART;
    public static GameLogs gameLogs = GameLogs.BRIEF;
    public static HealingMode healingMode = HealingMode.ADVANCED;
    public static OffhandPreference offhandPreference = OffhandPreference.AUTO;
    public static CartDoctrine cartDoctrine = CartDoctrine.RELENTLESS;

    // ---- on/off ----
    public static boolean equipArmor = true;
    public static boolean usePotions = true;
    public static boolean revengeMode = true;
    public static boolean retreat = false;
    public static boolean useCobwebs = true;
    public static boolean autoTarget = false;
    public static boolean targetPlayers = true;
    public static boolean targetBots = false;
    public static boolean targetMobs = false;
    public static boolean useCarting = true;
    public static boolean statsEnabled = true;
    public static boolean wanderWhenIdle = false;
    public static boolean ignoreCreative = true;
    public static boolean useEnderPearl = true;
    public static boolean botDontLeave = false;
    public static boolean botAdvancements = false;
    public static boolean botLocatorBar = false;
    public static boolean lagMinimizer = true;
    public static boolean botSpawnMobs = true;
    public static boolean witherDeathEffect = false;
    public static boolean pearlChasing = true;
    public static boolean botLeaveOnDeath = true;
    public static boolean useScaffolding = true;
    public static boolean chorusEscape = true;
    public static boolean fireEscape = false;
    public static boolean shulkerSteal = false;
    public static boolean spreadOut = false;
    public static boolean showTags = false;
    public static boolean shulkerRegear = true;
    public static boolean enderChestRegear = true;
    public static boolean webEscape = true;
    public static boolean waterBucketClutch = true;
    public static boolean hitWeb = false;
    public static boolean panicWeb = false;
    public static boolean voiceLines = false;
    public static boolean riptideChase = true;
    public static boolean vexNav = true;
    public static boolean pickupLoot = true;
    public static boolean doBlockExplosion = true;
    public static boolean speedNoJump = true;
    public static boolean maceTotem = true;
    public static boolean chaseSpread = true;
    public static boolean placeBlocksMoving = false;
    public static boolean strafeInCombo = true;
    public static boolean useBows = true;
    public static boolean useOrbitalStrike = false;
    public static boolean kitPotionDoSplash = false;
    public static boolean gotoMining = true;
    public static boolean advancedSpawn = false;
    public static boolean silentCommands = false;
    public static boolean ffaRandomDifficulties = false;
    public static boolean nullPortalJoinTeam = false;
    public static boolean nullPortalBreakAfterSpawn = false;
    public static boolean nullPortalSkin = false;
    public static boolean riptideAnywhere = false;
    public static boolean useElytraMace = true;
    public static boolean useElytraSpear = true;
    public static boolean fastShieldCooldown = false;
    /** The flat technique toggles mirror {@code techniques.spearDash/stunSlam/pearlCatch/pearlCatchGlide}. */
    public static boolean useSpearDash = true;
    public static boolean useStunSlam = true;
    public static boolean useWebDrain = true;
    public static boolean shieldOnMaceDive = true;
    public static boolean usePearlCatch = true;
    public static boolean elytraGlide = true;
    /** Runtime only (not saved): while set, bots take no movement orders. */
    public static volatile boolean movementFrozen = false;
    /** Runtime only (not saved): bots open doors and gates on their path. */
    public static volatile boolean openDoors = true;

    // ---- numbers ----
    public static int botSimulationDistance = 4;
    public static int spawnsPerTick = 0;
    public static int voiceLineDistance = 48;
    public static int voiceLineVolume = 100;
    public static int botPing = 0;
    public static int webDrainChance = 50;
    public static int jumpResetChance = 50;
    public static int counterStunChance = 30;
    public static double attackRange = 3.0;
    public static double retreatHealthHearts = 4.0;
    public static double offhandTotemHearts = 4.0;
    public static double buildUpMinHeight = 4.0;
    public static double lootPackRadius = 100.0;
    /** Seconds a disabled shield stays down; negative = the weapon's own time. */
    public static double shieldCooldown = -1.0;
    public static double nullPortalJamatopChance = 0.0;
    public static double nullPortalCommanderChance = 0.0;
    public static double nullPortalSpecialChance = 0.0;
    /** The spawn area's corners; only meaningful while {@link #spawnAreaDim} is set. */
    public static double spawnAreaX1, spawnAreaY1, spawnAreaZ1, spawnAreaX2, spawnAreaY2, spawnAreaZ2;

    // ---- text ----
    /** Dimension id of the spawn area; null = no spawn area. */
    public static String spawnAreaDim = null;
    public static String nameTagColour = "none";
    /** Name pool new bots draw from; "" = the default pool. */
    public static String namePool = "";
    public static String nullPortalCommanderKit = "";
    public static String nullPortalSpecialKit = "";
    /** "jamatop" or "spoke". */
    public static String nullPortalLeader = "jamatop";
    public static String nullPortalSpokeKit = "";
    public static String nullPortalTeam = "";

    /** {@link #playStyles} by lower-case bot name, rebuilt by {@link #reindexPlayStyles()}. */
    private static volatile Map<String, PlayStyle> styleIndex = Map.of();
    /** The style an ADAPTIVE bot is playing right now, by lower-case bot name. */
    private static final Map<String, PlayStyle> ADAPTIVE = new ConcurrentHashMap<>();

    private static String key(String botName) {
        return botName.toLowerCase(Locale.ROOT);
    }

    /** The bot's own difficulty, or null when it has none. */
    public static DifficultyParams botDifficultyFor(String botName) {
        if (botName == null) return null;
        DifficultyParams p = botDifficulties.get(botName);
        if (p != null) return p;
        for (Map.Entry<String, DifficultyParams> e : botDifficulties.entrySet())
            if (e.getKey().equalsIgnoreCase(botName)) return e.getValue();
        return null;
    }

    /** The bot's chosen play style (the name's case is ignored); DEFAULT when it has none. */
    public static PlayStyle playStyleFor(String botName) {
        if (botName == null) return PlayStyle.DEFAULT;
        PlayStyle s = styleIndex.get(key(botName));
        return s != null ? s : PlayStyle.DEFAULT;
    }

    /** What an ADAPTIVE bot currently plays; DEFAULT until its first fight decides. */
    public static PlayStyle adaptiveResolvedFor(String botName) {
        if (botName == null) return PlayStyle.DEFAULT;
        PlayStyle s = ADAPTIVE.get(key(botName));
        return s != null ? s : PlayStyle.DEFAULT;
    }

    public static void setAdaptiveResolved(String botName, PlayStyle style) {
        if (botName == null) return;
        // ADAPTIVE itself is no concrete style.
        if (style == null || style == PlayStyle.ADAPTIVE) ADAPTIVE.remove(key(botName));
        else ADAPTIVE.put(key(botName), style);
    }

    /** Rebuilds the lookup after {@link #playStyles} changed, and forgets the adaptive choices of
     *  bots that are no longer ADAPTIVE. */
    public static void reindexPlayStyles() {
        Map<String, PlayStyle> idx = new HashMap<>();
        playStyles.forEach((name, style) -> {
            if (name != null && style != null) idx.put(key(name), style);
        });
        styleIndex = Map.copyOf(idx);
        ADAPTIVE.keySet().removeIf(n -> idx.get(n) != PlayStyle.ADAPTIVE);
        EffectiveSettings.invalidate();
    }
}
