/*
 * Stores the global bot settings held in static `BotSettings` fields, and every team from
 * `TeamManager`, as one pretty-printed JSON object with a "global" and a "teams" section, and
 * reads them back. `save` builds that tree through `saveGlobal` and `saveTeams`, writes it to a
 * temp file and moves it over the real one. `load` parses the file and applies `loadGlobal` before
 * `loadTeams`, so the migration flags set by the global pass reach the team pass, and then starts
 * target rebalancing. The static fields `loadFailed`, `batchDepth` and `batchSaveDue` carry state
 * between calls: `beginBatch`/`endBatch` pairs fold many saves into one write, and a failed load
 * blocks saving until `load` next runs without error. The small readers at the end supply
 * fallbacks and clamps, so a missing key keeps the value already in memory.
 */
package tellarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the global and team-scoped settings to {@code <server>/tellarix_settings.json}.
 *
 * <p>Every setting needs a matching entry in {@link #saveGlobal()} / {@link #saveTeams()} and in
 * {@link #loadGlobal} / {@link #loadTeamsInner}; a field with neither a save nor a load compiles
 * fine and resets on restart. Reads are guarded with {@code has(...)} so old save files without
 * a field keep the current value.
 */
public final class SettingsPersistence {

    /** Set by {@link #loadGlobal} when the save predates the {@code enderchestregear} default-on
     * marker; the teams loaded afterwards are then turned on as well. */
    private static boolean migratingEnderRegear = false;
    /** Same one-time migration for {@code vexnav}. */
    private static boolean migratingVexNav = false;
    /** True while the current session's settings failed to load — {@link #save} is then refused
     * so the unreadable (but backed-up) file isn't overwritten by the defaults. */
    private static boolean loadFailed = false;
    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Settings");
    /**
     * Used by `save` for the final text and by `saveTeams` to turn name collections into JSON
     * arrays; pretty printing keeps the file readable by hand, which is why the loaders clamp
     * values.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Only static members exist, so the class is never instantiated.
     */
    private SettingsPersistence() {}

    /**
     * Resolved fresh on every call from the server directory, so `save`, `load` and the refusal
     * warning all use the same path; the .tmp and .corrupt-* files are siblings of it.
     */
    private static Path settingsFile(MinecraftServer server) {
        return server.getServerDirectory().resolve("tellarix_settings.json");
    }

    /** While &gt;0, {@link #save} defers instead of writing the file (it only arms a flush on
     * {@link #endBatch}), so a batch of changes is written once. */
    private static int batchDepth = 0;
    /**
     * Set by `save` while a batch is open and cleared by `endBatch` just before the single real
     * write; a batch in which nothing called `save` ends without writing.
     */
    private static boolean batchSaveDue = false;

    /**
     * Nestable counter; every call must be matched by one `endBatch`, otherwise `batchDepth` stays
     * above zero and every later `save` is only deferred.
     */
    public static void beginBatch() { batchDepth++; }

    /** Ends a save batch; on the outermost end, performs the deferred save once (if armed). */
    public static void endBatch(MinecraftServer server) {
        // Trace with two nested batches: depth 2 → first end → 1, condition false, nothing
        // written; second end → 0, and if a save was armed the flag is cleared and `save` writes,
        // since depth is now 0. An unmatched end at depth 0 fails the first check and does
        // nothing, so the counter never goes negative.
        if (batchDepth > 0 && --batchDepth <= 0 && batchSaveDue) { batchSaveDue = false; save(server); }
    }

    /** Writes the current settings to disk, or defers the write while a batch is open. */
    public static void save(MinecraftServer server) {
        // A deferred call does not check `loadFailed` here; that check runs when `endBatch` calls
        // `save` again at depth 0.
        if (batchDepth > 0) { batchSaveDue = true; return; }   // deferred into the open batch
        // Refuse to save a session that failed to load: we never actually read the on-disk
        // settings, so saving the defaults would replace a file the user can still recover.
        if (loadFailed) {
            // Logged on each refused call, so a batch of changes after a failed load still
            // produces one warning per real save attempt.
            LOGGER.warn("[TellaRix] Settings not saved: {} failed to load this session (a copy was kept as .corrupt-*). Fix or remove it and restart.", settingsFile(server));
            return;
        }
        // The root has exactly two keys, "global" and "teams"; `load` treats each one as optional.
        JsonObject root = new JsonObject();
        root.add("global", saveGlobal());
        root.add("teams", saveTeams());
        Path file = settingsFile(server);
        // Write to a temp file then atomically move it over the real one, so a crash/kill mid-write
        // can't leave tellarix_settings.json truncated.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            // With the default open options `writeString` creates or truncates the temp file, so a
            // .tmp left over from an earlier attempt is simply overwritten.
            Files.writeString(tmp, GSON.toJson(root));
            try {
                // With `ATOMIC_MOVE` the real file is either the complete previous version or the
                // complete new one; `REPLACE_EXISTING` lets the move overwrite it.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                // Same target and replace option, so the result on disk matches the atomic path
                // once the move completes.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);   // fall back if no atomic FS
            }
        } catch (IOException e) {
            // The error is logged and swallowed: the caller gets no signal, the in-memory settings
            // stay as they are, and the previous file is still in place if the temp write failed.
            LOGGER.error("[TellaRix] Failed to save settings", e);
        }
    }

    /**
     * Copies each global field from `BotSettings` into a flat property; enums are stored by
     * `name()`, nested configs through their own `writeTo`. Every key must match the string
     * `loadGlobal` reads, and several differ from the field name (statsOn, spreadout, showtags,
     * shulkerregear, enderchestregear), so rename a key only on both sides at once.
     */
    private static JsonObject saveGlobal() {
        JsonObject g = new JsonObject();
        g.addProperty("equipArmor", BotSettings.equipArmor);
        g.addProperty("usePotions", BotSettings.usePotions);
        g.addProperty("revengeMode", BotSettings.revengeMode);
        g.addProperty("retreat", BotSettings.retreat);
        g.addProperty("useCobwebs", BotSettings.useCobwebs);
        // Stored by constant name; `loadGlobal` reads this field through the case-sensitive
        // `enumVal`, so renaming the enum constant makes a saved value fall back to the current
        // one.
        g.addProperty("bunnyHopMode", BotSettings.bunnyHopMode.name());
        g.addProperty("autoTarget", BotSettings.autoTarget);
        g.addProperty("targetPlayers", BotSettings.targetPlayers);
        g.addProperty("targetBots", BotSettings.targetBots);
        g.addProperty("targetMobs", BotSettings.targetMobs);
        // Difficulty preset + the live parameters table and the technique toggles.
        g.addProperty("difficulty", BotSettings.difficulty.name());
        // Written as a nested object; on load the preset named by "difficulty" is built first and
        // this object is read over it.
        JsonObject gDiffParams = new JsonObject(); BotSettings.difficultyParams.writeTo(gDiffParams); g.add("difficultyParams", gDiffParams);
        JsonObject gTech = new JsonObject(); BotSettings.techniques.writeTo(gTech); g.add("techniques", gTech);
        JsonObject gRgc = new JsonObject(); BotSettings.randomGearConfig.writeTo(gRgc); g.add("randomGearConfig", gRgc);
        JsonObject gRcl = new JsonObject(); BotSettings.randomChestLootConfig.writeTo(gRcl); g.add("randomChestLootConfig", gRcl);
        g.addProperty("useCarting", BotSettings.useCarting);
        g.addProperty("bridgeMode", BotSettings.bridgeMode.name());
        g.addProperty("attackRange", BotSettings.attackRange);
        g.addProperty("statsOn", BotSettings.statsEnabled);
        // Per-play-style weights.
        JsonObject psChances = new JsonObject();
        // Keys are `PlayStyle` constant names; on load only names of constants that exist at that
        // time are looked up, and any other key in this object is ignored.
        BotSettings.playStyleChances.forEach((k, v) -> psChances.addProperty(k.name(), v));
        g.add("playStyleChances", psChances);
        g.addProperty("cartMode", BotSettings.cartMode.name());
        g.addProperty("wanderWhenIdle", BotSettings.wanderWhenIdle);
        g.addProperty("ignoreCreative", BotSettings.ignoreCreative);
        g.addProperty("useEnderPearl", BotSettings.useEnderPearl);
        g.addProperty("botDontLeave", BotSettings.botDontLeave);
        g.addProperty("botAdvancements", BotSettings.botAdvancements);
        g.addProperty("botLocatorBar", BotSettings.botLocatorBar);
        g.addProperty("lagMinimizer", BotSettings.lagMinimizer);
        g.addProperty("botSpawnMobs", BotSettings.botSpawnMobs);
        g.addProperty("witherDeathEffect", BotSettings.witherDeathEffect);
        g.addProperty("botSimulationDistance", BotSettings.botSimulationDistance);
        g.addProperty("spawnsPerTick", BotSettings.spawnsPerTick);
        g.addProperty("pearlChasing", BotSettings.pearlChasing);
        g.addProperty("botLeaveOnDeath", BotSettings.botLeaveOnDeath);
        g.addProperty("useScaffolding", BotSettings.useScaffolding);
        g.addProperty("chorusEscape", BotSettings.chorusEscape);
        g.addProperty("fireEscape", BotSettings.fireEscape);
        g.addProperty("shulkerSteal", BotSettings.shulkerSteal);
        g.addProperty("gameLogs", BotSettings.gameLogs.name());
        g.addProperty("namePool", BotSettings.namePool);
        // Stored as plain doubles; on load they pass through `dbl`, which keeps the current value
        // for non-numeric text but applies no range clamp.
        g.addProperty("nullPortalJamatopChance", BotSettings.nullPortalJamatopChance);
        g.addProperty("nullPortalCommanderChance", BotSettings.nullPortalCommanderChance);
        g.addProperty("nullPortalSpecialChance", BotSettings.nullPortalSpecialChance);
        g.addProperty("nullPortalCommanderKit", BotSettings.nullPortalCommanderKit);
        g.addProperty("nullPortalSpecialKit", BotSettings.nullPortalSpecialKit);
        g.addProperty("nullPortalLeader", BotSettings.nullPortalLeader);
        g.addProperty("nullPortalSpokeKit", BotSettings.nullPortalSpokeKit);
        // The value is a constant, not a setting, and `loadGlobal` only tests whether the key
        // exists. Any file written here therefore skips the branch that clears the commander and
        // special kits.
        g.addProperty("nullPortalKitsV", 2);   // on-disk LAYOUT version (not the setting) — see the LOAD migration
        g.addProperty("spreadout", BotSettings.spreadOut);
        g.addProperty("showtags", BotSettings.showTags);
        g.addProperty("shulkerregear", BotSettings.shulkerRegear);
        g.addProperty("enderchestregear", BotSettings.enderChestRegear);
        // Always written as true; its mere presence tells `loadGlobal` the default-on switch has
        // been applied, so the next load keeps whatever value the user chose, off included.
        g.addProperty("enderChestRegearDefaultedOn", true);   // marker: ender-chest regear defaults ON (one-time migration)
        // Same presence-only marker for vexNav; a file written by this method never triggers the
        // vexNav migration in `loadGlobal` or `loadTeamsInner`.
        g.addProperty("vexNavDefaultedOn", true);             // marker: vexnav pathfinding defaults ON (one-time migration)
        g.addProperty("webEscape", BotSettings.webEscape);
        g.addProperty("waterBucketClutch", BotSettings.waterBucketClutch);
        g.addProperty("hitWeb", BotSettings.hitWeb);
        g.addProperty("panicWeb", BotSettings.panicWeb);
        // Bot voice lines.
        g.addProperty("voiceLines", BotSettings.voiceLines);
        g.addProperty("voiceLineDistance", BotSettings.voiceLineDistance);
        g.addProperty("voiceLineVolume", BotSettings.voiceLineVolume);
        g.addProperty("riptideChase", BotSettings.riptideChase);
        g.addProperty("vexNav", BotSettings.vexNav);
        g.addProperty("pickupLoot", BotSettings.pickupLoot);
        g.addProperty("buildUpMinHeight", BotSettings.buildUpMinHeight);
        g.addProperty("botPing", BotSettings.botPing);
        g.addProperty("doBlockExplosion", BotSettings.doBlockExplosion);
        g.addProperty("speedNoJump", BotSettings.speedNoJump);
        g.addProperty("maceTotem", BotSettings.maceTotem);
        g.addProperty("chaseSpread", BotSettings.chaseSpread);
        g.addProperty("placeBlocksMoving", BotSettings.placeBlocksMoving);
        g.addProperty("lootPackRadius", BotSettings.lootPackRadius);
        g.addProperty("healingMode", BotSettings.healingMode.name());
        g.addProperty("offhandPreference", BotSettings.offhandPreference.name());
        g.addProperty("offhandTotemHearts", BotSettings.offhandTotemHearts);
        g.addProperty("strafeInCombo", BotSettings.strafeInCombo);
        // Global restock plan (item id → count).
        JsonObject plan = new JsonObject();
        // A null team name selects the global plan, matching `loadRestockPlan(g, null)` on load;
        // each item id becomes a property holding its count.
        tellarix.bot.ai.RestockPlan.view(null).forEach(plan::addProperty);
        g.add("restockPlan", plan);
        g.addProperty("cartDoctrine", BotSettings.cartDoctrine.name());
        // The spawn-area block is written only when a dimension is set. `loadGlobal` resets
        // `spawnAreaDim` to null when the key is missing, so clearing the area also survives a
        // restart.
        if (BotSettings.spawnAreaDim != null) {
            g.addProperty("spawnAreaDim", BotSettings.spawnAreaDim);
            g.addProperty("spawnAreaX1", BotSettings.spawnAreaX1);
            g.addProperty("spawnAreaY1", BotSettings.spawnAreaY1);
            g.addProperty("spawnAreaZ1", BotSettings.spawnAreaZ1);
            g.addProperty("spawnAreaX2", BotSettings.spawnAreaX2);
            g.addProperty("spawnAreaY2", BotSettings.spawnAreaY2);
            g.addProperty("spawnAreaZ2", BotSettings.spawnAreaZ2);
        }
        g.addProperty("useBows", BotSettings.useBows);
        g.addProperty("useOrbitalStrike", BotSettings.useOrbitalStrike);
        // Maps are saved unconditionally (even when empty); loadGlobal restores them.
        JsonObject styles = new JsonObject();
        // Per-name play styles are stored by constant name; on load an entry whose value is not an
        // exact constant name is dropped.
        for (java.util.Map.Entry<String, BotSettings.PlayStyle> e : BotSettings.playStyles.entrySet())
            styles.addProperty(e.getKey(), e.getValue().name());
        g.add("playStyles", styles);
        JsonObject botDiff = new JsonObject();
        // Each bot's parameter table is written through its own `writeTo` under the bot name, one
        // nested object per bot.
        BotSettings.botDifficulties.forEach((name, params) -> { JsonObject one = new JsonObject(); params.writeTo(one); botDiff.add(name, one); });
        g.add("botDifficulties", botDiff);
        g.addProperty("retreatHealthHearts", BotSettings.retreatHealthHearts);
        g.addProperty("kitPotionDoSplash", BotSettings.kitPotionDoSplash);
        g.addProperty("gotoMining", BotSettings.gotoMining);
        g.addProperty("advancedSpawn", BotSettings.advancedSpawn);
        g.addProperty("silentCommands", BotSettings.silentCommands);
        g.addProperty("ffaRandomDifficulties", BotSettings.ffaRandomDifficulties);
        g.addProperty("nullPortalJoinTeam", BotSettings.nullPortalJoinTeam);
        g.addProperty("nameTagColour", BotSettings.nameTagColour);
        g.addProperty("nullPortalTeam", BotSettings.nullPortalTeam);
        g.addProperty("nullPortalBreakAfterSpawn", BotSettings.nullPortalBreakAfterSpawn);
        g.addProperty("nullPortalSkin", BotSettings.nullPortalSkin);
        g.addProperty("riptideAnywhere", BotSettings.riptideAnywhere);
        g.addProperty("useElytraMace", BotSettings.useElytraMace);
        g.addProperty("useElytraSpear", BotSettings.useElytraSpear);
        g.addProperty("fastShieldCooldown", BotSettings.fastShieldCooldown);
        g.addProperty("shieldCooldown", BotSettings.shieldCooldown);
        g.addProperty("useSpearDash", BotSettings.useSpearDash);
        g.addProperty("useStunSlam", BotSettings.useStunSlam);
        g.addProperty("useWebDrain", BotSettings.useWebDrain);
        g.addProperty("webDrainChance", BotSettings.webDrainChance);
        g.addProperty("jumpResetChance", BotSettings.jumpResetChance);
        g.addProperty("counterStunChance", BotSettings.counterStunChance);
        g.addProperty("shieldOnMaceDive", BotSettings.shieldOnMaceDive);
        g.addProperty("usePearlCatch", BotSettings.usePearlCatch);
        g.addProperty("elytraGlide", BotSettings.elytraGlide);
        return g;
    }

    /**
     * Builds one object per team, keyed by team name: roster, target mode and relation lists
     * first, then the team's own copies of the global toggles, its restock plan, a nested tactics
     * object and the override list. Several team keys differ from their global counterparts
     * (spreadOut against spreadout, shulkerRegear against shulkerregear), so `loadTeamsInner` must
     * keep the team spellings.
     */
    private static JsonObject saveTeams() {
        JsonObject teams = new JsonObject();
        for (tellarix.team.TeamManager.BotTeam t : tellarix.team.TeamManager.allTeams()) {
            JsonObject tj = new JsonObject();
            // `toJsonTree` turns each name collection into a JSON array of strings;
            // `loadTeamsInner` reads them back with `getAsJsonArray` and `getAsString`.
            tj.add("bots", GSON.toJsonTree(t.getBotNames()));
            tj.add("players", GSON.toJsonTree(t.getPlayerNames()));
            // Stored by name; on load it goes through `enumVal` with NONE as the fallback, so a
            // missing or unknown mode resets the team to NONE rather than keeping its current
            // mode.
            tj.addProperty("mode", t.getMode().name());
            tj.add("targets", GSON.toJsonTree(t.getTargetNames()));
            tj.add("targetTeams", GSON.toJsonTree(t.getTargetTeamNames()));
            tj.add("allies", GSON.toJsonTree(t.getAllies()));
            // Everything below is saved unconditionally (not just "if non-default").
            tj.addProperty("revengeMode", t.revengeMode);
            tj.addProperty("nameTagColour", t.nameTagColour);   // shared team name-tag colour
            tj.addProperty("teamSkin", t.teamSkin);
            tj.addProperty("namePool", t.namePool);
            tj.addProperty("equipArmor", t.equipArmor);
            tj.addProperty("usePotions", t.usePotions);
            tj.addProperty("retreat", t.retreat);
            tj.addProperty("useCobwebs", t.useCobwebs);
            tj.addProperty("bunnyHopMode", t.bunnyHopMode.name());
            tj.addProperty("autoTarget", t.autoTarget);
            tj.addProperty("targetPlayers", t.targetPlayers);
            tj.addProperty("targetBots", t.targetBots);
            tj.addProperty("targetMobs", t.targetMobs);
            // Per-team difficulty: preset + the live parameters table and technique toggles.
            tj.addProperty("difficulty", t.difficulty.name());
            // As for the globals, `loadTeamsInner` builds a fresh preset table from "difficulty"
            // before reading this object over it.
            JsonObject tDiffParams = new JsonObject(); t.difficultyParams.writeTo(tDiffParams); tj.add("difficultyParams", tDiffParams);
            JsonObject tTech = new JsonObject(); t.techniques.writeTo(tTech); tj.add("techniques", tTech);
            JsonObject tRgc = new JsonObject(); t.randomGearConfig.writeTo(tRgc); tj.add("randomGearConfig", tRgc);
            tj.addProperty("useCarting", t.useCarting);
            tj.addProperty("bridgeMode", t.bridgeMode.name());
            tj.addProperty("attackRange", t.attackRange);
            tj.addProperty("cartMode", t.cartMode.name());
            tj.addProperty("ignoreCreative", t.ignoreCreative);
            tj.addProperty("useEnderPearl", t.useEnderPearl);
            tj.addProperty("pearlChasing", t.pearlChasing);
            tj.addProperty("botLeaveOnDeath", t.botLeaveOnDeath);
            tj.addProperty("useScaffolding", t.useScaffolding);
            tj.addProperty("chorusEscape", t.chorusEscape);
            tj.addProperty("fireEscape", t.fireEscape);
            tj.addProperty("shulkerSteal", t.shulkerSteal);
            tj.addProperty("spreadOut", t.spreadOut);
            tj.addProperty("shulkerRegear", t.shulkerRegear);
            tj.addProperty("enderChestRegear", t.enderChestRegear);
            tj.addProperty("webEscape", t.webEscape);
            tj.addProperty("waterBucketClutch", t.waterBucketClutch);
            tj.addProperty("hitWeb", t.hitWeb);
            tj.addProperty("panicWeb", t.panicWeb);
            tj.addProperty("voiceLines", t.voiceLines);
            tj.addProperty("riptideChase", t.riptideChase);
            tj.addProperty("vexNav", t.vexNav);
            tj.addProperty("pickupLoot", t.pickupLoot);
            tj.addProperty("buildUpMinHeight", t.buildUpMinHeight);
            tj.addProperty("botPing", t.botPing);
            tj.addProperty("doBlockExplosion", t.doBlockExplosion);
            tj.addProperty("speedNoJump", t.speedNoJump);
            tj.addProperty("maceTotem", t.maceTotem);
            tj.addProperty("chaseSpread", t.chaseSpread);
            tj.addProperty("placeBlocksMoving", t.placeBlocksMoving);
            tj.addProperty("lootPackRadius", t.lootPackRadius);
            tj.addProperty("healingMode", t.healingMode.name());
            tj.addProperty("offhandPreference", t.offhandPreference.name());
            tj.addProperty("offhandTotemHearts", t.offhandTotemHearts);
            tj.addProperty("strafeInCombo", t.strafeInCombo);
            // Per-team restock plan.
            JsonObject tplan = new JsonObject();
            // Keyed by team name, and reloaded with `team.getName()`, so the plan follows the
            // team's name.
            tellarix.bot.ai.RestockPlan.view(t.getName()).forEach(tplan::addProperty);
            tj.add("restockPlan", tplan);
            tj.addProperty("cartDoctrine", t.cartDoctrine.name());
            // The team's tactics sub-object, saved whole (enums as names).
            JsonObject tac = new JsonObject();
            // Enum fields in tactics are stored by name and read back with the case-insensitive
            // `enumOr`.
            tac.addProperty("formation", t.tactics.formation.name());
            tac.addProperty("formationSize", t.tactics.formationSize);
            tac.addProperty("spacing", t.tactics.spacing);
            // Always true when written; `loadTeamsInner` changes spacing only when this key is
            // absent, so a deliberate 1.5 saved from here stays 1.5.
            tac.addProperty("spacingMigrated", true);   // 1.5 → 2.0 migration marker (see LOAD below)
            tac.addProperty("movementSpeed", t.tactics.movementSpeed);
            tac.addProperty("boss", t.tactics.boss);
            tac.addProperty("protectBoss", t.tactics.protectBoss);
            tac.addProperty("focusBossTarget", t.tactics.focusBossTarget);
            tac.addProperty("followBoss", t.tactics.followBoss);
            tac.addProperty("maintainFormation", t.tactics.maintainFormation);
            tac.addProperty("retreatWhenLow", t.tactics.retreatWhenLow);
            tac.addProperty("shieldBehaviour", t.tactics.shieldBehaviour.name());
            tac.addProperty("rangedPositioning", t.tactics.rangedPositioning.name());
            tac.addProperty("targetPriority", t.tactics.targetPriority.name());
            tac.addProperty("regroupDistance", t.tactics.regroupDistance);
            tac.addProperty("maxDistanceFromBoss", t.tactics.maxDistanceFromBoss);
            tac.addProperty("hornPlayer", t.tactics.hornPlayer);
            tac.addProperty("hornType", t.tactics.hornType);
            tac.addProperty("hornFormation", t.tactics.hornFormation.name());
            tj.add("tactics", tac);
            tj.addProperty("useBows", t.useBows);
            tj.addProperty("useOrbitalStrike", t.useOrbitalStrike);
            tj.addProperty("retreatHealthHearts", t.retreatHealthHearts);
            tj.addProperty("wanderWhenIdle", t.wanderWhenIdle);
            tj.addProperty("riptideAnywhere", t.riptideAnywhere);
            tj.addProperty("useElytraMace", t.useElytraMace);
            tj.addProperty("useElytraSpear", t.useElytraSpear);
            tj.addProperty("fastShieldCooldown", t.fastShieldCooldown);
            tj.addProperty("shieldCooldown", t.shieldCooldown);
            tj.addProperty("useSpearDash", t.useSpearDash);
            tj.addProperty("useStunSlam", t.useStunSlam);
            tj.addProperty("useWebDrain", t.useWebDrain);
            tj.addProperty("webDrainChance", t.webDrainChance);
            tj.addProperty("jumpResetChance", t.jumpResetChance);
            tj.addProperty("counterStunChance", t.counterStunChance);
            tj.addProperty("shieldOnMaceDive", t.shieldOnMaceDive);
            tj.addProperty("usePearlCatch", t.usePearlCatch);
            tj.addProperty("elytraGlide", t.elytraGlide);
            // Which settings this team overrides (sorted for a stable file).
            tj.add("overridden", GSON.toJsonTree(t.overriddenSettings.stream().sorted().toList()));
            // A later `teams.add` with the same name would replace the earlier entry, so the file
            // holds one object per distinct team name.
            teams.add(t.getName(), tj);
        }
        return teams;
    }

    /**
     * Reads the settings file (if present) and restores the global settings and teams, then
     * rebalances team targets. On failure the file is backed up and saving is refused for the
     * session.
     */
    public static void load(MinecraftServer server) {
        // Reset first, so a successful load re-enables saving. The missing-file return below also
        // leaves saving allowed, and the first save then creates a new file.
        loadFailed = false;
        Path file = settingsFile(server);
        // With no file nothing is read and no rebalance runs; every setting keeps its in-memory
        // default.
        if (!Files.exists(file)) return;
        try {
            // Malformed JSON throws from the parser, and a root that is not an object throws from
            // `getAsJsonObject`; both are `RuntimeException`s and end in the catch below.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Global before teams: `loadGlobal` sets `migratingEnderRegear` and `migratingVexNav`,
            // which `loadTeamsInner` reads. Without a "global" section those flags keep whatever
            // the previous load left, false on the first load.
            if (root.has("global")) loadGlobal(root.getAsJsonObject("global"));
            if (root.has("teams")) loadTeams(root.getAsJsonObject("teams"));
            // Runs only after both sections have been applied, so the rebalance works from the
            // loaded teams and settings; an exception in either section skips it.
            tellarix.team.TeamManager.setRebalanceServer(server);
            tellarix.team.TeamTargetBalancer.rebalanceAll(server);
            LOGGER.info("[TellaRix] Settings loaded from {}", file);
        } catch (IOException | RuntimeException e) {
            // Fields already assigned before the exception stay applied in memory. Saving is
            // blocked by the flag below, so that partial state never reaches the file.
            LOGGER.error("[TellaRix] Failed to load settings from {}", file, e);
            loadFailed = true;
            // Preserve the unreadable file before save() can overwrite it with the defaults.
            try {
                // The millisecond timestamp keeps repeated failures from overwriting each other's
                // backups; `REPLACE_EXISTING` matters only if two backups land in the same
                // millisecond.
                Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.error("[TellaRix] Copied the unreadable settings file to {}", backup);
            } catch (IOException copyErr) {
                // Even if the copy fails, `loadFailed` is already true, so `save` still leaves the
                // unreadable original untouched.
                LOGGER.error("[TellaRix] Could not back up {}", file, copyErr);
            }
        }
    }

    /**
     * Assigns each global field from a reader that falls back to the current value, so a missing
     * key leaves that field unchanged. The order is significant in several places: the preset
     * before its parameter table, the flat technique booleans before the techniques object, each
     * migration marker after the value it may override, and the per-bot difficulties after the
     * global parameter table they are copied from.
     */
    private static void loadGlobal(JsonObject g) {
        BotSettings.equipArmor = bool(g, "equipArmor", BotSettings.equipArmor);
        BotSettings.usePotions = bool(g, "usePotions", BotSettings.usePotions);
        BotSettings.revengeMode = bool(g, "revengeMode", BotSettings.revengeMode);
        BotSettings.retreat = bool(g, "retreat", BotSettings.retreat);
        BotSettings.useCobwebs = bool(g, "useCobwebs", BotSettings.useCobwebs);
        // `enumVal` matches the constant name exactly; a value that is not a constant name keeps
        // the current mode.
        BotSettings.bunnyHopMode = enumVal(g, "bunnyHopMode", BotSettings.BunnyHopMode.class, BotSettings.bunnyHopMode);
        BotSettings.autoTarget = bool(g, "autoTarget", BotSettings.autoTarget);
        BotSettings.targetPlayers = bool(g, "targetPlayers", BotSettings.targetPlayers);
        BotSettings.targetBots = bool(g, "targetBots", BotSettings.targetBots);
        BotSettings.targetMobs = bool(g, "targetMobs", BotSettings.targetMobs);
        // Difficulty preset FIRST (it resets the params table), then the saved params re-apply on top.
        BotSettings.difficulty = enumVal(g, "difficulty", BotSettings.Difficulty.class, BotSettings.difficulty);
        // `forPreset` replaces the whole table object, so in-memory tuning from before the load is
        // dropped, and the saved object below is applied to a fresh preset table rather than to
        // stale values.
        BotSettings.difficultyParams = DifficultyParams.forPreset(BotSettings.difficulty);
        if (g.has("difficultyParams") && g.get("difficultyParams").isJsonObject())
            BotSettings.difficultyParams.readFrom(g.getAsJsonObject("difficultyParams"));
        // Older saves stored these as flat booleans; the techniques object, if present, is read over them.
        BotSettings.techniques.spearDash = bool(g, "useSpearDash", BotSettings.techniques.spearDash);
        BotSettings.techniques.stunSlam = bool(g, "useStunSlam", BotSettings.techniques.stunSlam);
        BotSettings.techniques.pearlCatch = bool(g, "usePearlCatch", BotSettings.techniques.pearlCatch);
        BotSettings.techniques.pearlCatchGlide = bool(g, "elytraGlide", BotSettings.techniques.pearlCatchGlide);
        // Read after the flat booleans, so when the file has both forms the nested object's values
        // win.
        if (g.has("techniques") && g.get("techniques").isJsonObject())
            BotSettings.techniques.readFrom(g.getAsJsonObject("techniques"));
        // Unlike `difficultyParams`, the gear configs are not rebuilt; `readFrom` is applied to
        // the existing objects in place.
        if (g.has("randomGearConfig") && g.get("randomGearConfig").isJsonObject())
            BotSettings.randomGearConfig.readFrom(g.getAsJsonObject("randomGearConfig"));
        if (g.has("randomChestLootConfig") && g.get("randomChestLootConfig").isJsonObject())
            BotSettings.randomChestLootConfig.readFrom(g.getAsJsonObject("randomChestLootConfig"));
        // An old save's flat stunSlamChance overrides the preset-derived value.
        if (g.has("stunSlamChance")) BotSettings.difficultyParams.stunSlamChance =
                percent(g, "stunSlamChance", BotSettings.difficultyParams.stunSlamChance);
        BotSettings.useCarting = bool(g, "useCarting", BotSettings.useCarting);
        BotSettings.bridgeMode = enumVal(g, "bridgeMode", BotSettings.BridgeMode.class, BotSettings.bridgeMode);
        // Read directly rather than through `dbl`, so a non-numeric value throws and sends `load`
        // into its failure path instead of keeping the fallback; no range clamp is applied.
        if (g.has("attackRange")) BotSettings.attackRange = g.get("attackRange").getAsDouble();
        // The file key is "statsOn" while the field is `statsEnabled`, matching the spelling in
        // `saveGlobal`.
        BotSettings.statsEnabled = bool(g, "statsOn", BotSettings.statsEnabled);
        // Play-style weights (non-negative integers; a missing key keeps its current value).
        if (g.has("playStyleChances") && g.get("playStyleChances").isJsonObject()) {
            JsonObject psc = g.getAsJsonObject("playStyleChances");
            // Iterating the enum rather than the JSON keys means unknown keys are ignored and any
            // constant missing from the file keeps its weight; a stored -3 becomes 0 through
            // `Math.max`.
            for (BotSettings.PlayStyle st : BotSettings.PlayStyle.values())
                if (psc.has(st.name())) BotSettings.playStyleChances.put(st, Math.max(0, psc.get(st.name()).getAsInt()));
        }
        BotSettings.cartMode = enumVal(g, "cartMode", BotSettings.CartMode.class, BotSettings.cartMode);
        BotSettings.wanderWhenIdle = bool(g, "wanderWhenIdle", BotSettings.wanderWhenIdle);
        BotSettings.ignoreCreative = bool(g, "ignoreCreative", BotSettings.ignoreCreative);
        BotSettings.useEnderPearl = bool(g, "useEnderPearl", BotSettings.useEnderPearl);
        BotSettings.botDontLeave = bool(g, "botDontLeave", BotSettings.botDontLeave);
        BotSettings.botAdvancements = bool(g, "botAdvancements", BotSettings.botAdvancements);
        BotSettings.botLocatorBar = bool(g, "botLocatorBar", BotSettings.botLocatorBar);
        // The OR forces the field on when `LagMinimizer.CAN_TURN_OFF` is false. For example, a
        // file with false and `CAN_TURN_OFF` false loads as true, and so does a missing key.
        BotSettings.lagMinimizer = bool(g, "lagMinimizer", BotSettings.lagMinimizer) || !tellarix.perf.LagMinimizer.CAN_TURN_OFF;
        BotSettings.botSpawnMobs = bool(g, "botSpawnMobs", BotSettings.botSpawnMobs);
        BotSettings.witherDeathEffect = bool(g, "witherDeathEffect", BotSettings.witherDeathEffect);
        // Clamp loaded values, since the save file is hand-editable.
        BotSettings.botSimulationDistance = g.has("botSimulationDistance") ? Math.clamp(g.get("botSimulationDistance").getAsInt(), 0, 32) : BotSettings.botSimulationDistance;
        // Both this clamp and the one on the line above bound hand-edited values: a stored 50
        // becomes 20 and -4 becomes 0. Non-numeric text makes `getAsInt` throw, which fails the
        // whole load rather than falling back.
        BotSettings.spawnsPerTick = g.has("spawnsPerTick") ? Math.clamp(g.get("spawnsPerTick").getAsInt(), 0, 20) : BotSettings.spawnsPerTick;
        BotSettings.pearlChasing = bool(g, "pearlChasing", BotSettings.pearlChasing);
        BotSettings.botLeaveOnDeath = bool(g, "botLeaveOnDeath", BotSettings.botLeaveOnDeath);
        BotSettings.useScaffolding = bool(g, "useScaffolding", BotSettings.useScaffolding);
        BotSettings.chorusEscape = bool(g, "chorusEscape", BotSettings.chorusEscape);
        BotSettings.fireEscape = bool(g, "fireEscape", BotSettings.fireEscape);
        BotSettings.shulkerSteal = bool(g, "shulkerSteal", BotSettings.shulkerSteal);
        BotSettings.gameLogs = enumVal(g, "gameLogs", BotSettings.GameLogs.class, BotSettings.gameLogs);
        // Taken as is, so an empty string is accepted here, unlike `nameTagColour` and
        // `nullPortalTeam` further down, which skip blank values.
        if (g.has("namePool")) BotSettings.namePool = g.get("namePool").getAsString();
        BotSettings.nullPortalJamatopChance = dbl(g, "nullPortalJamatopChance", BotSettings.nullPortalJamatopChance);
        BotSettings.nullPortalCommanderChance = dbl(g, "nullPortalCommanderChance", BotSettings.nullPortalCommanderChance);
        BotSettings.nullPortalSpecialChance = dbl(g, "nullPortalSpecialChance", BotSettings.nullPortalSpecialChance);
        if (g.has("nullPortalCommanderKit")) BotSettings.nullPortalCommanderKit = g.get("nullPortalCommanderKit").getAsString();
        if (g.has("nullPortalSpecialKit")) BotSettings.nullPortalSpecialKit = g.get("nullPortalSpecialKit").getAsString();
        // One-time kit layout migration: saves without the layout version drop the commander/special kits.
        if (!g.has("nullPortalKitsV")) {
            // Runs only when the layout-version key is absent, and clears both kit names even
            // though the lines above just read them; since `saveGlobal` always writes the key,
            // this branch stops firing after the next save.
            BotSettings.nullPortalCommanderKit = "";
            BotSettings.nullPortalSpecialKit = "";
        }
        if (g.has("nullPortalLeader")) {    // anything other than "spoke" loads as the jamatop default
            String l = g.get("nullPortalLeader").getAsString();
            // `equalsIgnoreCase` does not trim: "SPOKE" loads as "spoke", but "spoke " with a
            // trailing space loads as "jamatop".
            BotSettings.nullPortalLeader = "spoke".equalsIgnoreCase(l) ? "spoke" : "jamatop";
        }
        // The spoke kit is read after the kit migration and is not cleared by it.
        if (g.has("nullPortalSpokeKit")) BotSettings.nullPortalSpokeKit = g.get("nullPortalSpokeKit").getAsString();
        // Lowercase file keys here and on the next three lines, matching `saveGlobal`.
        BotSettings.spreadOut = bool(g, "spreadout", BotSettings.spreadOut);
        BotSettings.showTags = bool(g, "showtags", BotSettings.showTags);
        BotSettings.shulkerRegear = bool(g, "shulkerregear", BotSettings.shulkerRegear);
        BotSettings.enderChestRegear = bool(g, "enderchestregear", BotSettings.enderChestRegear);
        // One-time migration for the ender-chest-regear default-on flip: a save without the marker
        // gets it turned on for this world and (in loadTeamsInner) its teams.
        migratingEnderRegear = !g.has("enderChestRegearDefaultedOn");
        // Forced on whatever the file said, false included; the flag stays set for
        // `loadTeamsInner`, which turns the same setting on for every team it loads.
        if (migratingEnderRegear) {
            BotSettings.enderChestRegear = true;
            tellarix.TellaRix.LOGGER.info("[TellaRix] enderchestregear is now on by default — turning it on for this world (and its teams). "
                + "Turn it off with /tellarix settings enderchestregear false.");
        }
        BotSettings.webEscape = bool(g, "webEscape", BotSettings.webEscape);
        BotSettings.waterBucketClutch = bool(g, "waterBucketClutch", BotSettings.waterBucketClutch);
        BotSettings.hitWeb = bool(g, "hitWeb", BotSettings.hitWeb);
        BotSettings.panicWeb = bool(g, "panicWeb", BotSettings.panicWeb);
        BotSettings.voiceLines = bool(g, "voiceLines", BotSettings.voiceLines);
        BotSettings.voiceLineDistance = g.has("voiceLineDistance") ? Math.clamp(g.get("voiceLineDistance").getAsInt(), 4, 256) : BotSettings.voiceLineDistance;
        BotSettings.voiceLineVolume = g.has("voiceLineVolume") ? Math.clamp(g.get("voiceLineVolume").getAsInt(), 0, 100) : BotSettings.voiceLineVolume;
        BotSettings.riptideChase = bool(g, "riptideChase", BotSettings.riptideChase);
        BotSettings.vexNav = bool(g, "vexNav", BotSettings.vexNav);
        // One-time migration: vexnav pathfinding defaults ON — a save without the marker that has it
        // off flips to on; its teams are turned on in loadTeamsInner.
        migratingVexNav = !g.has("vexNavDefaultedOn");
        // The global flip and its log line happen only when vexNav was off, but `migratingVexNav`
        // depends only on the marker, so teams are forced on even if the global value was already
        // on.
        if (migratingVexNav && !BotSettings.vexNav) {
            BotSettings.vexNav = true;
            tellarix.TellaRix.LOGGER.info("[TellaRix] vexnav pathfinding is now on by default — turning it on for this world (and its teams). "
                + "Turn it off with /tellarix settings vexnav false.");
        }
        BotSettings.pickupLoot = bool(g, "pickupLoot", BotSettings.pickupLoot);
        BotSettings.buildUpMinHeight = dbl(g, "buildUpMinHeight", BotSettings.buildUpMinHeight);
        // Read as a double, clamped to 0..5000, then truncated by the cast: 9000 → 5000, -20 → 0,
        // 120.7 → 120.
        BotSettings.botPing = (int) Math.max(0, Math.min(5000, dbl(g, "botPing", BotSettings.botPing)));   // clamp hand-edited values
        BotSettings.doBlockExplosion = bool(g, "doBlockExplosion", BotSettings.doBlockExplosion);
        BotSettings.speedNoJump = bool(g, "speedNoJump", BotSettings.speedNoJump);
        BotSettings.maceTotem = bool(g, "maceTotem", BotSettings.maceTotem);
        BotSettings.chaseSpread = bool(g, "chaseSpread", BotSettings.chaseSpread);
        BotSettings.placeBlocksMoving = bool(g, "placeBlocksMoving", BotSettings.placeBlocksMoving);
        BotSettings.lootPackRadius = dbl(g, "lootPackRadius", BotSettings.lootPackRadius);
        // `enumOr` upper-cases before matching, so a lowercase constant name loads for this and
        // the next few enum fields but falls back for fields read through `enumVal`.
        BotSettings.healingMode = enumOr(g, "healingMode", BotSettings.HealingMode.class, BotSettings.healingMode);
        BotSettings.offhandPreference = enumOr(g, "offhandPreference", BotSettings.OffhandPreference.class, BotSettings.offhandPreference);
        BotSettings.offhandTotemHearts = dbl(g, "offhandTotemHearts", BotSettings.offhandTotemHearts);
        BotSettings.strafeInCombo = bool(g, "strafeInCombo", BotSettings.strafeInCombo);
        // A null team name targets the global plan; if "restockPlan" is missing or not an object,
        // the plan in memory is left alone.
        loadRestockPlan(g, null);
        BotSettings.cartDoctrine = enumOr(g, "cartDoctrine", BotSettings.CartDoctrine.class, BotSettings.cartDoctrine);
        // Unlike most fields, a missing key resets the dimension to null instead of keeping the
        // current value; when it is set, each missing coordinate becomes 0, not its current value.
        BotSettings.spawnAreaDim = g.has("spawnAreaDim") ? g.get("spawnAreaDim").getAsString() : null;
        if (BotSettings.spawnAreaDim != null) {
            BotSettings.spawnAreaX1 = dbl(g, "spawnAreaX1", 0); BotSettings.spawnAreaY1 = dbl(g, "spawnAreaY1", 0); BotSettings.spawnAreaZ1 = dbl(g, "spawnAreaZ1", 0);
            BotSettings.spawnAreaX2 = dbl(g, "spawnAreaX2", 0); BotSettings.spawnAreaY2 = dbl(g, "spawnAreaY2", 0); BotSettings.spawnAreaZ2 = dbl(g, "spawnAreaZ2", 0);
        }
        BotSettings.useBows = bool(g, "useBows", BotSettings.useBows);
        BotSettings.useOrbitalStrike = bool(g, "useOrbitalStrike", BotSettings.useOrbitalStrike);
        // Cleared first, so a bot absent from the file loses its entry. Each entry starts from a
        // copy of the global table loaded above, and the saved object is read over it; entries
        // that are not objects are skipped.
        BotSettings.botDifficulties.clear();
        if (g.has("botDifficulties") && g.get("botDifficulties").isJsonObject())
            for (java.util.Map.Entry<String, JsonElement> e : g.getAsJsonObject("botDifficulties").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                DifficultyParams p = BotSettings.difficultyParams.copy();
                p.readFrom(e.getValue().getAsJsonObject());
                BotSettings.botDifficulties.put(e.getKey(), p);
            }
        // Rebuilt from scratch; a value that is not an exact constant name throws inside the loop
        // and that single entry is dropped.
        BotSettings.playStyles.clear();
        if (g.has("playStyles") && g.get("playStyles").isJsonObject())
            for (java.util.Map.Entry<String, JsonElement> e : g.getAsJsonObject("playStyles").entrySet()) {
                try { BotSettings.playStyles.put(e.getKey(), BotSettings.PlayStyle.valueOf(e.getValue().getAsString())); }
                catch (RuntimeException ignored) {}
            }
        // Called once after the map is fully rebuilt, including when it ends up empty.
        BotSettings.reindexPlayStyles();
        BotSettings.retreatHealthHearts = dbl(g, "retreatHealthHearts", BotSettings.retreatHealthHearts);
        BotSettings.kitPotionDoSplash = bool(g, "kitPotionDoSplash", BotSettings.kitPotionDoSplash);
        BotSettings.gotoMining = bool(g, "gotoMining", BotSettings.gotoMining);
        BotSettings.advancedSpawn = bool(g, "advancedSpawn", BotSettings.advancedSpawn);
        BotSettings.silentCommands = bool(g, "silentCommands", BotSettings.silentCommands);
        BotSettings.ffaRandomDifficulties = bool(g, "ffaRandomDifficulties", BotSettings.ffaRandomDifficulties);
        BotSettings.nullPortalJoinTeam = bool(g, "nullPortalJoinTeam", BotSettings.nullPortalJoinTeam);
        BotSettings.nullPortalBreakAfterSpawn = bool(g, "nullPortalBreakAfterSpawn", BotSettings.nullPortalBreakAfterSpawn);
        BotSettings.nullPortalSkin = bool(g, "nullPortalSkin", BotSettings.nullPortalSkin);
        // A missing or blank value keeps the current colour, and the same rule applies to
        // `nullPortalTeam` below.
        if (g.has("nameTagColour") && !g.get("nameTagColour").getAsString().isBlank())
            BotSettings.nameTagColour = g.get("nameTagColour").getAsString();
        if (g.has("nullPortalTeam") && !g.get("nullPortalTeam").getAsString().isBlank())
            BotSettings.nullPortalTeam = g.get("nullPortalTeam").getAsString();
        BotSettings.riptideAnywhere = bool(g, "riptideAnywhere", BotSettings.riptideAnywhere);
        // Techniques + supercharge toggles (old saves without them keep the current values).
        BotSettings.useElytraMace = bool(g, "useElytraMace", BotSettings.useElytraMace);
        BotSettings.useElytraSpear = bool(g, "useElytraSpear", BotSettings.useElytraSpear);
        BotSettings.fastShieldCooldown = bool(g, "fastShieldCooldown", BotSettings.fastShieldCooldown);
        // Passes through `shieldSeconds`: a stored -5 becomes -1, 90 becomes 60, and 12.5 stays
        // 12.5.
        BotSettings.shieldCooldown = shieldSeconds(dbl(g, "shieldCooldown", BotSettings.shieldCooldown));
        // The same keys were read into the techniques fields above; both copies end up with the
        // file value, and the nested techniques object affects only those technique fields.
        BotSettings.useSpearDash = bool(g, "useSpearDash", BotSettings.useSpearDash);
        BotSettings.useStunSlam = bool(g, "useStunSlam", BotSettings.useStunSlam);
        BotSettings.useWebDrain = bool(g, "useWebDrain", BotSettings.useWebDrain);
        // `percent` clamps to 0..100: 150 becomes 100 and -10 becomes 0; non-numeric text throws
        // and fails the load.
        BotSettings.webDrainChance = percent(g, "webDrainChance", BotSettings.webDrainChance);
        BotSettings.jumpResetChance = percent(g, "jumpResetChance", BotSettings.jumpResetChance);
        BotSettings.counterStunChance = percent(g, "counterStunChance", BotSettings.counterStunChance);
        BotSettings.shieldOnMaceDive = bool(g, "shieldOnMaceDive", BotSettings.shieldOnMaceDive);
        BotSettings.usePearlCatch = bool(g, "usePearlCatch", BotSettings.usePearlCatch);
        BotSettings.elytraGlide = bool(g, "elytraGlide", BotSettings.elytraGlide);
    }

    /**
     * Keeps `TeamManager.loadingFromDisk` true for the whole team pass; the finally block clears
     * it even when an entry throws, so a failed load never leaves the flag set.
     */
    private static void loadTeams(JsonObject teamsObj) {
        tellarix.team.TeamManager.loadingFromDisk = true;
        try { loadTeamsInner(teamsObj); }
        finally { tellarix.team.TeamManager.loadingFromDisk = false; }
    }

    private static void loadTeamsInner(JsonObject teamsObj) {
        // Teams are processed in file order, and each entry sets the roster before anything else.
        // If an entry throws, teams handled before it stay applied and later ones are not read.
        for (java.util.Map.Entry<String, JsonElement> entry : teamsObj.entrySet()) {
            String name = entry.getKey();
            // An entry that is not an object makes `getAsJsonObject` throw, which sends `load`
            // into its failure path.
            JsonObject tj = entry.getValue().getAsJsonObject();

            List<String> bots = new ArrayList<>();
            // When "bots" is absent, an empty list is still passed, so the team's bot roster is
            // set to empty.
            if (tj.has("bots")) for (JsonElement e : tj.getAsJsonArray("bots")) bots.add(e.getAsString());
            tellarix.team.TeamManager.setTeamBots(name, bots);

            // Roster players; old saves lack the key.
            if (tj.has("players")) {
                // Players are set only when the key exists; a missing key leaves the current
                // player roster as it is.
                List<String> players = new ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("players")) players.add(e.getAsString());
                tellarix.team.TeamManager.setTeamPlayers(name, players);
            }

            // Falls back to NONE, not to the team's current mode, when the key is missing or holds
            // an unknown name.
            tellarix.team.TeamManager.TargetMode mode = enumVal(tj, "mode", tellarix.team.TeamManager.TargetMode.class, tellarix.team.TeamManager.TargetMode.NONE);
            tellarix.team.TeamManager.setMode(name, mode);
            if (tj.has("targets")) {
                List<String> targets = new ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("targets")) targets.add(e.getAsString());
                // Targets are applied only in SPECIFIC mode and only when non-empty; in any other
                // mode the list is read and discarded.
                if (mode == tellarix.team.TeamManager.TargetMode.SPECIFIC && !targets.isEmpty()) tellarix.team.TeamManager.setTargets(name, targets);
            }
            if (tj.has("targetTeams")) {
                List<String> targetTeams = new ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("targetTeams")) targetTeams.add(e.getAsString());
                // Example: mode SPECIFIC with a non-empty "targetTeams" list applies nothing from
                // it; team targets are set only in SPECIFIC_TEAMS mode.
                if (mode == tellarix.team.TeamManager.TargetMode.SPECIFIC_TEAMS && !targetTeams.isEmpty()) tellarix.team.TeamManager.setTargetTeams(name, targetTeams);
            }
            if (tj.has("allies")) {
                List<String> allies = new ArrayList<>();
                for (JsonElement e : tj.getAsJsonArray("allies")) allies.add(e.getAsString());
                tellarix.team.TeamManager.loadAllies(name, allies);
            }

            tellarix.team.TeamManager.BotTeam team = tellarix.team.TeamManager.get(name);
            // If no team exists under this name after the roster calls, every per-team setting
            // below is skipped for this entry.
            if (team != null) {
                team.revengeMode = bool(tj, "revengeMode", team.revengeMode);
                // A missing or blank colour keeps the current one; the skin and name pool below
                // follow the same rule.
                if (tj.has("nameTagColour") && !tj.get("nameTagColour").getAsString().isBlank())
                    team.nameTagColour = tj.get("nameTagColour").getAsString();
                if (tj.has("teamSkin") && !tj.get("teamSkin").getAsString().isBlank())
                    team.teamSkin = tj.get("teamSkin").getAsString();
                if (tj.has("namePool") && !tj.get("namePool").getAsString().isBlank())
                    team.namePool = tj.get("namePool").getAsString();
                team.equipArmor = bool(tj, "equipArmor", team.equipArmor);
                team.usePotions = bool(tj, "usePotions", team.usePotions);
                team.retreat = bool(tj, "retreat", team.retreat);
                team.useCobwebs = bool(tj, "useCobwebs", team.useCobwebs);
                team.bunnyHopMode = enumVal(tj, "bunnyHopMode", BotSettings.BunnyHopMode.class, team.bunnyHopMode);
                team.autoTarget = bool(tj, "autoTarget", team.autoTarget);
                team.targetPlayers = bool(tj, "targetPlayers", team.targetPlayers);
                team.targetBots = bool(tj, "targetBots", team.targetBots);
                team.targetMobs = bool(tj, "targetMobs", team.targetMobs);
                // Difficulty preset FIRST (resets the params table), then the saved params/toggles
                // re-apply on top. Old flat booleans are read before the techniques object.
                team.difficulty = enumVal(tj, "difficulty", BotSettings.Difficulty.class, team.difficulty);
                // As in `loadGlobal`, the preset table is rebuilt before the saved parameters are
                // read over it; here the technique flags, then the techniques object, are read
                // before the parameters, and each block writes separate fields.
                team.difficultyParams = DifficultyParams.forPreset(team.difficulty);
                team.techniques.spearDash = bool(tj, "useSpearDash", team.techniques.spearDash);
                team.techniques.stunSlam = bool(tj, "useStunSlam", team.techniques.stunSlam);
                team.techniques.pearlCatch = bool(tj, "usePearlCatch", team.techniques.pearlCatch);
                team.techniques.pearlCatchGlide = bool(tj, "elytraGlide", team.techniques.pearlCatchGlide);
                if (tj.has("techniques") && tj.get("techniques").isJsonObject())
                    team.techniques.readFrom(tj.getAsJsonObject("techniques"));
                if (tj.has("difficultyParams") && tj.get("difficultyParams").isJsonObject())
                    team.difficultyParams.readFrom(tj.getAsJsonObject("difficultyParams"));
                if (tj.has("randomGearConfig") && tj.get("randomGearConfig").isJsonObject())
                    team.randomGearConfig.readFrom(tj.getAsJsonObject("randomGearConfig"));
                // An old save's flat stunSlamChance overrides the preset value (see loadGlobal).
                if (tj.has("stunSlamChance")) team.difficultyParams.stunSlamChance =
                    percent(tj, "stunSlamChance", team.difficultyParams.stunSlamChance);
                team.useCarting = bool(tj, "useCarting", team.useCarting);
                team.bridgeMode = enumVal(tj, "bridgeMode", BotSettings.BridgeMode.class, team.bridgeMode);
                if (tj.has("attackRange")) team.attackRange = tj.get("attackRange").getAsDouble();
                team.cartMode = enumVal(tj, "cartMode", BotSettings.CartMode.class, team.cartMode);
                team.ignoreCreative = bool(tj, "ignoreCreative", team.ignoreCreative);
                team.useEnderPearl = bool(tj, "useEnderPearl", team.useEnderPearl);
                team.pearlChasing = bool(tj, "pearlChasing", team.pearlChasing);
                team.botLeaveOnDeath = bool(tj, "botLeaveOnDeath", team.botLeaveOnDeath);
                team.useScaffolding = bool(tj, "useScaffolding", team.useScaffolding);
                team.chorusEscape = bool(tj, "chorusEscape", team.chorusEscape);
                team.fireEscape = bool(tj, "fireEscape", team.fireEscape);
                team.shulkerSteal = bool(tj, "shulkerSteal", team.shulkerSteal);
                team.spreadOut = bool(tj, "spreadOut", team.spreadOut);
                team.shulkerRegear = bool(tj, "shulkerRegear", team.shulkerRegear);
                // Read from the file first; the migration line after it overrides this value to
                // true when the global pass found no marker.
                team.enderChestRegear = bool(tj, "enderChestRegear", team.enderChestRegear);
                // The one-time default-on migration applies to teams too.
                if (migratingEnderRegear) team.enderChestRegear = true;
                team.webEscape = bool(tj, "webEscape", team.webEscape);
                team.waterBucketClutch = bool(tj, "waterBucketClutch", team.waterBucketClutch);
                team.hitWeb = bool(tj, "hitWeb", team.hitWeb);
                team.panicWeb = bool(tj, "panicWeb", team.panicWeb);
                team.voiceLines = bool(tj, "voiceLines", team.voiceLines);
                team.riptideChase = bool(tj, "riptideChase", team.riptideChase);
                team.vexNav = bool(tj, "vexNav", team.vexNav);
                if (migratingVexNav) team.vexNav = true;   // one-time default-on migration for teams too
                team.pickupLoot = bool(tj, "pickupLoot", team.pickupLoot);
                team.buildUpMinHeight = dbl(tj, "buildUpMinHeight", team.buildUpMinHeight);
                // Same clamp and truncation as the global `botPing`: 9000 → 5000, 120.7 → 120.
                team.botPing = (int) Math.max(0, Math.min(5000, dbl(tj, "botPing", team.botPing)));   // clamp hand-edited values
                team.doBlockExplosion = bool(tj, "doBlockExplosion", team.doBlockExplosion);
                team.speedNoJump = bool(tj, "speedNoJump", team.speedNoJump);
                team.maceTotem = bool(tj, "maceTotem", team.maceTotem);
                team.chaseSpread = bool(tj, "chaseSpread", team.chaseSpread);
                team.placeBlocksMoving = bool(tj, "placeBlocksMoving", team.placeBlocksMoving);
                team.lootPackRadius = dbl(tj, "lootPackRadius", team.lootPackRadius);
                team.healingMode = enumOr(tj, "healingMode", BotSettings.HealingMode.class, team.healingMode);
                team.offhandPreference = enumOr(tj, "offhandPreference", BotSettings.OffhandPreference.class, team.offhandPreference);
                team.offhandTotemHearts = dbl(tj, "offhandTotemHearts", team.offhandTotemHearts);
                team.strafeInCombo = bool(tj, "strafeInCombo", team.strafeInCombo);
                // Loaded under the team's own name, matching `view(t.getName())` in `saveTeams`.
                loadRestockPlan(tj, team.getName());
                team.cartDoctrine = enumOr(tj, "cartDoctrine", BotSettings.CartDoctrine.class, team.cartDoctrine);
                // A missing or non-object "tactics" value leaves every tactics field as it is.
                if (tj.has("tactics") && tj.get("tactics").isJsonObject()) {
                    JsonObject tac = tj.getAsJsonObject("tactics");
                    tellarix.team.TeamTactics tc = team.tactics;
                    tc.formation = enumOr(tac, "formation", tellarix.bot.ai.FollowFormation.Type.class, tc.formation);
                    // The cast truncates: a stored 3.9 becomes 3; there is no range clamp.
                    tc.formationSize = (int) dbl(tac, "formationSize", tc.formationSize);
                    // The next line changes only an exact 1.5 with no marker: 1.5 without the
                    // marker → 2.0, 1.5 with it stays 1.5, and 1.6 without it stays 1.6.
                    tc.spacing = dbl(tac, "spacing", tc.spacing);
                    // One-time 1.5 → 2.0 spacing migration for saves without the marker.
                    if (tc.spacing == 1.5D && !tac.has("spacingMigrated")) tc.spacing = 2.0D;
                    tc.movementSpeed = dbl(tac, "movementSpeed", tc.movementSpeed);
                    // Strings are taken as is, so an empty boss name is accepted; the horn fields
                    // below follow the same pattern.
                    tc.boss = tac.has("boss") ? tac.get("boss").getAsString() : tc.boss;
                    tc.protectBoss = bool(tac, "protectBoss", tc.protectBoss);
                    tc.focusBossTarget = bool(tac, "focusBossTarget", tc.focusBossTarget);
                    tc.followBoss = bool(tac, "followBoss", tc.followBoss);
                    tc.maintainFormation = bool(tac, "maintainFormation", tc.maintainFormation);
                    tc.retreatWhenLow = bool(tac, "retreatWhenLow", tc.retreatWhenLow);
                    tc.shieldBehaviour = enumOr(tac, "shieldBehaviour", tellarix.team.TeamTactics.ShieldBehaviour.class, tc.shieldBehaviour);
                    tc.rangedPositioning = enumOr(tac, "rangedPositioning", tellarix.team.TeamTactics.RangedPositioning.class, tc.rangedPositioning);
                    tc.targetPriority = enumOr(tac, "targetPriority", tellarix.team.TeamTactics.TargetPriority.class, tc.targetPriority);
                    tc.regroupDistance = dbl(tac, "regroupDistance", tc.regroupDistance);
                    tc.maxDistanceFromBoss = dbl(tac, "maxDistanceFromBoss", tc.maxDistanceFromBoss);
                    tc.hornPlayer = tac.has("hornPlayer") ? tac.get("hornPlayer").getAsString() : tc.hornPlayer;
                    tc.hornType = tac.has("hornType") ? tac.get("hornType").getAsString() : tc.hornType;
                    tc.hornFormation = enumOr(tac, "hornFormation", tellarix.bot.ai.FollowFormation.Type.class, tc.hornFormation);
                }
                team.useBows = bool(tj, "useBows", team.useBows);
                team.useOrbitalStrike = bool(tj, "useOrbitalStrike", team.useOrbitalStrike);
                team.retreatHealthHearts = dbl(tj, "retreatHealthHearts", team.retreatHealthHearts);
                team.wanderWhenIdle = bool(tj, "wanderWhenIdle", team.wanderWhenIdle);
                team.riptideAnywhere = bool(tj, "riptideAnywhere", team.riptideAnywhere);
                // Team supercharge/elytra toggles (old saves without them keep the current values).
                team.useElytraMace = bool(tj, "useElytraMace", team.useElytraMace);
                team.useElytraSpear = bool(tj, "useElytraSpear", team.useElytraSpear);
                team.fastShieldCooldown = bool(tj, "fastShieldCooldown", team.fastShieldCooldown);
                // Same clamp as the global value: negative or NaN becomes -1, anything above 60
                // becomes 60.
                team.shieldCooldown = shieldSeconds(dbl(tj, "shieldCooldown", team.shieldCooldown));
                team.useSpearDash = bool(tj, "useSpearDash", team.useSpearDash);
                team.useStunSlam = bool(tj, "useStunSlam", team.useStunSlam);
                team.useWebDrain = bool(tj, "useWebDrain", team.useWebDrain);
                team.webDrainChance = percent(tj, "webDrainChance", team.webDrainChance);
                team.jumpResetChance = percent(tj, "jumpResetChance", team.jumpResetChance);
                team.counterStunChance = percent(tj, "counterStunChance", team.counterStunChance);
                team.shieldOnMaceDive = bool(tj, "shieldOnMaceDive", team.shieldOnMaceDive);
                team.usePearlCatch = bool(tj, "usePearlCatch", team.usePearlCatch);
                team.elytraGlide = bool(tj, "elytraGlide", team.elytraGlide);
                // The saved override set replaces the current one; saves without it derive the
                // overrides from how the team diverges from the globals.
                team.overriddenSettings.clear();
                // An "overridden" key, even an empty array, replaces the set exactly. Without it
                // the overrides are seeded from divergence, which runs after this team's fields
                // are assigned and after `loadGlobal`, so both sides of the comparison hold loaded
                // values.
                if (tj.has("overridden"))
                    for (JsonElement e : tj.getAsJsonArray("overridden"))
                        team.overriddenSettings.add(e.getAsString());
                else tellarix.settings.SettingsCli.seedOverridesFromDivergence(name);
            }
        }
    }

    /**
     * There is no catch here: a JSON boolean reads as is, while a string or number goes through
     * `Boolean.parseBoolean`, so "TRUE" → true and "yes" or 1 → false.
     */
    private static boolean bool(JsonObject obj, String key, boolean fallback) {
        return obj.has(key) ? obj.get(key).getAsBoolean() : fallback;
    }

    /** Reads an integer percent clamped to 0..100; absent keys keep the fallback. */
    private static int percent(JsonObject obj, String key, int fallback) {
        if (!obj.has(key)) return fallback;
        // `getAsInt` truncates a fractional value, so 33.9 → 33; text that is not a number throws
        // `NumberFormatException`.
        int v = obj.get(key).getAsInt();
        return java.lang.Math.clamp(v, 0, 100);
    }

    /** Reads a saved restock plan into {@link tellarix.bot.ai.RestockPlan}; non-integer entries are skipped. */
    private static void loadRestockPlan(JsonObject obj, String teamName) {
        // Returns without calling `RestockPlan.load` when there is nothing to read, so the
        // existing plan stays.
        if (obj == null || !obj.has("restockPlan") || !obj.get("restockPlan").isJsonObject()) return;
        // `LinkedHashMap` keeps the file's key order for `RestockPlan.load`.
        java.util.Map<String, Integer> m = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, JsonElement> e : obj.getAsJsonObject("restockPlan").entrySet())
            try { m.put(e.getKey(), e.getValue().getAsInt()); } catch (Exception ignored) {}
        // Receives only the entries that parsed: {"a":3,"b":"x"} passes just a→3, and a plan whose
        // entries all fail still passes an empty map.
        tellarix.bot.ai.RestockPlan.load(teamName, m);
    }

    /** Reads a saved enum constant (case-insensitive), falling back on absent or unknown values. */
    private static <E extends Enum<E>> E enumOr(JsonObject obj, String key, Class<E> type, E fallback) {
        if (obj == null || !obj.has(key)) return fallback;
        // Upper-casing with `Locale.ROOT` keeps the match independent of the server's default
        // locale; any exception, whether an unknown name or a non-string value, returns the
        // fallback.
        try { return Enum.valueOf(type, obj.get(key).getAsString().toUpperCase(java.util.Locale.ROOT)); }
        catch (Exception ignored) { return fallback; }
    }

    /** Negative or NaN values become -1; anything else is capped at 60 seconds. */
    private static double shieldSeconds(double v) {
        if (v < 0) return -1D;
        // Needed because NaN < 0 is false and `Math.min(60, NaN)` returns NaN; positive infinity
        // is capped to 60 by the next line.
        if (Double.isNaN(v)) return -1D;
        return Math.min(60D, v);
    }

    private static double dbl(JsonObject obj, String key, double fallback) {
        // `getAsDouble` throws `NumberFormatException` on text such as "abc", so that key keeps
        // its fallback.
        try { return obj.has(key) ? obj.get(key).getAsDouble() : fallback; }
        catch (RuntimeException e) { return fallback; }   // hand-edited non-numeric value keeps the fallback
    }

    /**
     * Unlike `enumOr`, the match is case-sensitive and only `IllegalArgumentException` is caught,
     * so a value whose `getAsString` throws escapes to `load`'s failure handling.
     */
    private static <E extends Enum<E>> E enumVal(JsonObject obj, String key, Class<E> cls, E fallback) {
        if (!obj.has(key)) return fallback;
        try { return Enum.valueOf(cls, obj.get(key).getAsString()); }
        catch (IllegalArgumentException e) { return fallback; }
    }
}
