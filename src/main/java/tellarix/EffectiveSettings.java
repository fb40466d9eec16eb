/*
 * Resolves the settings that apply to one bot: most accessors return the team's value when the bot
 * has a team and the global BotSettings value otherwise, while a few let the play style, a per-bot
 * difficulty or the technique config decide instead. Each instance captures the team, the per-bot
 * difficulty and the resolved play style once, at construction. of() shares instances through a
 * map keyed by real name, and the map is emptied whenever the server tick or the invalidate()
 * epoch moves on. The roll methods turn the resolved accuracies and percent chances into random
 * yes/no decisions.
 */
package tellarix;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;

import tellarix.nick.NickManager;
import tellarix.settings.TechniqueConfig;
import tellarix.team.TeamManager;

public final class EffectiveSettings {
    /**
     * Null when TeamManager finds no team for the bot; every team-or-global accessor tests this
     * field.
     */
    private final TeamManager.BotTeam team;
    private final BotSettings.PlayStyle playStyle;
    /**
     * Per-bot difficulty; when it is non-null it takes precedence over both team and global
     * difficulty params.
     */
    private final DifficultyParams botDifficulty;

    /**
     * Shared instances by real bot name, valid only for the tick in cachedTick and the epoch in
     * cachedEpoch; both start at -1, so the first server lookup always resets them.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, EffectiveSettings> CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile int cachedTick = -1;

    private static volatile long cachedEpoch = -1L;
    /**
     * Bumped by invalidate(); of() compares it with cachedEpoch to throw away instances built from
     * older settings.
     */
    private static final java.util.concurrent.atomic.AtomicLong EPOCH = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Call after a team or global setting changes; the map is not cleared here but on the next
     * of() call, which sees the new epoch.
     */
    public static void invalidate() {
        EPOCH.incrementAndGet();
    }

    public static EffectiveSettings of(String botName) {
        // A null name is never cached, since ConcurrentHashMap rejects null keys, so each call
        // builds a fresh instance from the null lookups.
        if (botName == null) return new EffectiveSettings(null);
        // Nicknames are mapped to the real name first, so a bot shown under a nick shares the
        // cache entry and settings of its real name.
        botName = NickManager.realNameOf(botName);
        MinecraftServer srv = TellaRix.SERVER;
        // Without a running server there is no tick to scope the cache, so every call builds a
        // fresh, uncached instance.
        if (srv == null) return new EffectiveSettings(botName);
        int t = srv.getTickCount();
        long e = EPOCH.get();
        boolean onServer = srv.isSameThread();
        // Fast path: same lookup as the previous call on the server thread within this tick and epoch
        if (onServer && botName == lastName && srv == lastServer && t == lastTick && e == lastEpoch
                && t == cachedTick && e == cachedEpoch) {
            // The name test uses ==, so this path hits only when the very same String object is
            // passed again; an equal but different string falls through to the map lookup below.
            return lastValue;
        }
        // The cache only lives for one tick and one settings epoch
        if (t != cachedTick || e != cachedEpoch) {
            // Example: a lookup at tick 500 after one at tick 499 empties the map, so a changed
            // team or style shows up at most one tick late even without invalidate().
            CACHE.clear();
            cachedTick = t;
            cachedEpoch = e;
        }
        EffectiveSettings hit = CACHE.get(botName);
        // The plain get avoids computeIfAbsent on a hit; on a miss computeIfAbsent builds at most
        // one instance per name, even when threads race for it.
        EffectiveSettings v = (hit != null) ? hit : CACHE.computeIfAbsent(botName, EffectiveSettings::new);
        // The last-lookup fields are plain statics, so only the server thread writes them, and the
        // fast path reads them only on that thread.
        if (onServer) {
            lastName = botName;
            lastServer = srv;
            lastTick = t;
            lastEpoch = e;
            lastValue = v;
        }
        return v;
    }

