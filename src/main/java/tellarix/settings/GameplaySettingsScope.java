/*
 * Routes every gameplay setting read and write either to the static fields of BotSettings or to
 * the matching fields of one team's record from TeamManager. Getters look the team up through
 * team(), which does not create it, so a team scope whose team is absent reads the global values;
 * setters go through writable(), which calls getOrCreate, so the first write makes the team and
 * from then on every getter of that scope reads the team's own fields. Technique toggles are read
 * from a TechniqueConfig, and their setters also update a flat field on the same target. Nothing
 * is saved until persist is called.
 */
package tellarix.settings;

import net.minecraft.server.MinecraftServer;

import tellarix.BotSettings;
import tellarix.DifficultyParams;
import tellarix.SettingsPersistence;
import tellarix.TellaRix;
import tellarix.perf.LagMinimizer;
import tellarix.team.TeamManager;
import tellarix.team.TeamManager.BotTeam;
import tellarix.util.NameTagColour;

/**
 * Where a gameplay setting is read and written: the global settings ({@link BotSettings}), or one
 * team's own copy. A team scope reads the global value while its team does not exist, and its
 * setters create the team first. Settings marked GLOBAL in SettingsCli have no team copy and
 * always work on {@link BotSettings}.
 */
public final class GameplaySettingsScope {
    /**
     * The single global scope; forTeam(null) returns this same instance, so a null team name never
     * yields a second global object.
     */
    private static final GameplaySettingsScope GLOBAL = new GameplaySettingsScope(null);

    /** null = the global scope. */
    private final String teamName;

    /**
     * A scope holds only a name: all values live in BotSettings or in TeamManager, so two scope
     * objects for one team read and write the same record.
     */
    private GameplaySettingsScope(String teamName) {
        this.teamName = teamName;
    }

    public static GameplaySettingsScope global() {
        return GLOBAL;
    }

    public static GameplaySettingsScope forTeam(String teamName) {
        // A new object each call for a team; none is cached, which is harmless because the object
        // carries no state beyond the name.
        return teamName == null ? GLOBAL : new GameplaySettingsScope(teamName);
    }

    public boolean isTeamScope() {
        return teamName != null;
    }

    /** The team's name as given; null for the global scope. */
    public String teamName() {
        return teamName;
    }

    /** Always true for the global scope. */
    public boolean teamExists() {
        // Looks the team up on every call, so a team deleted after the scope was made reads as
        // absent here.
        return teamName == null || TeamManager.get(teamName) != null;
    }

    public String scopeLabel() {
        // The § codes are Minecraft chat formatting: §b colours the team name aqua and §r resets
        // the style after it.
        return teamName == null ? "Global" : "Team §b" + teamName + "§r";
    }

    /** The team record, or null (global scope, or no such team). */
    public BotTeam team() {
        // Unlike writable(), this never creates the team, so getters can be called on a missing
        // team without side effects.
        return teamName == null ? null : TeamManager.get(teamName);
    }

    /** Creates the team record of a team scope, so a change made through it sticks. */
    public void ensureTeam() {
        // Useful before a change that goes straight to the team record; the per-setting setters
        // already create the team themselves through writable().
        if (teamName != null) TeamManager.getOrCreate(teamName);
    }

    /** Where a setter writes: the (created) team, or null for the global scope. */
    private BotTeam writable() {
        // Once this has created the team, team() stops returning null, so every later getter of
        // the scope reads the new record instead of the global fields it showed before.
        return teamName == null ? null : TeamManager.getOrCreate(teamName);
    }

    public void persist(MinecraftServer server) {
        // Falls back to TellaRix.SERVER when no server is passed; if both are null nothing is
        // saved and the change stays only in memory.
        MinecraftServer s = server != null ? server : TellaRix.SERVER;
        if (s != null) SettingsPersistence.save(s);
    }

