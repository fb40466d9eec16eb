/*
 * Keeps every team in one insertion-ordered map and answers membership, alliance and roster
 * questions for the rest of the mod. Each roster or targeting edit goes through changed, which
 * invalidates the cached effective settings and, outside a disk load and once a server is known,
 * asks TeamTargetBalancer to share out targets again for all teams. Shared-out targets come back
 * through assign and pruneAssigned and are read by getAssignedTarget. Most name matching ignores
 * case, but the sets themselves are plain LinkedHashSets, so callers that add names must check
 * with containsIgnoreCase first.
 */
package tellarix.team;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import tellarix.BotSettings;
import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.loadout.RandomGearGenerator;
import tellarix.settings.TechniqueConfig;
import tellarix.util.NameTagColour;

/**
 * The teams: rosters of bots and players, what each team targets, its allies, its own copy of the
 * gameplay settings and its battle orders. Saved inside tellarix_settings.json by
 * SettingsPersistence. Team names keep the spelling they were created with; lookups fall back to
 * ignoring case.
 */
public final class TeamManager {

    /** What a team's bots go after. */
    public enum TargetMode { NONE, ALL_PLAYERS, SPECIFIC, SPECIFIC_TEAMS }

    /** One team. The public fields are the team's copy of the same-named BotSettings fields. */
    public static final class BotTeam {
        private final String name;
        /**
         * Bot names in insertion order; setTeamBots keeps a bot on at most one team's roster
         * unless the teams are being loaded from disk.
         */
        private final Set<String> bots = new LinkedHashSet<>();
        /**
         * Players, unlike bots, may sit on several rosters when set through setTeamPlayers;
         * getTeamForMember then returns the first team in TEAMS order.
         */
        private final Set<String> players = new LinkedHashSet<>();
        private TargetMode mode = TargetMode.NONE;
        private final Set<String> targets = new LinkedHashSet<>();
        private final Set<String> targetTeams = new LinkedHashSet<>();
        /**
         * Names of allied teams; isAlliedWithBot reads only this team's set, so an alliance holds
         * one way unless the other team lists this one too.
         */
        private final Set<String> allies = new LinkedHashSet<>();

        /**
         * The public settings fields below take the global BotSettings values at the moment the
         * team is created, so later global changes do not reach existing teams.
         */
        public TeamTactics tactics = new TeamTactics();
        public boolean revengeMode = BotSettings.revengeMode;
        /** NONE = the global colour. */
        public String nameTagColour = NameTagColour.NONE;
        /** "" = no team skin. */
        public String teamSkin = "";
        public String namePool = BotSettings.namePool;
        /** Keys of the settings this team sets itself instead of following the globals. */
        public Set<String> overriddenSettings = new LinkedHashSet<>();
        public BotSettings.Difficulty difficulty = BotSettings.difficulty;
        public DifficultyParams difficultyParams = BotSettings.difficultyParams.copy();
        public TechniqueConfig techniques = new TechniqueConfig();
        public RandomGearGenerator.Config randomGearConfig = new RandomGearGenerator.Config();