    private static String lastName; private static Object lastServer; private static int lastTick = -1;
    private static long lastEpoch = -1L; private static EffectiveSettings lastValue;

    /**
     * Public, so callers can build an uncached snapshot; lookups happen right here, so later
     * setting changes never reach an existing instance.
     */
    public EffectiveSettings(String botName) {
        this.team = TeamManager.getTeamForBot(botName);
        this.botDifficulty = BotSettings.botDifficultyFor(botName);
        BotSettings.PlayStyle raw = BotSettings.playStyleFor(botName);
        // ADAPTIVE is replaced by what adaptiveResolvedFor gives for this bot, and that style then
        // stays fixed for the instance's cached lifetime.
        this.playStyle = (raw == BotSettings.PlayStyle.ADAPTIVE)
                ? BotSettings.adaptiveResolvedFor(botName) : raw;
    }

    public BotSettings.PlayStyle playStyle() { return playStyle; }

    public boolean equipArmor() { return team != null ? team.equipArmor : BotSettings.equipArmor; }
    public boolean usePotions() { return team != null ? team.usePotions : BotSettings.usePotions; }
    /**
     * A team retreat order wins over everything; otherwise SAFE and DEFENSIVE always retreat,
     * AGGRESSIVE never does, and other styles use the team or global flag.
     */
    public boolean retreat() {
        if (retreatOrdered()) return true;
        return switch (playStyle) {
            case SAFE, DEFENSIVE -> true;
            case AGGRESSIVE      -> false;
            default              -> team != null ? team.retreat : BotSettings.retreat;
        };
    }

    /**
     * Needs both a team and its tactics object, so a bot without a team never has a retreat order.
     */
    public boolean retreatOrdered() { return team != null && team.tactics != null && team.tactics.retreatWhenLow; }
    public boolean useCobwebs() { return team != null ? team.useCobwebs : BotSettings.useCobwebs; }
    public BotSettings.BunnyHopMode bunnyHopMode() { return team != null ? team.bunnyHopMode : BotSettings.bunnyHopMode; }

    public boolean autoTarget() { return team != null ? team.autoTarget : BotSettings.autoTarget; }
    public boolean targetPlayers() { return team != null ? team.targetPlayers : BotSettings.targetPlayers; }
    public boolean targetBots() { return team != null ? team.targetBots : BotSettings.targetBots; }
    public boolean targetMobs() { return team != null ? team.targetMobs : BotSettings.targetMobs; }

    public BotSettings.Difficulty difficulty() { return team != null ? team.difficulty : BotSettings.difficulty; }
    /**
     * Precedence is per-bot difficulty, then team, then global; difficulty() above ignores the
     * per-bot value.
     */
    public DifficultyParams difficultyParams() {
        if (botDifficulty != null) return botDifficulty;
        return team != null ? team.difficultyParams : BotSettings.difficultyParams;
    }

    public boolean revengeMode() { return team != null ? team.revengeMode : BotSettings.revengeMode; }
    public boolean useCarting() { return team != null ? team.useCarting : BotSettings.useCarting; }
    public BotSettings.BridgeMode bridgeMode() { return team != null ? team.bridgeMode : BotSettings.bridgeMode; }
    public double attackRange() { return team != null ? team.attackRange : BotSettings.attackRange; }
    /**
     * Always SMART, ignoring both team and global settings.
     */
    public BotSettings.CartMode cartMode() { return BotSettings.CartMode.SMART; }