    /** Auto-target hunts players, bots or mobs; with none of them on it is turned off. */
    public void reconcileAutoTarget() {
        // Example: autoTarget true with targetPlayers, targetBots and targetMobs all false turns
        // autoTarget off. In a team scope whose team is absent, the four reads come from the
        // global fields but setAutoTarget writes through writable(), so this creates the team and
        // sets its autoTarget to false while the global value stays true.
        if (autoTarget() && !targetPlayers() && !targetBots() && !targetMobs()) setAutoTarget(false);
    }

    public TechniqueConfig techniqueConfig() {
        // Read side: the global technique table while the team is absent, which matches what the
        // bots of a team-less scope use.
        BotTeam t = team();
        return t != null ? t.techniques : BotSettings.techniques;
    }

    private TechniqueConfig writableTechniques() {
        // Calls getOrCreate in a team scope, so it targets the same record that writable() would,
        // and the flat field and the technique table of one setter always change on one target.
        BotTeam t = writable();
        return t != null ? t.techniques : BotSettings.techniques;
    }

    /**
     * Private and read-only; the only writer is setStunSlamChance, which picks its own target
     * through writable().
     */
    private DifficultyParams difficultyParams() {
        BotTeam t = team();
        return t != null ? t.difficultyParams : BotSettings.difficultyParams;
    }