        public boolean equipArmor = BotSettings.equipArmor;
        public boolean usePotions = BotSettings.usePotions;
        public boolean retreat = BotSettings.retreat;
        public boolean useCobwebs = BotSettings.useCobwebs;
        public BotSettings.BunnyHopMode bunnyHopMode = BotSettings.bunnyHopMode;
        public boolean autoTarget = BotSettings.autoTarget;
        public boolean targetPlayers = BotSettings.targetPlayers;
        public boolean targetBots = BotSettings.targetBots;
        public boolean targetMobs = BotSettings.targetMobs;
        public boolean useCarting = BotSettings.useCarting;
        public BotSettings.BridgeMode bridgeMode = BotSettings.bridgeMode;
        public double attackRange = BotSettings.attackRange;
        public BotSettings.CartMode cartMode = BotSettings.cartMode;
        public boolean ignoreCreative = BotSettings.ignoreCreative;
        public boolean useEnderPearl = BotSettings.useEnderPearl;
        public boolean pearlChasing = BotSettings.pearlChasing;
        public boolean botLeaveOnDeath = BotSettings.botLeaveOnDeath;
        public boolean useScaffolding = BotSettings.useScaffolding;
        public boolean chorusEscape = BotSettings.chorusEscape;
        public boolean fireEscape = BotSettings.fireEscape;
        public boolean shulkerSteal = BotSettings.shulkerSteal;
        public boolean spreadOut = BotSettings.spreadOut;
        public boolean shulkerRegear = BotSettings.shulkerRegear;
        public boolean enderChestRegear = BotSettings.enderChestRegear;
        public boolean webEscape = BotSettings.webEscape;
        public boolean waterBucketClutch = BotSettings.waterBucketClutch;
        public boolean hitWeb = BotSettings.hitWeb;
        public boolean panicWeb = BotSettings.panicWeb;
        public boolean voiceLines = BotSettings.voiceLines;
        public boolean riptideChase = BotSettings.riptideChase;
        public boolean vexNav = BotSettings.vexNav;
        public boolean pickupLoot = BotSettings.pickupLoot;
        public double buildUpMinHeight = BotSettings.buildUpMinHeight;
        public int botPing = BotSettings.botPing;
        public boolean doBlockExplosion = BotSettings.doBlockExplosion;
        public boolean speedNoJump = BotSettings.speedNoJump;
        public boolean maceTotem = BotSettings.maceTotem;
        public boolean chaseSpread = BotSettings.chaseSpread;
        public boolean placeBlocksMoving = BotSettings.placeBlocksMoving;
        public double lootPackRadius = BotSettings.lootPackRadius;
        public BotSettings.HealingMode healingMode = BotSettings.healingMode;
        public BotSettings.OffhandPreference offhandPreference = BotSettings.offhandPreference;
        public double offhandTotemHearts = BotSettings.offhandTotemHearts;
        public boolean strafeInCombo = BotSettings.strafeInCombo;
        public BotSettings.CartDoctrine cartDoctrine = BotSettings.cartDoctrine;
        public boolean useBows = BotSettings.useBows;
        public boolean useOrbitalStrike = BotSettings.useOrbitalStrike;
        public double retreatHealthHearts = BotSettings.retreatHealthHearts;
        public boolean wanderWhenIdle = BotSettings.wanderWhenIdle;
        public boolean riptideAnywhere = BotSettings.riptideAnywhere;
        public boolean useElytraMace = BotSettings.useElytraMace;
        public boolean useElytraSpear = BotSettings.useElytraSpear;
        public boolean fastShieldCooldown = BotSettings.fastShieldCooldown;
        public double shieldCooldown = BotSettings.shieldCooldown;
        public boolean useSpearDash = BotSettings.useSpearDash;
        public boolean useStunSlam = BotSettings.useStunSlam;
        public boolean useWebDrain = BotSettings.useWebDrain;
        public int webDrainChance = BotSettings.webDrainChance;
        public int jumpResetChance = BotSettings.jumpResetChance;
        public int counterStunChance = BotSettings.counterStunChance;
        public boolean shieldOnMaceDive = BotSettings.shieldOnMaceDive;
        public boolean usePearlCatch = BotSettings.usePearlCatch;
        public boolean elytraGlide = BotSettings.elytraGlide;

        /**
         * Package-private so teams are made only through getOrCreate, which also registers them in
         * TEAMS.
         */
        BotTeam(String name) {
            this.name = name;
            // The nested configs start as copies of the global ones, through their saved form.
            JsonObject o = new JsonObject();
            // Writing the global config to JSON and reading it into the team's freshly made config
            // gives the team its own object with the global values, rather than sharing the global
            // instance.
            BotSettings.techniques.writeTo(o);
            techniques.readFrom(o);
            JsonObject g = new JsonObject();
            BotSettings.randomGearConfig.writeTo(g);
            randomGearConfig.readFrom(g);
        }

        public String getName() { return name; }
        /**
         * Each getter returns a read-only view of the live set, so it reflects later roster edits;
         * callers that edit rosters while looping should copy it first.
         */
        public Set<String> getBotNames() { return Collections.unmodifiableSet(bots); }
        public Set<String> getPlayerNames() { return Collections.unmodifiableSet(players); }
        public TargetMode getMode() { return mode; }
        public Set<String> getTargetNames() { return Collections.unmodifiableSet(targets); }
        public Set<String> getTargetTeamNames() { return Collections.unmodifiableSet(targetTeams); }
        public Collection<String> getAllies() { return Collections.unmodifiableSet(allies); }
        public boolean isRevengeMode() { return revengeMode; }
    }

    /** Set while SettingsPersistence loads the teams: no rebalancing and no cross-team moves. */
    public static boolean loadingFromDisk = false;