    public boolean ignoreCreative() { return team != null ? team.ignoreCreative : BotSettings.ignoreCreative; }
    public boolean useEnderPearl() { return team != null ? team.useEnderPearl : BotSettings.useEnderPearl; }
    public boolean pearlChasing() { return team != null ? team.pearlChasing : BotSettings.pearlChasing; }
    public boolean botLeaveOnDeath() { return team != null ? team.botLeaveOnDeath : BotSettings.botLeaveOnDeath; }
    public boolean useScaffolding() { return team != null ? team.useScaffolding : BotSettings.useScaffolding; }
    public boolean chorusEscape() { return team != null ? team.chorusEscape : BotSettings.chorusEscape; }
    public boolean fireEscape() { return team != null ? team.fireEscape : BotSettings.fireEscape; }
    public boolean shulkerSteal() { return team != null ? team.shulkerSteal : BotSettings.shulkerSteal; }
    public boolean spreadOut() { return team != null ? team.spreadOut : BotSettings.spreadOut; }
    public boolean shulkerRegear() { return team != null ? team.shulkerRegear : BotSettings.shulkerRegear; }
    public boolean enderChestRegear() { return team != null ? team.enderChestRegear : BotSettings.enderChestRegear; }

    public boolean webEscape() { return team != null ? team.webEscape : BotSettings.webEscape; }
    public boolean waterBucketClutch() { return team != null ? team.waterBucketClutch : BotSettings.waterBucketClutch; }
    public boolean hitWeb() { return team != null ? team.hitWeb : BotSettings.hitWeb; }
    public boolean panicWeb() { return team != null ? team.panicWeb : BotSettings.panicWeb; }
    public boolean voiceLines() { return team != null ? team.voiceLines : BotSettings.voiceLines; }
    public boolean riptideChase() { return team != null ? team.riptideChase : BotSettings.riptideChase; }
    public boolean vexNav() { return team != null ? team.vexNav : BotSettings.vexNav; }
    public boolean pickupLoot() { return team != null ? team.pickupLoot : BotSettings.pickupLoot; }
    public int botPing() { return team != null ? team.botPing : BotSettings.botPing; }
    public boolean speedNoJump() { return team != null ? team.speedNoJump : BotSettings.speedNoJump; }
    public boolean maceTotem() { return team != null ? team.maceTotem : BotSettings.maceTotem; }
    public boolean chaseSpread() { return team != null ? team.chaseSpread : BotSettings.chaseSpread; }
    public boolean placeBlocksMoving() { return team != null ? team.placeBlocksMoving : BotSettings.placeBlocksMoving; }
    public double buildUpMinHeight() { return team != null ? team.buildUpMinHeight : BotSettings.buildUpMinHeight; }
    public double lootPackRadius() { return team != null ? team.lootPackRadius : BotSettings.lootPackRadius; }
    public BotSettings.HealingMode healingMode() { return team != null ? team.healingMode : BotSettings.healingMode; }
    public BotSettings.OffhandPreference offhandPreference() { return team != null ? team.offhandPreference : BotSettings.offhandPreference; }
    public double offhandTotemHearts() { return team != null ? team.offhandTotemHearts : BotSettings.offhandTotemHearts; }
    public boolean strafeInCombo() { return team != null ? team.strafeInCombo : BotSettings.strafeInCombo; }
    public BotSettings.CartDoctrine cartDoctrine() { return team != null ? team.cartDoctrine : BotSettings.cartDoctrine; }
    public boolean useBows() { return team != null ? team.useBows : BotSettings.useBows; }
    public boolean useOrbitalStrike() { return team != null ? team.useOrbitalStrike : BotSettings.useOrbitalStrike; }
    /**
     * For a base of 4 hearts, SAFE gives 7, DEFENSIVE 5.5 and AGGRESSIVE 2; SAFE with a base of 9
     * is capped at 10, and AGGRESSIVE with a base of 1.5 is raised to 1.
     */
    public double retreatHealthHearts() {
        double base = team != null ? team.retreatHealthHearts : BotSettings.retreatHealthHearts;
        return switch (playStyle) {
            case SAFE        -> Math.min(10.0, base + 3.0);
            case DEFENSIVE   -> Math.min(10.0, base + 1.5);
            case AGGRESSIVE  -> Math.max(1.0, base * 0.5);
            default          -> base;
        };
    }