    // ---- settings a team keeps its own copy of ----
    public boolean equipArmor() { BotTeam t = team(); return t != null ? t.equipArmor : BotSettings.equipArmor; }
    /**
     * Every pair below has this shape: the getter reads through team() and falls back to the
     * global field, the setter writes through writable() and stores the value as given, with no
     * range check or clamping here.
     */
    public void setEquipArmor(boolean v) { BotTeam t = writable(); if (t != null) t.equipArmor = v; else BotSettings.equipArmor = v; }
    public boolean revengeMode() { BotTeam t = team(); return t != null ? t.revengeMode : BotSettings.revengeMode; }
    public void setRevengeMode(boolean v) { BotTeam t = writable(); if (t != null) t.revengeMode = v; else BotSettings.revengeMode = v; }
    public BotSettings.BunnyHopMode bunnyHopMode() { BotTeam t = team(); return t != null ? t.bunnyHopMode : BotSettings.bunnyHopMode; }
    public void setBunnyHopMode(BotSettings.BunnyHopMode v) { BotTeam t = writable(); if (t != null) t.bunnyHopMode = v; else BotSettings.bunnyHopMode = v; }
    public boolean retreat() { BotTeam t = team(); return t != null ? t.retreat : BotSettings.retreat; }
    public void setRetreat(boolean v) { BotTeam t = writable(); if (t != null) t.retreat = v; else BotSettings.retreat = v; }
    public double retreatHealthHearts() { BotTeam t = team(); return t != null ? t.retreatHealthHearts : BotSettings.retreatHealthHearts; }
    /**
     * Stored in hearts as given; any conversion to health points or check against limits happens
     * where the value is read, not in this setter.
     */
    public void setRetreatHealthHearts(double v) { BotTeam t = writable(); if (t != null) t.retreatHealthHearts = v; else BotSettings.retreatHealthHearts = v; }
    public boolean targetPlayers() { BotTeam t = team(); return t != null ? t.targetPlayers : BotSettings.targetPlayers; }
    /**
     * Turning off a target kind does not touch autoTarget; reconcileAutoTarget is the separate
     * step that switches it off when no kind is left.
     */
    public void setTargetPlayers(boolean v) { BotTeam t = writable(); if (t != null) t.targetPlayers = v; else BotSettings.targetPlayers = v; }
    public boolean autoTarget() { BotTeam t = team(); return t != null ? t.autoTarget : BotSettings.autoTarget; }
    /**
     * Setting this does not call reconcileAutoTarget, so autoTarget can be turned on here while
     * every target kind is off until a caller reconciles.
     */
    public void setAutoTarget(boolean v) { BotTeam t = writable(); if (t != null) t.autoTarget = v; else BotSettings.autoTarget = v; }
    public boolean targetBots() { BotTeam t = team(); return t != null ? t.targetBots : BotSettings.targetBots; }
    public void setTargetBots(boolean v) { BotTeam t = writable(); if (t != null) t.targetBots = v; else BotSettings.targetBots = v; }
    public boolean targetMobs() { BotTeam t = team(); return t != null ? t.targetMobs : BotSettings.targetMobs; }
    public void setTargetMobs(boolean v) { BotTeam t = writable(); if (t != null) t.targetMobs = v; else BotSettings.targetMobs = v; }
    public boolean usePotions() { BotTeam t = team(); return t != null ? t.usePotions : BotSettings.usePotions; }
    public void setUsePotions(boolean v) { BotTeam t = writable(); if (t != null) t.usePotions = v; else BotSettings.usePotions = v; }
    public boolean useCarting() { BotTeam t = team(); return t != null ? t.useCarting : BotSettings.useCarting; }
    public void setUseCarting(boolean v) { BotTeam t = writable(); if (t != null) t.useCarting = v; else BotSettings.useCarting = v; }
    public double attackRange() { BotTeam t = team(); return t != null ? t.attackRange : BotSettings.attackRange; }
    public void setAttackRange(double v) { BotTeam t = writable(); if (t != null) t.attackRange = v; else BotSettings.attackRange = v; }
    public BotSettings.BridgeMode bridgeMode() { BotTeam t = team(); return t != null ? t.bridgeMode : BotSettings.bridgeMode; }
    public void setBridgeMode(BotSettings.BridgeMode v) { BotTeam t = writable(); if (t != null) t.bridgeMode = v; else BotSettings.bridgeMode = v; }
    public boolean wanderWhenIdle() { BotTeam t = team(); return t != null ? t.wanderWhenIdle : BotSettings.wanderWhenIdle; }
    public void setWanderWhenIdle(boolean v) { BotTeam t = writable(); if (t != null) t.wanderWhenIdle = v; else BotSettings.wanderWhenIdle = v; }
    public boolean ignoreCreative() { BotTeam t = team(); return t != null ? t.ignoreCreative : BotSettings.ignoreCreative; }
    public void setIgnoreCreative(boolean v) { BotTeam t = writable(); if (t != null) t.ignoreCreative = v; else BotSettings.ignoreCreative = v; }
    public boolean useEnderPearl() { BotTeam t = team(); return t != null ? t.useEnderPearl : BotSettings.useEnderPearl; }
    public void setUseEnderPearl(boolean v) { BotTeam t = writable(); if (t != null) t.useEnderPearl = v; else BotSettings.useEnderPearl = v; }
    public boolean pearlChasing() { BotTeam t = team(); return t != null ? t.pearlChasing : BotSettings.pearlChasing; }
    public void setPearlChasing(boolean v) { BotTeam t = writable(); if (t != null) t.pearlChasing = v; else BotSettings.pearlChasing = v; }
    public boolean botLeaveOnDeath() { BotTeam t = team(); return t != null ? t.botLeaveOnDeath : BotSettings.botLeaveOnDeath; }
    public void setBotLeaveOnDeath(boolean v) { BotTeam t = writable(); if (t != null) t.botLeaveOnDeath = v; else BotSettings.botLeaveOnDeath = v; }
    public boolean useOrbitalStrike() { BotTeam t = team(); return t != null ? t.useOrbitalStrike : BotSettings.useOrbitalStrike; }
    public void setUseOrbitalStrike(boolean v) { BotTeam t = writable(); if (t != null) t.useOrbitalStrike = v; else BotSettings.useOrbitalStrike = v; }
    public boolean useScaffolding() { BotTeam t = team(); return t != null ? t.useScaffolding : BotSettings.useScaffolding; }
    public void setUseScaffolding(boolean v) { BotTeam t = writable(); if (t != null) t.useScaffolding = v; else BotSettings.useScaffolding = v; }
    public boolean chorusEscape() { BotTeam t = team(); return t != null ? t.chorusEscape : BotSettings.chorusEscape; }
    public void setChorusEscape(boolean v) { BotTeam t = writable(); if (t != null) t.chorusEscape = v; else BotSettings.chorusEscape = v; }
    public boolean fireEscape() { BotTeam t = team(); return t != null ? t.fireEscape : BotSettings.fireEscape; }
    public void setFireEscape(boolean v) { BotTeam t = writable(); if (t != null) t.fireEscape = v; else BotSettings.fireEscape = v; }
    public boolean enderChestRegear() { BotTeam t = team(); return t != null ? t.enderChestRegear : BotSettings.enderChestRegear; }
    public void setEnderChestRegear(boolean v) { BotTeam t = writable(); if (t != null) t.enderChestRegear = v; else BotSettings.enderChestRegear = v; }
    public boolean shulkerSteal() { BotTeam t = team(); return t != null ? t.shulkerSteal : BotSettings.shulkerSteal; }
    public void setShulkerSteal(boolean v) { BotTeam t = writable(); if (t != null) t.shulkerSteal = v; else BotSettings.shulkerSteal = v; }
    public boolean webEscape() { BotTeam t = team(); return t != null ? t.webEscape : BotSettings.webEscape; }
    public void setWebEscape(boolean v) { BotTeam t = writable(); if (t != null) t.webEscape = v; else BotSettings.webEscape = v; }
    public boolean waterBucketClutch() { BotTeam t = team(); return t != null ? t.waterBucketClutch : BotSettings.waterBucketClutch; }
    public void setWaterBucketClutch(boolean v) { BotTeam t = writable(); if (t != null) t.waterBucketClutch = v; else BotSettings.waterBucketClutch = v; }
    public boolean useBows() { BotTeam t = team(); return t != null ? t.useBows : BotSettings.useBows; }
    public void setUseBows(boolean v) { BotTeam t = writable(); if (t != null) t.useBows = v; else BotSettings.useBows = v; }
    public BotSettings.CartDoctrine cartDoctrine() { BotTeam t = team(); return t != null ? t.cartDoctrine : BotSettings.cartDoctrine; }
    public void setCartDoctrine(BotSettings.CartDoctrine v) { BotTeam t = writable(); if (t != null) t.cartDoctrine = v; else BotSettings.cartDoctrine = v; }
    public BotSettings.HealingMode healingMode() { BotTeam t = team(); return t != null ? t.healingMode : BotSettings.healingMode; }
    public void setHealingMode(BotSettings.HealingMode v) { BotTeam t = writable(); if (t != null) t.healingMode = v; else BotSettings.healingMode = v; }
    public BotSettings.OffhandPreference offhandPreference() { BotTeam t = team(); return t != null ? t.offhandPreference : BotSettings.offhandPreference; }
    public void setOffhandPreference(BotSettings.OffhandPreference v) { BotTeam t = writable(); if (t != null) t.offhandPreference = v; else BotSettings.offhandPreference = v; }
    public double offhandTotemHearts() { BotTeam t = team(); return t != null ? t.offhandTotemHearts : BotSettings.offhandTotemHearts; }
    public void setOffhandTotemHearts(double v) { BotTeam t = writable(); if (t != null) t.offhandTotemHearts = v; else BotSettings.offhandTotemHearts = v; }
    public boolean strafeInCombo() { BotTeam t = team(); return t != null ? t.strafeInCombo : BotSettings.strafeInCombo; }
    public void setStrafeInCombo(boolean v) { BotTeam t = writable(); if (t != null) t.strafeInCombo = v; else BotSettings.strafeInCombo = v; }
    public double buildUpMinHeight() { BotTeam t = team(); return t != null ? t.buildUpMinHeight : BotSettings.buildUpMinHeight; }
    public void setBuildUpMinHeight(double v) { BotTeam t = writable(); if (t != null) t.buildUpMinHeight = v; else BotSettings.buildUpMinHeight = v; }
    public int botPing() { BotTeam t = team(); return t != null ? t.botPing : BotSettings.botPing; }
    /**
     * The ping is stored as given; negative or very large numbers are not rejected here.
     */
    public void setBotPing(int v) { BotTeam t = writable(); if (t != null) t.botPing = v; else BotSettings.botPing = v; }
    public boolean placeBlocksMoving() { BotTeam t = team(); return t != null ? t.placeBlocksMoving : BotSettings.placeBlocksMoving; }
    public void setPlaceBlocksMoving(boolean v) { BotTeam t = writable(); if (t != null) t.placeBlocksMoving = v; else BotSettings.placeBlocksMoving = v; }
    public boolean chaseSpread() { BotTeam t = team(); return t != null ? t.chaseSpread : BotSettings.chaseSpread; }
    public void setChaseSpread(boolean v) { BotTeam t = writable(); if (t != null) t.chaseSpread = v; else BotSettings.chaseSpread = v; }
    public boolean maceTotem() { BotTeam t = team(); return t != null ? t.maceTotem : BotSettings.maceTotem; }
    public void setMaceTotem(boolean v) { BotTeam t = writable(); if (t != null) t.maceTotem = v; else BotSettings.maceTotem = v; }
    public boolean speedNoJump() { BotTeam t = team(); return t != null ? t.speedNoJump : BotSettings.speedNoJump; }
    public void setSpeedNoJump(boolean v) { BotTeam t = writable(); if (t != null) t.speedNoJump = v; else BotSettings.speedNoJump = v; }
    public boolean doBlockExplosion() { BotTeam t = team(); return t != null ? t.doBlockExplosion : BotSettings.doBlockExplosion; }
    public void setDoBlockExplosion(boolean v) { BotTeam t = writable(); if (t != null) t.doBlockExplosion = v; else BotSettings.doBlockExplosion = v; }
    public double lootPackRadius() { BotTeam t = team(); return t != null ? t.lootPackRadius : BotSettings.lootPackRadius; }
    public void setLootPackRadius(double v) { BotTeam t = writable(); if (t != null) t.lootPackRadius = v; else BotSettings.lootPackRadius = v; }
    public boolean pickupLoot() { BotTeam t = team(); return t != null ? t.pickupLoot : BotSettings.pickupLoot; }
    public void setPickupLoot(boolean v) { BotTeam t = writable(); if (t != null) t.pickupLoot = v; else BotSettings.pickupLoot = v; }
    public boolean hitWeb() { BotTeam t = team(); return t != null ? t.hitWeb : BotSettings.hitWeb; }
    public void setHitWeb(boolean v) { BotTeam t = writable(); if (t != null) t.hitWeb = v; else BotSettings.hitWeb = v; }
    public boolean panicWeb() { BotTeam t = team(); return t != null ? t.panicWeb : BotSettings.panicWeb; }
    public void setPanicWeb(boolean v) { BotTeam t = writable(); if (t != null) t.panicWeb = v; else BotSettings.panicWeb = v; }
    public boolean riptideChase() { BotTeam t = team(); return t != null ? t.riptideChase : BotSettings.riptideChase; }
    public void setRiptideChase(boolean v) { BotTeam t = writable(); if (t != null) t.riptideChase = v; else BotSettings.riptideChase = v; }
    public boolean voiceLines() { BotTeam t = team(); return t != null ? t.voiceLines : BotSettings.voiceLines; }
    public void setVoiceLines(boolean v) { BotTeam t = writable(); if (t != null) t.voiceLines = v; else BotSettings.voiceLines = v; }
    public boolean vexNav() { BotTeam t = team(); return t != null ? t.vexNav : BotSettings.vexNav; }
    public void setVexNav(boolean v) { BotTeam t = writable(); if (t != null) t.vexNav = v; else BotSettings.vexNav = v; }
    public boolean fastShieldCooldown() { BotTeam t = team(); return t != null ? t.fastShieldCooldown : BotSettings.fastShieldCooldown; }
    public void setFastShieldCooldown(boolean v) { BotTeam t = writable(); if (t != null) t.fastShieldCooldown = v; else BotSettings.fastShieldCooldown = v; }
    public double shieldCooldown() { BotTeam t = team(); return t != null ? t.shieldCooldown : BotSettings.shieldCooldown; }
    public void setShieldCooldown(double v) { BotTeam t = writable(); if (t != null) t.shieldCooldown = v; else BotSettings.shieldCooldown = v; }
    public boolean useWebDrain() { BotTeam t = team(); return t != null ? t.useWebDrain : BotSettings.useWebDrain; }
    public void setUseWebDrain(boolean v) { BotTeam t = writable(); if (t != null) t.useWebDrain = v; else BotSettings.useWebDrain = v; }
    public int webDrainChance() { BotTeam t = team(); return t != null ? t.webDrainChance : BotSettings.webDrainChance; }
    /**
     * The chance settings are plain ints stored unchanged; their scale is decided where they are
     * read.
     */
    public void setWebDrainChance(int v) { BotTeam t = writable(); if (t != null) t.webDrainChance = v; else BotSettings.webDrainChance = v; }
    public int jumpResetChance() { BotTeam t = team(); return t != null ? t.jumpResetChance : BotSettings.jumpResetChance; }
    public void setJumpResetChance(int v) { BotTeam t = writable(); if (t != null) t.jumpResetChance = v; else BotSettings.jumpResetChance = v; }
    public int counterStunChance() { BotTeam t = team(); return t != null ? t.counterStunChance : BotSettings.counterStunChance; }
    public void setCounterStunChance(int v) { BotTeam t = writable(); if (t != null) t.counterStunChance = v; else BotSettings.counterStunChance = v; }
    public boolean shieldOnMaceDive() { BotTeam t = team(); return t != null ? t.shieldOnMaceDive : BotSettings.shieldOnMaceDive; }
    public void setShieldOnMaceDive(boolean v) { BotTeam t = writable(); if (t != null) t.shieldOnMaceDive = v; else BotSettings.shieldOnMaceDive = v; }
    public boolean useCobwebs() { BotTeam t = team(); return t != null ? t.useCobwebs : BotSettings.useCobwebs; }
    public void setUseCobwebs(boolean v) { BotTeam t = writable(); if (t != null) t.useCobwebs = v; else BotSettings.useCobwebs = v; }
    public boolean useElytraMace() { BotTeam t = team(); return t != null ? t.useElytraMace : BotSettings.useElytraMace; }
    public void setUseElytraMace(boolean v) { BotTeam t = writable(); if (t != null) t.useElytraMace = v; else BotSettings.useElytraMace = v; }
    public boolean useElytraSpear() { BotTeam t = team(); return t != null ? t.useElytraSpear : BotSettings.useElytraSpear; }
    public void setUseElytraSpear(boolean v) { BotTeam t = writable(); if (t != null) t.useElytraSpear = v; else BotSettings.useElytraSpear = v; }
    public boolean shulkerRegear() { BotTeam t = team(); return t != null ? t.shulkerRegear : BotSettings.shulkerRegear; }
    public void setShulkerRegear(boolean v) { BotTeam t = writable(); if (t != null) t.shulkerRegear = v; else BotSettings.shulkerRegear = v; }
    public boolean spreadOut() { BotTeam t = team(); return t != null ? t.spreadOut : BotSettings.spreadOut; }
    public void setSpreadOut(boolean v) { BotTeam t = writable(); if (t != null) t.spreadOut = v; else BotSettings.spreadOut = v; }
    public boolean riptideAnywhere() { BotTeam t = team(); return t != null ? t.riptideAnywhere : BotSettings.riptideAnywhere; }
    public void setRiptideAnywhere(boolean v) { BotTeam t = writable(); if (t != null) t.riptideAnywhere = v; else BotSettings.riptideAnywhere = v; }
    public String nameTagColour() {
        BotTeam t = team();
        String c = t != null ? t.nameTagColour : BotSettings.nameTagColour;
        // A null colour, whether never set or set to null through setNameTagColour, reads back as
        // NameTagColour.NONE, so callers of this getter never see null.
        return c == null ? NameTagColour.NONE : c;
    }