    /**
     * Keyed by the spelling the team was created with, which is why get needs its case-ignoring
     * fallback scan.
     */
    private static final Map<String, BotTeam> TEAMS = new LinkedHashMap<>();
    /** The target each bot was given by {@link TeamTargetBalancer}, by lower-case bot name. */
    private static final Map<String, String> ASSIGNED = new HashMap<>();
    /**
     * Handed over by SettingsPersistence; changed prefers it over TellaRix.SERVER.
     */
    private static MinecraftServer rebalanceServer;

    private TeamManager() {}

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // ---- lookup ----

    /** The team by exact name, else ignoring case; null when there is none. */
    public static BotTeam get(String name) {
        // The exact-case hit is a single map lookup; the loop only runs when the caller's spelling
        // differs, for example get("REDS") finding a team created as "Reds".
        if (name == null) return null;
        BotTeam t = TEAMS.get(name);
        if (t != null) return t;
        for (BotTeam o : TEAMS.values()) if (o.name.equalsIgnoreCase(name)) return o;
        return null;
    }

    public static BotTeam getOrCreate(String name) {
        BotTeam t = get(name);
        if (t == null) {
            t = new BotTeam(name);
            TEAMS.put(t.name, t);
            // A new team changes which settings its bots resolve to, so the cached effective
            // settings are dropped.
            EffectiveSettings.invalidate();
        }
        return t;
    }

    public static boolean exists(String name) {
        return get(name) != null;
    }

    /** The registered spelling of a team name, or null. */
    public static String canonicalName(String name) {
        BotTeam t = get(name);
        return t == null ? null : t.name;
    }

    public static Collection<String> teamNames() {
        return Collections.unmodifiableSet(TEAMS.keySet());
    }

    public static Collection<BotTeam> allTeams() {
        return Collections.unmodifiableCollection(TEAMS.values());
    }

    /** The team whose bot roster holds this bot, or null. */
    public static BotTeam getTeamForBot(String bot) {
        if (bot == null) return null;
        // Scans teams in creation order and returns the first whose roster holds the bot ignoring
        // case.
        for (BotTeam t : TEAMS.values()) if (containsIgnoreCase(t.bots, bot)) return t;
        return null;
    }

    /** The team whose bot or player roster holds this name, or null. */
    public static BotTeam getTeamForMember(String name) {
        BotTeam t = getTeamForBot(name);
        // Bot rosters are checked first, so a name on one team's bots and another team's players
        // resolves to the bot team.
        if (t != null || name == null) return t;
        for (BotTeam o : TEAMS.values()) if (containsIgnoreCase(o.players, name)) return o;
        return null;
    }

    public static boolean isMemberOfTeam(String team, String name) {
        BotTeam t = get(team);
        return t != null && name != null && (containsIgnoreCase(t.bots, name) || containsIgnoreCase(t.players, name));
    }

    /** True when {@code otherName} is on the bot's team or on a team allied with it. */
    public static boolean isAlliedWithBot(String botName, String otherName) {
        BotTeam mine = getTeamForBot(botName);
        if (mine == null || otherName == null) return false;
        BotTeam theirs = getTeamForMember(otherName);
        if (theirs == null) return false;
        // Example: bot on team A, other name on team B; true only when A's allies list B (ignoring
        // case), whatever B lists.
        return theirs == mine || containsIgnoreCase(mine.allies, theirs.name);
    }

    // ---- rosters ----

    /** Replaces the team's bots, creating the team; a bot leaves any other team it was on. */
    public static void setTeamBots(String team, Collection<String> bots) {
        BotTeam t = getOrCreate(team);
        // The team's old bots are cleared before the loop, so a bot left out of the new list
        // simply loses its team.
        t.bots.clear();
        for (String b : bots) {
            if (b == null || b.isBlank()) continue;
            // Removing the bot from every other team first keeps each bot on one team, which
            // getTeamForBot relies on.
            if (!loadingFromDisk) for (BotTeam o : TEAMS.values()) if (o != t) removeIgnoreCase(o.bots, b);
            t.bots.add(b);
        }
        changed(t);
    }

    public static void setTeamPlayers(String team, Collection<String> players) {
        BotTeam t = getOrCreate(team);
        t.players.clear();
        for (String p : players) if (p != null && !p.isBlank()) t.players.add(p);
        changed(t);
    }

    public static void addPlayerToTeam(String team, String player) {
        BotTeam t = getOrCreate(team);
        // Unlike setTeamPlayers, adding one player moves them off any other team outside a disk
        // load.
        if (!loadingFromDisk) for (BotTeam o : TEAMS.values()) if (o != t) removeIgnoreCase(o.players, player);
        if (!containsIgnoreCase(t.players, player)) t.players.add(player);
        changed(t);
    }

