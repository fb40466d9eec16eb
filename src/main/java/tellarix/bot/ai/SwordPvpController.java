package tellarix.bot.ai;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.bot.perf.BotAiTier;
import tellarix.team.TeamFormationOrders;
import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.UseSlowdown;

// One instance per bot — handles all sword PvP logic for a single bot
public class SwordPvpController {

    private boolean leashReturning = false;

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-AI");

    /**
     * Unlike the constants around it, attack range is an instance field and not final.
     */
    private double attackRange = 3.0;
    private static final double FAR_PEARL_RANGE = 12.0;
    private static final float PEARL_ESCAPE_FLOOR = 6.0f;
    private static final double SPEARMACE_OPENER_MIN = 10.0;
    private static final double SPEARMACE_OPENER_MAX = 30.0;
    private static final double FAR_PEARL_MAX = 36.0;
    private static final float AIM_HEAD_MAX_ROT_PER_TICK = 32.0f;
    private static final double RANGED_MIN = 7.0;
    private static final double RANGED_MAX = 20.0;

    private final ServerPlayer bot;

    private final MinecraftServer server;

    private final WTapController wTap;
    private final PathFollower pathFollower;
    private final ArmorManager armorManager;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final HealingController healingController;
    private final LoadoutManager loadoutManager;
    private final StrafeController strafeController;

    private final ApproachStyle approachStyle = new ApproachStyle();

    private final FightState fightState = new FightState();

    private final SwingReach swingReach = new SwingReach();
    private final PotionController potionController;
    private final BunnyHopController bunnyHopController;
    private final CobwebEscapeController cobwebEscapeController;
    private final ChorusEscapeController chorusEscapeController;
    private final BubbleWebController bubbleWebController;
    private final RocketlessElytraController rocketlessElytraController;
    private final FireEscapeController fireEscapeController;
    private final CobwebTrapController cobwebTrapController;
    private final WaterBucketClutchController waterBucketClutchController;
    private final WebDrainController webDrainController;
    private final ElytraMaceController elytraMaceController;
    private final ElytraSpearController elytraSpearController;
    private final WindBurstElytraController windBurstElytraController;
    private final TridentMaceController tridentMaceController;
    private final RiptideChaseController riptideChaseController;
    private final SpearDashController spearDashController;
    private final MaceController maceController;
    private final SpearMaceController spearMaceController;

    private boolean lastMaceComboWasSpear = false;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final MendingController mendingController;

    private int mendDisengageTicks = 0;

    private static final int MEND_DISENGAGE_TICKS = 30;

    private int mendDisengageCooldown = 0;

    /**
     * Ticks before another mend disengage may start, compared with MEND_DISENGAGE_TICKS = 30 for
     * the disengage itself.
     */
    private static final int MEND_DISENGAGE_COOLDOWN = 200;

    // The active fight is a mend run. While set, specials that are not already
    // executing are not started (see maySpecial)
    private boolean mendIntent = false;

    private static final float MEND_INTENT_MIN_HP = 12f;

    public boolean isMendIntent() { return mendIntent; }

    // A special that is already running may continue; a new one may only start
    // when neither a mend run nor a dive wait is in progress
    private boolean maySpecial(boolean alreadyExecuting) {
        // && binds tighter than ||, so this reads as alreadyExecuting || (!mendIntent &&
        // !waitsForDive).
        return alreadyExecuting || !mendIntent && !waitsForDive;
    }

    // Set while the bot is waiting for an incoming dive; blocks starting new specials
    private boolean waitsForDive = false;
    private final ScaffoldController scaffoldController;
    private final BoatTravelController boatTravelController;
    private final JumpPlaceController jumpPlaceController;
    private final TunnelController tunnelController;
    private final OrbitalStrikeController orbitalStrikeController;
    private final MaceDiveForecast diveForecast;
    private final MaceTotemGuard maceTotemGuard;
    private final SpearBrace spearBrace;
    private LivingEntity fallDiver = null;
    private final IdleHumanizer idleHumanizer;