    public void setNameTagColour(String v) {
        BotTeam t = writable();
        // Stores null as given; the substitution with NONE happens only on the read side.
        if (t != null) t.nameTagColour = v; else BotSettings.nameTagColour = v;
    }

    /** The stun slam chance lives in the scope's difficulty table. */
    public int stunSlamChance() { return difficultyParams().stunSlamChance; }

    public void setStunSlamChance(int v) {
        // Writes to the team's difficulty table (creating the team) or the global one, while
        // stunSlamChance reads through team(), so after this call both sides use the same table.
        BotTeam t = writable();
        (t != null ? t.difficultyParams : BotSettings.difficultyParams).stunSlamChance = v;
    }

    // ---- techniques: what the bots read is the technique config; the flat copies follow it ----

    public TechniqueConfig.PearlCatchVariant pearlCatchType() { return techniqueConfig().pearlCatchVariant; }
    /**
     * The pearl catch variant exists only in the technique table, so there is no flat copy to keep
     * in step.
     */
    public void setPearlCatchType(TechniqueConfig.PearlCatchVariant v) { writableTechniques().pearlCatchVariant = v; }

    /**
     * The getter reads the technique table, not the flat useSpearDash field; a flat field changed
     * elsewhere without the table is not seen here.
     */
    public boolean useSpearDash() { return techniqueConfig().spearDash; }