    public static void removePlayerFromTeam(String team, String player) {
        BotTeam t = get(team);
        // A missing team is not created, and changed only runs when a name was actually removed.
        if (t != null && removeIgnoreCase(t.players, player)) changed(t);
    }

    // ---- targeting ----

    public static void setMode(String team, TargetMode mode) {
        BotTeam t = getOrCreate(team);
        // A null mode is stored as NONE, so getMode never returns null.
        t.mode = mode == null ? TargetMode.NONE : mode;
        changed(t);
    }

    public static void setTargets(String team, Collection<String> names) {
        BotTeam t = getOrCreate(team);
        t.targets.clear();
        // The duplicate check ignores case, so "Steve" then "steve" keeps only the first spelling.
        for (String n : names) if (n != null && !n.isBlank() && !containsIgnoreCase(t.targets, n)) t.targets.add(n);
        changed(t);
    }

    public static void setTargetTeams(String team, Collection<String> names) {
        BotTeam t = getOrCreate(team);
        t.targetTeams.clear();
        for (String n : names) if (n != null && !n.isBlank() && !containsIgnoreCase(t.targetTeams, n)) t.targetTeams.add(n);
        changed(t);
    }

    public static void setTeamRevengeMode(String team, boolean on) {
        getOrCreate(team).revengeMode = on;
        // Only the settings cache is dropped; revenge mode does not alter the shared-out targets,
        // so no rebalance runs.
        EffectiveSettings.invalidate();
    }

    public static void loadAllies(String team, List<String> allyTeams) {
        BotTeam t = getOrCreate(team);
        t.allies.clear();
        // The team's own name is skipped, ignoring case; no rebalance runs here, as ally lists do
        // not feed target sharing.
        for (String a : allyTeams) if (a != null && !a.isBlank() && !a.equalsIgnoreCase(t.name)) t.allies.add(a);
    }

    public static boolean targetNamesContains(Collection<String> names, String name) {
        return name != null && containsIgnoreCase(names, name);
    }

    /** Removes the name (ignoring case) when present, otherwise adds it. */
    public static void toggleTargetName(Set<String> names, String name) {
        // The name must not be null: removeIgnoreCase then returns false and strip would throw.
        if (!removeIgnoreCase(names, name)) names.add(name.strip());
    }

    // ---- shared-out targets ----

    /** The target this bot got when its team's targets were shared out, or null. */
    public static String getAssignedTarget(String botName) {
        // Keys are lower-cased on both write and read, so "Bot1" and "bot1" find the same share.
        return botName == null ? null : ASSIGNED.get(lower(botName));
    }

    /** Replaces the shares of one team's bots (TeamTargetBalancer). */
    static void assign(BotTeam team, Map<String, String> shares) {
        // Every current bot's old share is dropped first, so a bot missing from shares ends with
        // none; an empty map clears the whole team.
        for (String b : team.bots) ASSIGNED.remove(lower(b));
        shares.forEach((bot, target) -> ASSIGNED.put(lower(bot), target));
    }

    /** Drops the shares of bots no longer on any team. */
    static void pruneAssigned() {
        // getTeamForBot ignores case, so lower-cased keys still match mixed-case roster names.
        ASSIGNED.keySet().removeIf(b -> getTeamForBot(b) == null);
    }

    public static void setRebalanceServer(MinecraftServer server) {
        rebalanceServer = server;
    }

    // ---- helpers ----

    private static void changed(BotTeam t) {
        EffectiveSettings.invalidate();
        // Before the first settings file exists, SettingsPersistence has handed no server over.
        MinecraftServer server = rebalanceServer != null ? rebalanceServer : TellaRix.SERVER;
        // While loading, rosters may still be half built, so rebalancing waits; with no server
        // there are no online players to weigh.
        if (loadingFromDisk || server == null) return;
        // A roster change here also changes who the teams targeting this one go after.
        TeamTargetBalancer.rebalanceAll(server);
    }

    private static boolean containsIgnoreCase(Collection<String> set, String name) {
        for (String s : set) if (s.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static boolean removeIgnoreCase(Collection<String> set, String name) {
        // A null name removes nothing and reports false instead of throwing inside the predicate.
        return name != null && set.removeIf(s -> s.equalsIgnoreCase(name));
    }
}