    /**
     * Converts hearts to health points at two per heart and keeps the threshold below max health:
     * 7 hearts wants 14, so a bot with 20 max gets 14 and one with 10 max gets 9. A null bot gets
     * the uncapped value.
     */
    public float retreatHp(net.minecraft.world.entity.LivingEntity bot) {
        float want = (float) (retreatHealthHearts() * 2.0);
        return bot == null ? want : Math.min(want, bot.getMaxHealth() - 1.0f);
    }
    public boolean wanderWhenIdle() { return team != null ? team.wanderWhenIdle : BotSettings.wanderWhenIdle; }
    public boolean riptideAnywhere() { return team != null ? team.riptideAnywhere : BotSettings.riptideAnywhere; }

    public boolean useElytraMace() { return team != null ? team.useElytraMace : BotSettings.useElytraMace; }

    public boolean useElytraSpear() { return team != null ? team.useElytraSpear : BotSettings.useElytraSpear; }

    /**
     * The technique switches read techniques(), so they follow the same team-or-global choice as
     * the other accessors.
     */
    public boolean useSpearDash() { return techniques().spearDash; }

    public boolean useStunSlam() { return techniques().stunSlam; }

    public boolean useWebDrain() { return team != null ? team.useWebDrain : BotSettings.useWebDrain; }
    public int webDrainChance() { return team != null ? team.webDrainChance : BotSettings.webDrainChance; }
    public int jumpResetChance() { return team != null ? team.jumpResetChance : BotSettings.jumpResetChance; }
    public int counterStunChance() { return team != null ? team.counterStunChance : BotSettings.counterStunChance; }
    /**
     * Unlike the other chances, this one comes from difficultyParams(), so a per-bot difficulty
     * can change it.
     */
    public int stunSlamChance() { return difficultyParams().stunSlamChance; }
    public boolean shieldOnMaceDive() { return team != null ? team.shieldOnMaceDive : BotSettings.shieldOnMaceDive; }
    public boolean fastShieldCooldown() { return team != null ? team.fastShieldCooldown : BotSettings.fastShieldCooldown; }
    public double shieldCooldown() { return team != null ? team.shieldCooldown : BotSettings.shieldCooldown; }
    public boolean usePearlCatch() { return techniques().pearlCatch; }

    public TechniqueConfig.PearlCatchVariant pearlCatchType() {
        return techniques().pearlCatchVariant;
    }
    public boolean elytraGlide() { return techniques().pearlCatchGlide; }

    public TechniqueConfig techniques() {
        return team != null ? team.techniques : BotSettings.techniques;
    }

    public float getAccuracy() { return (float) difficultyParams().accuracy; }

    /**
     * nextDouble lies in [0,1), so accuracy 0 never passes and 1 or more always passes; 0.75
     * passes about three times in four.
     */
    public boolean roll() { return ThreadLocalRandom.current().nextDouble() < getAccuracy(); }

    public float getClutchAccuracy() { return (float) difficultyParams().clutchAccuracy; }

    public boolean rollClutch() { return ThreadLocalRandom.current().nextDouble() < getClutchAccuracy(); }

    /**
     * Chances are percentages: 0 or less never fires, and 100 or more always fires without
     * drawing. At 30 it fires when the draw times 100 is under 30, about 30% of calls. The other
     * chance rolls below use the same scheme.
     */
    public boolean rollWebDrain() {
        if (!useWebDrain()) return false;
        int c = webDrainChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    public boolean rollJumpReset() {
        int c = jumpResetChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    public boolean rollCounterStun() {
        int c = counterStunChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    /**
     * Tests only the difficulty chance; rollStunSlam below also requires the stun slam technique
     * to be on.
     */
    public boolean rollStunSlamChanceOnly() {
        int c = stunSlamChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }

    public boolean rollStunSlam() {
        if (!useStunSlam()) return false;
        int c = stunSlamChance();
        if (c <= 0) return false;
        if (c >= 100) return true;
        return ThreadLocalRandom.current().nextDouble() * 100.0 < c;
    }
}