    public void setUseSpearDash(boolean v) {
        BotTeam t = writable();
        if (t != null) t.useSpearDash = v; else BotSettings.useSpearDash = v;
        // Flat copy first, then the table; both writes land on the same team or on the globals, so
        // the two copies stay equal after this call.
        writableTechniques().spearDash = v;
    }

    public boolean usePearlCatch() { return techniqueConfig().pearlCatch; }

    public void setUsePearlCatch(boolean v) {
        BotTeam t = writable();
        if (t != null) t.usePearlCatch = v; else BotSettings.usePearlCatch = v;
        writableTechniques().pearlCatch = v;
    }

    /**
     * The elytra glide setting is the pearl catch glide flag in the technique table; the flat
     * field is named elytraGlide.
     */
    public boolean elytraGlide() { return techniqueConfig().pearlCatchGlide; }

    public void setElytraGlide(boolean v) {
        BotTeam t = writable();
        if (t != null) t.elytraGlide = v; else BotSettings.elytraGlide = v;
        writableTechniques().pearlCatchGlide = v;
    }

    public boolean useStunSlam() { return techniqueConfig().stunSlam; }

    /** Stun slam and backstab are alternatives: turning one on turns the other off. */
    public void setUseStunSlam(boolean v) {
        BotTeam t = writable();
        if (t != null) t.useStunSlam = v; else BotSettings.useStunSlam = v;
        TechniqueConfig tc = writableTechniques();
        tc.stunSlam = v;
        // Only turning stun slam on clears backstab; turning it off leaves backstab as it was, so
        // both can be off at once.
        if (v) tc.groundBackstab = false;
    }