    private boolean maceTotemUp = false;
    private final CartController cartController;
    private final SwapTechniques swapTechniques;

    private int blockingTicks = 0;

    /**
     * Scans hotbar slots 0 to 8 only and returns the first slot whose item is in the tag, or -1
     * when none match.
     */
    private int findHotbarTag(net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(tag)) return i;
        }
        return -1;
    }

    private int backstabTicks = 0;

    private int shieldHoldTicks = 0;

    /**
     * Starts at Integer.MIN_VALUE, below any value tickCount reaches, since tickCount counts up
     * from 0.
     */
    private int idleNavTick = Integer.MIN_VALUE;

    private int shieldReraiseCd = 0;

    private static final int SHIELD_RERAISE_COOLDOWN = 30;
    private final CrossbowChargeController crossbowChargeController;
    private final CrystalPvpController crystalPvpController;
    private final AnchorPvpController anchorPvpController;
    private final EnderPearlController enderPearlController;
    private final ComboBreakController comboBreakController;
    private final ElytraFollowController elytraFollowController;
    private final RestockController restockController;
    private final ShulkerRaidController shulkerRaidController;
    private final WanderController wanderController;

    private LivingEntity target;

    private int stanceStuckTicks = 0;

    private int consumableHeldTicks = 0;

    private int tickCount;

    private boolean prevMacePvpActive = false;
    /**
     * Keys of chests this bot has already looted, kept for the life of the controller.
     */
    private final Set<Long> ffaLooted = new HashSet<>();
    private BlockPos ffaChestTarget;
    private int ffaRescanCooldown = 0;
    private int ffaLootCooldown = 0;

    private static final int FFA_LOOT_INTERVAL = 2;

    private boolean ffaChestOpened = false;

    private float ffaChopProgress = 0f;

    private static final int FFA_CHOP_MAX_TICKS = 40;

    private net.minecraft.world.entity.LivingEntity lastCombatTarget = null;
    private int killLootTicks = 0;

    private net.minecraft.world.phys.Vec3 killLootPos = null;
    private UUID killLootDropId = null;
    private int killLootDropTicks = 0;

    private int ffaDropCooldown = 0;

    private final Set<UUID> ownJunkDrops = new HashSet<>();

    private static final int DROP_PICKUP_TIMEOUT = 200;

    private UUID ffaPickupDropId = null;
    private int ffaPickupTicks = 0;

    private UUID containerPickupId = null;
    private int containerPickupTicks = 0;

    private static final int MAX_BOTS_PER_CHEST = 3;

    /**
     * This map is static, so chest claims are shared across every bot's controller. The outer map
     * is concurrent; how the inner maps are built is not shown here.
     */
    private static final java.util.Map<Long, java.util.Map<String, Long>> ffaChestClaims =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Counts claims on this key held by names other than me whose expiry is still after now. A
     * missing key or a null expiry counts as zero.
     */
    private static int ffaOtherClaimants(long key, long now, String me) {
        java.util.Map<String, Long> m = ffaChestClaims.get(key);
        
        if (m == null) return 0;
        int n = 0;
        for (java.util.Map.Entry<String, Long> e : m.entrySet()) {
            if (!e.getKey().equals(me) && e.getValue() != null && e.getValue() > now) n++;
        }
        return n;
    }

    private boolean offhandWantShield = false;

    private boolean offhandShieldMode = true;

    /**
     * volatile makes a write from another thread visible to the tick thread.
     */
    private volatile String revengeTargetName = null;
    private LivingEntity revengeMobTarget = null;

    private LivingEntity escortThreat = null;

    private static final double ESCORT_LEASH = 32.0;

    private boolean jumpedForCrit = false;

    private int critJumpTick = 0;
    /**
     * Counted down once per tick in the finally block of tickBody.
     */
    private int critSwingHold = 0; // 0 = not holding

    private boolean pendingAttack = false;

    private boolean swingIsMiss = false;

    private float meleeForwardImpulse = 1f;
    private float meleeStrafeImpulse = 0f;

    private static final double MACE_DIVE_HEIGHT_MIN = 3.0;

    /**
     * This is squared horizontal distance: 12.25 = 3.5 * 3.5.
     */
    private static final double MACE_DIVE_HORIZ_SQR = 12.25;

    private static final double MACE_DIVE_FALL_VEL = -0.30;
    private static final int FALL_SHIELD_TICKS = 10;
    /**
     * This is squared horizontal distance: 20.25 = 4.5 * 4.5.
     */
    private static final double FALL_SHIELD_HOLD_HORIZ_SQR = 20.25;

    private static final double FALL_SHIELD_LAND_HEIGHT = 0.5;

    private static final int FALL_SHIELD_MAX_HOLD = 80;

    private static final int FALL_SHIELD_LEAD_TICKS = 10;

    /**
     * Ticks spent waiting for an incoming dive, while waitsForDive blocks new specials.
     */
    private static final int DIVE_WAIT_TICKS = 14;
    private static final int MACE_DODGE_TICKS = 10;

    private static final int MACE_DODGE_REFRESH = 5;
    private int dodgeTicksLeft = 0;

    private int fallShieldTicksLeft = 0;
    private boolean fallDiveActive = false;
    private int fallShieldHoldTicks = 0;

    private float dodgeYaw = 0f;

    private boolean fallShieldUsesOffhand = false;
    private int mainHandShieldSlot  = -1;

    private int mainHandShieldSrc   = -1;

    private boolean wTapThisCycle  = true;

    private boolean critThisCycle  = true;

    private boolean comboThisCycle    = false;
    private boolean comboOpenThisCycle = false;

    private int reactionCountdown = -1;
    private final AxeController axeController;

    private int healPunishWindow = 0;

    private int armorPunishWindow = 0;

    private int targetPingMs = 0;
    private boolean targetHighPing = false;

    private int answerSwingWindow = 0;

    private float prevTargCharge = 0f;

    private int hitSelectHold = 0;

    private boolean hitSelectThisCycle = false;

    private int oppJumpResets = 0;

    private int uppercutRolledChain = -1;

    private boolean uppercutThisChain = false;

    private int jrJitter = 0;

    private int noKbHoldW = 0;

    private int prevTargetHurtTime = 0;

    private int targetHitObserve = 0;

    private float comboCadenceBoost = 0f;

    private int releaseAfterHit = 0;

    /**
     * Counted down once per tick in the finally block of tickBody, and only while no crit hold is
     * active.
     */
    private int sprintHitHold = 0;

    private int shieldBaitCooldown = 0;

    private int overextendWindow = 0;

    private static final float JR_CHARGE_THRESHOLD = 0.85f;

    private static final double JR_RANGE = 3.5;
    private static final double JR_FACING_DOT = 0.7;

    private static final int JR_COOLDOWN_TICKS = 15;
    private int jumpResetCooldown = 0;

    /**
     * One Random is shared by all bot controllers.
     */
    private static final Random RNG = new Random();

    private static final float COMBO_ATTACK_AT = 1.0f;

    private static final int MAX_COMBO_CHAIN = 12;

    private static final double COMBO_OPEN_CHANCE = 0.05;

    private boolean inCombo = false;

    private int comboHitsLeft = 0;
    private static final float FINISH_HP = 10.0f;

    private Vec3 fleeLastPos = null;
    private Entity fleeLastTarget = null;
    private int fleeLastTick = -1;

    private Vec3 fleeVel = Vec3.ZERO;

    private static final double COMBO_SPACING = 2.7;

    private static final float COMBO_STRAFE_ANGLE = 34f;

    private static final float COMBO_STRAFE_SCALE = 0.55f;

    private static final int GOLDEN_RULE_MAX_WAIT = 6;

    private int swingHold = 0;

    private boolean prevTargetOnGround = true;
    private LivingEntity readTarget = null;

    private int targetLandWindow = 0;

    private static final int CRIT_DEFLECT_WINDOW = 3;

    private boolean prevTargetBlocking = false;

    private int mirrorPunishWindow = 0;
    private static final int MIRROR_PUNISH_TICKS = 5;

    private boolean prevShieldDisabled = false;

    private static final float SHIELD_BROKEN_ADVANCE = 0.45f;

    private boolean shieldBrokenNow = false;

    public boolean isShieldBroken() { return shieldBrokenNow; }

    private boolean maceDiveIncoming(LivingEntity target) {
        if (!EffectiveSettings.of(botName).shieldOnMaceDive()) return false;
        // A dive in the forecast counts even with no target. The geometric check below needs a
        // target.
        if (diveForecast.soonest() != null) return true;
        if (target == null) return false;
        double dy = target.getY() - bot.getY();
        // The geometric fallback needs the target 2 to 24 blocks above and moving down at 0.15 or
        // faster. It must also be within 6 blocks horizontally. For example, a target 10 above,
        // offset 4 and 3, is 5 away horizontally and counts if falling fast enough.
        if (dy < 2.0 || dy > 24.0) return false;
        if (fallVelY(target) > -0.15) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz) <= 6.0;
    }

    private int autoCritWindow = 0;
    private static final int AUTO_CRIT_TICKS = 8;

    private int critFollowUpWindow = 0;

    private static final int CRIT_FOLLOWUP_TICKS = 12;

    private static final double CRIT_PUNISH_RANGE = 2.6;

    private int critChainWindow = 0;

    private static final int CRIT_CHAIN_TICKS = 30;

    private static final double CRIT_CHAIN_RANGE = 3.4;

    private static final float CRIT_CHAIN_JUMP_CHARGE = 0.55f;

    private static final float CRIT_MIN_CHARGE = 0.92f;

    private static final double CRIT_ZONE_MAX = 2.0;
    private int prevHurtTime   = 0;
    private boolean jumpResetPending = false;

    private int crouchDodgeTicks = 0;

    private static final int CROUCH_DODGE_TICKS = 3;

    private static final int KNOCKBACK_MAX_TICKS = 10;
    private int knockbackTicks = 0;

    private static final int GROUND_KB_YIELD_TICKS = 1;

    private int kbYieldWindow = 0;

    private static final int COUNTER_STUN_TICKS = 8;
    private int counterStunWindow = 0;

    private static final int COMBO_LOCK_HITS = 3;

    /**
     * Ticks over which combo-lock hits are counted.
     */
    private static final int COMBO_LOCK_WINDOW = 40;
    private int comboLockHits  = 0;

    private int comboLockDecay = 0;

    private final String botName;

    // Per-bot effective tunables (see EffectiveSettings)
    private EffectiveSettings effectiveSettings;

    // Per-bot AI fidelity tier, default FULL
    private BotAiTier aiTier = BotAiTier.FULL;

    // Per-tick phase handoffs shared between the tick* phases
    private double dist;
    /**
     * These fields are handoffs between the tick phases of a single tick, so they are valid only
     * after the phase that sets them has run this tick.
     */
    private boolean specialExecuting;
    private boolean cpvpMode;
    private boolean elytraOffense;
    private boolean healing;
    private boolean cartHealthOk;
    private WeaponSelector.WeaponType weapon;
    private boolean spearMaceOffered;
    private boolean blocking;
    private boolean targetEating;
    private boolean fireEscapeBusy;

    public SwordPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot                  = bot;
        // The scoreboard name is read once, and every per-bot lookup by name in this class uses
        // this value.
        this.botName              = bot.getScoreboardName();
        this.server               = server;
        this.wTap                 = new WTapController();
        this.pathFollower         = new PathFollower(bot, server);
        this.armorManager         = new ArmorManager(bot, server);
        this.offhandManager       = new OffhandManager(bot);
        this.shieldController     = new ShieldController(bot);
        this.weaponSelector       = new WeaponSelector(bot);
        this.rangedController     = new RangedController(bot);
        this.crossbowChargeController = new CrossbowChargeController(bot);
        this.healingController    = new HealingController(bot, server);
        this.loadoutManager       = new LoadoutManager(bot);
        this.strafeController     = new StrafeController();
        this.potionController     = new PotionController(bot, server);
        this.bunnyHopController   = new BunnyHopController(bot, server);
        this.axeController        = new AxeController(bot);
        this.cobwebEscapeController = new CobwebEscapeController(bot);
        this.chorusEscapeController = new ChorusEscapeController(bot, server);
        this.bubbleWebController = new BubbleWebController(bot, server);
        this.fireEscapeController = new FireEscapeController(bot);
        this.cobwebTrapController = new CobwebTrapController(bot, server);
        this.waterBucketClutchController = new WaterBucketClutchController(bot);
        this.webDrainController   = new WebDrainController(bot);
        this.elytraMaceController = new ElytraMaceController(bot, server);
        this.elytraSpearController = new ElytraSpearController(bot, server);
        this.windBurstElytraController = new WindBurstElytraController(bot, server);
        // windBurstElytraController must already exist here, because both smash-landing callbacks
        // are bound to its armAfterSmash.
        this.elytraMaceController.setOnSmashLanded(windBurstElytraController::armAfterSmash);
        this.rocketlessElytraController = new RocketlessElytraController(bot, server);
        this.rocketlessElytraController.setOnSmashLanded(windBurstElytraController::armAfterSmash);
        this.tridentMaceController = new TridentMaceController(bot, server);
        this.riptideChaseController = new RiptideChaseController(bot, server);
        this.spearDashController     = new SpearDashController(bot, server);
        this.maceController          = new MaceController(bot, server);
        this.spearMaceController    = new SpearMaceController(bot, server);
        this.spearBrace             = new SpearBrace(bot, botName);
        this.pearlCatchController   = new PearlCatchController(bot, server);
        this.predictionWebController = new PredictionWebController(bot, server);
        this.headWebController       = new HeadWebController(bot, server);
        this.mendingController       = new MendingController(bot, server);
        this.scaffoldController      = new ScaffoldController(bot, server);
        this.boatTravelController    = new BoatTravelController(bot, server);
        this.jumpPlaceController     = new JumpPlaceController(bot, server);
        this.tunnelController        = new TunnelController(bot, server);
        this.orbitalStrikeController = new OrbitalStrikeController(bot, server);
        this.diveForecast            = new MaceDiveForecast(bot, botName);
        this.maceTotemGuard          = new MaceTotemGuard(bot, botName, diveForecast);
        this.idleHumanizer           = new IdleHumanizer(bot, server, botName);
        this.cartController          = new CartController(bot, server);
        this.swapTechniques          = new SwapTechniques(bot);
        this.crystalPvpController = new CrystalPvpController(bot, server);
        this.anchorPvpController  = new AnchorPvpController(bot, server);
        this.enderPearlController = new EnderPearlController(bot, server);
        this.comboBreakController = new ComboBreakController(bot, server);
        this.elytraFollowController = new ElytraFollowController(bot, server);
        // The restock controller receives the same ender pearl controller instance that this class
        // drives.
        this.restockController    = new RestockController(bot, server, enderPearlController);
        this.shulkerRaidController = new ShulkerRaidController(bot, server);
        this.wanderController     = new WanderController(bot, server);
        // Gap tools are wired after both the ender pearl and cobweb trap controllers have been
        // built.
        healingController.setGapTools(enderPearlController, cobwebTrapController);
    }

    /**
     * lavaFinal runs after every exit from tickBody, including its early returns for drinking,
     * look orders, leash returns and plain following.
     */
    public void tick() {
        tickBody();
        lavaFinal();
    }

    private void tickBody() {
        tickCount++;
        if (target != null) targetVelocity();
        ElytraFlight.guard(bot);
        InvisibleSuitUp.tick(bot);
        BotHide.tick(bot, botName);
        UseSlowdown.tick(bot);
        // A drinking bot only stops moving. Fire escape, look orders, forecasts and combat are all
        // skipped that tick.
        if (BotHide.drinking(botName)) {
            BotCommands.stopMoving(server, botName);
            return;
        }
        // Fire escape runs every tick while active; its result is kept for the later phases
        fireEscapeBusy = fireEscapeController.isActive() && fireEscapeController.tick();
        // A movement freeze does not end the tick. Later phases still run after the stop.
        if (BotSettings.movementFrozen) BotCommands.stopMoving(server, botName);
        boolean lookOrdered = BotManager.getLookOrder(botName) != null;
        // A look order returns before the dive forecast and totem guard update, so neither
        // advances while it is active.
        if (lookOrdered) {
            shieldController.reset();
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            BotManager.tickLookAt(bot, server);
            return;
        }

        // The forecast is refreshed before the totem guard ticks, and the guard was built around
        // this same forecast object.
        diveForecast.update();
        maceTotemUp = maceTotemGuard.tick(tickCount);

        // The speed scale is reset to 1 every tick, so any phase that slows the bot must set it
        // again each tick.
        setSpeedScale(1.0f);

        ServerPlayer leashBoss =
                onOrderedFight()
                ? null
                : TeamFormationOrders.leashTarget(server, bot, leashReturning);
        // The current tick's leash state is stored here and passed back into leashTarget on the
        // next tick.
        leashReturning = (leashBoss != null);
        if (leashBoss != null) {
            releaseFormationStance();
            shieldController.reset();
            escortThreat = null;
            elytraFollowController.land();
            // The combat target is swapped to the leash boss only for the chase call, then
            // restored, so the fight target survives a leash return.
            LivingEntity prevTarget = target;
            target = leashBoss;
            // The leash boss's position is passed as both chase arguments.
            pathFollower.chase(leashBoss.position(), leashBoss.position());
            target = prevTarget;
            // Head yaw is snapped to body yaw before the look tick.
            bot.setYHeadRot(bot.getYRot());
            bot.setSprinting(true);
            BotManager.tickLookAt(bot, server);
            return;
        }
        String followTarget = BotManager.getFollowTarget(botName);
        if (followTarget != null) {
            // With a follow target, the bot keeps following until an escort threat appears. Only
            // then does it drop formation and fall through to combat.
            escortThreat = resolveEscortThreat(followTarget);
            if (escortThreat == null) {
                shieldController.reset();
                tickFollow(followTarget);
                return;
            }
            releaseFormationStance();
            elytraFollowController.land();
        } else {
            escortThreat = null;
            elytraFollowController.land();
            releaseFormationStance();
        }

        if (BotManager.isInFfaLootMode(botName)) {
            // An ungeared bot loots chests first. A geared bot that still holds a chest target
            // releases its claim, so other bots can use the chest.
            boolean geared = ffaGeared();
            if (!geared) {
                if (tickFfaLoot()) return;
            } else if (ffaChestTarget != null) {
                releaseChest(false);
            }
            if (tickFfaPickup(geared)) return;
        } else if (ffaChestTarget != null) {
            releaseChest(false);
        }

        // Whole priority ladder inside a finally so the movement limits and the
        // crit/sprint-hit handling below still run however the tick exits
        try {
            if (tickReadAndEscape()) return;
            if (tickUpkeep()) return;
            if (tickSurvival()) return;
            if (tickNoTarget()) return;
            if (tickSpecials()) return;
            if (tickWeaponChoice()) return;
            if (tickMeleeOpeners()) return;

            if (tickMeleeReads()) return;

            tickMeleeExchange();
        } finally {
            enforceConsumingMovementLimits();
            // critSwingHold counts down only while it is positive. jumpedForCrit alone keeps
            // sprint off with no countdown, until some other code clears it.
            if (jumpedForCrit || critSwingHold > 0) {
                sprintOffForCrit();
                if (critSwingHold > 0) critSwingHold--;
            } else if (sprintHitHold > 0) {
                meleeMove(botName, 1f, 0f);
                bot.setSprinting(true);
                BotCommands.setSprinting(server, botName, true);
                sprintHitHold--;
            }
        }
    }
}