    public boolean useBackstab() { return techniqueConfig().groundBackstab; }

    public void setUseBackstab(boolean v) {
        // Backstab has no flat copy, only the technique table entry.
        writableTechniques().groundBackstab = v;
        // Example: setUseBackstab(true) sets groundBackstab, then setUseStunSlam(false) clears
        // both stun slam copies; since v is false there, groundBackstab is not cleared again.
        // setUseBackstab(false) leaves stun slam unchanged.
        if (v) setUseStunSlam(false);
    }

    // ---- GLOBAL settings: no team copy ----
    public boolean statsEnabled() { return BotSettings.statsEnabled; }
    /**
     * From here on the team name is ignored: a team scope reads and writes these global fields
     * directly and never creates its team.
     */
    public void setStatsEnabled(boolean v) { BotSettings.statsEnabled = v; }
    public BotSettings.GameLogs gameLogs() { return BotSettings.gameLogs; }
    public void setGameLogs(BotSettings.GameLogs v) { BotSettings.gameLogs = v; }
    public boolean botDontLeave() { return BotSettings.botDontLeave; }
    public void setBotDontLeave(boolean v) { BotSettings.botDontLeave = v; }
    public boolean botAdvancements() { return BotSettings.botAdvancements; }
    public void setBotAdvancements(boolean v) { BotSettings.botAdvancements = v; }
    public boolean lagMinimizer() { return BotSettings.lagMinimizer; }
    /**
     * When LagMinimizer.CAN_TURN_OFF is false the stored value is always true: v false gives false
     * || true, which is true.
     */
    public void setLagMinimizer(boolean v) { BotSettings.lagMinimizer = v || !LagMinimizer.CAN_TURN_OFF; }
    public boolean botLocatorBar() { return BotSettings.botLocatorBar; }
    public void setBotLocatorBar(boolean v) { BotSettings.botLocatorBar = v; }
    public boolean botSpawnMobs() { return BotSettings.botSpawnMobs; }
    public void setBotSpawnMobs(boolean v) { BotSettings.botSpawnMobs = v; }
    public boolean witherDeathEffect() { return BotSettings.witherDeathEffect; }
    public void setWitherDeathEffect(boolean v) { BotSettings.witherDeathEffect = v; }
    public int botSimulationDistance() { return BotSettings.botSimulationDistance; }
    /**
     * Stored as given; no bound is applied here against the server's own simulation distance.
     */
    public void setBotSimulationDistance(int v) { BotSettings.botSimulationDistance = v; }
    public int spawnsPerTick() { return BotSettings.spawnsPerTick; }
    /**
     * Stored as given; a zero or negative count is not rejected here.
     */
    public void setSpawnsPerTick(int v) { BotSettings.spawnsPerTick = v; }
    public boolean kitPotionDoSplash() { return BotSettings.kitPotionDoSplash; }
    public void setKitPotionDoSplash(boolean v) { BotSettings.kitPotionDoSplash = v; }
    public boolean gotoMining() { return BotSettings.gotoMining; }
    public void setGotoMining(boolean v) { BotSettings.gotoMining = v; }
    public boolean advancedSpawn() { return BotSettings.advancedSpawn; }
    public void setAdvancedSpawn(boolean v) { BotSettings.advancedSpawn = v; }
    public boolean silentCommands() { return BotSettings.silentCommands; }
    public void setSilentCommands(boolean v) { BotSettings.silentCommands = v; }
    public int voiceLineDistance() { return BotSettings.voiceLineDistance; }
    /**
     * The voice line distance and volume are global only, while voiceLines itself has a team copy,
     * so a team can mute its bots but shares these two values.
     */
    public void setVoiceLineDistance(int v) { BotSettings.voiceLineDistance = v; }
    public int voiceLineVolume() { return BotSettings.voiceLineVolume; }
    public void setVoiceLineVolume(int v) { BotSettings.voiceLineVolume = v; }
    public boolean showTags() { return BotSettings.showTags; }
    /**
     * Global as well; like every setter here it changes memory only until persist writes the
     * settings out.
     */
    public void setShowTags(boolean v) { BotSettings.showTags = v; }}
