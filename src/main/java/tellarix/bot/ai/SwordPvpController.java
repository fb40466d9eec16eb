/*
 * Runs one server-side bot's fight and idle behaviour, one call of tick() per server tick.
 * tickBody advances tickCount, runs guards that may end the tick early (hide-drinking, look
 * orders, formation leash, following, FFA looting), then walks a ladder of phases: read and
 * escape, upkeep, survival, no-target idling, specials, weapon choice, melee openers, reads and
 * the melee exchange. The first phase that returns true ends the ladder, and a finally block still
 * applies the consuming and crit/sprint-hit movement limits before lavaFinal steers away from
 * lava. The phases pass state through instance fields such as target, dist, weapon, healing,
 * cpvpMode and specialExecuting, so later phases depend on earlier ones having run first. A static
 * claim map shared by every controller limits how many bots loot one chest at a time.
 */
package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.InventoryWatcher;
import tellarix.bot.perf.BotAiTier;
import tellarix.bot.perf.BotAiTierResolver;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.march.TeamMarch;
import tellarix.march.TeamMine;
import tellarix.march.TeamSurround;
import tellarix.nullsys.NullGrief;
import tellarix.path.PathWalker;
import tellarix.perf.LagMinimizer;
import tellarix.platform.Internals;
import tellarix.settings.TechniqueConfig;
import tellarix.stats.Stats;
import tellarix.team.TeamFormationOrders;
import tellarix.team.TeamManager;
import tellarix.team.TeamTactics;
import tellarix.team.TeamTargetBalancer;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.BrainLanes;
import tellarix.util.ElytraFlight;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.LavaRisk;
import tellarix.util.LedgeGuard;
import tellarix.util.MeleeWallGuard;
import tellarix.util.MeleeWeaponGuard;
import tellarix.util.SwapEngine;
import tellarix.util.UseSlowdown;
import tellarix.util.WebDetect;
import tellarix.voice.VoiceLines;

// One instance per bot — handles all sword PvP logic for a single bot
/**
 * Per-bot combat controller: survival, idle behaviour and special techniques.
 * <p>
 * Drives FFA chest looting, ground-drop pickup, post-kill loot collection and junk dropping for
 * one bot.
 * <p>
 * Sword melee brain for one server-side bot. It picks a move for each swing from the weapon, the
 * attack charge and the fight state. Per-tick state lives in fields, so tickCount must advance
 * before the helpers that read it.
 */
public class SwordPvpController {

    /**
     * Holds whether the formation leash was active on the previous tick. It is passed back into
     * TeamFormationOrders.leashTarget and then overwritten with whether that call returned a
     * leader, so the leash decision can depend on the bot already heading back to its leader.
     */
    private boolean leashReturning = false;

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-AI");

    /**
     * Reach used by every melee check in this class. tickReadAndEscape overwrites it every tick
     * from the bot's effective settings, and applyReachAttribute copies it into the
     * entity-interaction-range attribute, so the 3.0 here only matters until the first tick runs.
     */
    private double attackRange = 3.0;
    private static final double FAR_PEARL_RANGE = 12.0;
    private static final float PEARL_ESCAPE_FLOOR = 6.0f;
    private static final double SPEARMACE_OPENER_MIN = 10.0;
    private static final double SPEARMACE_OPENER_MAX = 30.0;
    private static final double FAR_PEARL_MAX = 36.0;
    /**
     * Per-tick head yaw step. lookAtTarget, aimAtTarget and cpvpFootwork pass the same 32-degree
     * value to BotMath.smoothYawToward, so turning to face a target 90 degrees off takes three
     * ticks.
     */
    private static final float AIM_HEAD_MAX_ROT_PER_TICK = 32.0f;
    /**
     * Distance band kept while a bow or crossbow is chosen: manageRangedPosition backs off inside
     * 7 blocks, chases beyond 20 and stands still in between, using the same numbers directly.
     */
    private static final double RANGED_MIN = 7.0;
    private static final double RANGED_MAX = 20.0;

    /**
     * The player entity this controller drives; every sub-controller below is built around this
     * same instance, and the field is never reassigned.
     */
    private final ServerPlayer bot;

    private final MinecraftServer server;

    /**
     * Technique controllers, one per behaviour. Each is ticked, queried or reset only from the
     * phases of tickBody, and their isExecuting flags are what the specialExecuting flag and the
     * many start guards below collect.
     */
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

    /**
     * Used only by the opening walk in tickMeleeExchange: while a sword or axe bot closes in at
     * the start of a fight it decides pauses, goal points, sprinting and whether to hop.
     */
    private final ApproachStyle approachStyle = new ApproachStyle();

    /**
     * Ticked exactly once per tick in tickReadAndEscape with the current target. It supplies the
     * incoming and outgoing combo counters, ticks since our last hit and the opening-phase flag
     * that the melee, shield and crystal logic read later in the tick.
     */
    private final FightState fightState = new FightState();

    /**
     * Ticked in tryAttack with the current charge; get(attackRange) is then the distance gate for
     * melee swings and for canSwingAt, so the usable reach can vary from swing to swing instead of
     * always equalling attackRange.
     */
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

    /**
     * Set to true whenever a spear-mace tick takes control and to false whenever an elytra
     * technique does. tickMeleeOpeners skips its early spear-mace offer while it is true, which
     * gives the other mace combos the next turn after a spear combo.
     */
    private boolean lastMaceComboWasSpear = false;
    private final PearlCatchController pearlCatchController;
    private final PredictionWebController predictionWebController;
    private final HeadWebController headWebController;
    private final MendingController mendingController;

    /**
     * Ticks left in the back-off window that tickUpkeep opens when mending is wanted within 5
     * blocks of the target; it starts at 30 and counts down once per tick whether or not the bot
     * is still backing off.
     */
    private int mendDisengageTicks = 0;

    private static final int MEND_DISENGAGE_TICKS = 30;

    /**
     * Ticks before another back-off window may open; set to 200 together with the window, so a bot
     * that keeps wanting to mend near its target does not retreat over and over.
     */
    private int mendDisengageCooldown = 0;

    private static final int MEND_DISENGAGE_COOLDOWN = 200;

    // The active fight is a mend run. While set, specials that are not already
    // executing are not started (see maySpecial)
    private boolean mendIntent = false;

    private static final float MEND_INTENT_MIN_HP = 12f;

    /**
     * Read from outside this class; the value is recomputed in tickUpkeep each tick, so a caller
     * sees the state of the last completed upkeep phase.
     */
    public boolean isMendIntent() { return mendIntent; }

    // A special that is already running may continue; a new one may only start
    // when neither a mend run nor a dive wait is in progress
    private boolean maySpecial(boolean alreadyExecuting) {
        // && binds tighter than ||, so this reads alreadyExecuting || (!mendIntent &&
        // !waitsForDive): a running technique always continues, while starting a new one needs
        // both flags clear.
        return alreadyExecuting || !mendIntent && !waitsForDive;
    }

    // Set while the bot is waiting for an incoming dive; blocks starting new specials
    private boolean waitsForDive = false;
    /**
     * Further technique controllers; each keeps its own state and is reset from tickNoTarget when
     * the bot loses its target, so none resumes against the next opponent.
     */
    private final ScaffoldController scaffoldController;
    private final BoatTravelController boatTravelController;
    private final JumpPlaceController jumpPlaceController;
    private final TunnelController tunnelController;
    private final OrbitalStrikeController orbitalStrikeController;
    /**
     * Forecasts dives from players above. It is updated at the top of every active tick before
     * maceTotemGuard reads it, and the dive defence queries it through soonest() and of(target).
     */
    private final MaceDiveForecast diveForecast;
    /**
     * Built on the same forecast instance; its tick result becomes maceTotemUp, which can make
     * tickUpkeep spend the whole tick holding a totem.
     */
    private final MaceTotemGuard maceTotemGuard;
    private final SpearBrace spearBrace;
    /**
     * Entity whose dive keeps the fall shield raised. It comes from the forecast when a dive is
     * due within 10 ticks, otherwise from the target, and falls back to the target whenever the
     * stored diver is null or dead.
     */
    private LivingEntity fallDiver = null;
    private final IdleHumanizer idleHumanizer;

    /**
     * True while maceTotemGuard says to hold a totem against a dive; tickUpkeep then only dodges
     * and reasserts the guard, unless a shield is already raised in the main hand.
     */
    private boolean maceTotemUp = false;
    private final CartController cartController;
    private final SwapTechniques swapTechniques;

    /**
     * Consecutive ticks the target has been blocking, reset to 0 (along with backstabTicks) on the
     * first tick it stops. The backstab needs at least 8 such ticks and the axe shield drain at
     * least 15.
     */
    private int blockingTicks = 0;

    /**
     * Scans only the nine hotbar slots and returns the first slot whose item is in the tag, or -1
     * when none is; callers use the slot directly for a synced attack.
     */
    private int findHotbarTag(net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(tag)) return i;
        }
        return -1;
    }

    /**
     * Ticks spent circling a blocker in the current blocking stretch; circling stops once it
     * reaches 40, and a landed backstab sets it back to 0 so another attempt can follow.
     */
    private int backstabTicks = 0;

    /**
     * Countdown of the main-hand hotbar shield raised against a sprinting target: set to 10 when
     * raised; when it reaches 0 the shield is lowered and the 30-tick reraise cooldown starts.
     */
    private int shieldHoldTicks = 0;

    /**
     * Tick on which an idle navigation helper last drove movement. Comparing it with tickCount - 1
     * tells whether navigation drove the previous tick, so pathFollower is not reset mid-route;
     * the MIN_VALUE start never matches.
     */
    private int idleNavTick = Integer.MIN_VALUE;

    /**
     * Ticks before the hotbar shield may be raised again after a hold ends; counted down only
     * while hotbar shield tracking runs with a target.
     */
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

    /**
     * Current fight target. findTarget replaces it every tick except on sleep-skip ticks, and the
     * leash and follow paths swap in the leader only around a chase call and restore it right
     * afterwards.
     */
    private LivingEntity target;

    /**
     * Watchdog counter: ticks a consumable has sat in the main hand without being used during a
     * fight; consumableHeldTicks below counts every tick it was held at all.
     */
    private int stanceStuckTicks = 0;

    private int consumableHeldTicks = 0;

    /**
     * This controller's own tick counter, incremented first thing in tickBody. It is separate from
     * bot.tickCount, which recentHitter and noteBlastFrom use because damage timestamps are kept
     * on the entity.
     */
    private int tickCount;

    /**
     * Whether any mace-style technique ran on the previous tick; its falling edge tells the
     * water-bucket clutch to stay out of the fall that usually follows a mace move.
     */
    private boolean prevMacePvpActive = false;
    /**
     * Packed BlockPos keys of chests this bot emptied, chopped or gave up on after looting;
     * lootability checks and chest scans skip them for the rest of this controller's life.
     */
    private final Set<Long> ffaLooted = new HashSet<>();
    /**
     * Chest this bot currently walks to or loots. While non-null the bot holds a claim in
     * ffaChestClaims, which releaseChest must drop.
     */
    private BlockPos ffaChestTarget;
    /**
     * Ticks until the next chest scan while no chest is targeted; every scan sets it to 10 whether
     * or not it found a chest.
     */
    private int ffaRescanCooldown = 0;
    /**
     * Ticks to wait between taken stacks; a successful take sets it to 2, so with the tick that
     * takes, one stack leaves the chest every third tick.
     */
    private int ffaLootCooldown = 0;

    private static final int FFA_LOOT_INTERVAL = 2;

    /**
     * Whether startOpen was called for the current chest, so releaseChest calls stopOpen exactly
     * once and only when the lid was opened.
     */
    private boolean ffaChestOpened = false;

    /**
     * Sum of the per-tick destroy progress while chopping the chest with an axe; the chest is
     * destroyed once it reaches 1.0. Example: 0.05 per tick breaks it on the 20th swing.
     */
    private float ffaChopProgress = 0f;

    private static final int FFA_CHOP_MAX_TICKS = 40;

    /**
     * Copied from target on every tick that reaches tickSpecials. After the target is lost,
     * tickKillLoot checks whether this last target died, then clears it so a kill is handled once.
     */
    private net.minecraft.world.entity.LivingEntity lastCombatTarget = null;
    /**
     * Ticks left to collect kill loot, 200 when a kill is noticed; killLootPos is where the target
     * died, and the two fields below track how long one particular drop has been chased.
     */
    private int killLootTicks = 0;

    private net.minecraft.world.phys.Vec3 killLootPos = null;
    private UUID killLootDropId = null;
    private int killLootDropTicks = 0;

    /**
     * Ticks before maybeDeclutter may try again: 20 after something was dropped, 100 when nothing
     * qualified for dropping.
     */
    private int ffaDropCooldown = 0;

    /**
     * UUIDs of items this bot tossed or gave up on; every pickup scan filters them out. Once it
     * holds more than 64 entries it is cleared wholesale, after which older drops can be picked up
     * again.
     */
    private final Set<UUID> ownJunkDrops = new HashSet<>();

    /**
     * FFA drop pickup and container pickup both give up on a single drop after 200 ticks of
     * chasing it, marking it skipped.
     */
    private static final int DROP_PICKUP_TIMEOUT = 200;

    /**
     * Drop currently chased by FFA pickup and the ticks spent on it; seeing a different nearest
     * drop restarts the count at 0.
     */
    private UUID ffaPickupDropId = null;
    private int ffaPickupTicks = 0;

    /**
     * Same tracking for shulker-box and ender-chest drops chased by tickContainerPickup.
     */
    private UUID containerPickupId = null;
    private int containerPickupTicks = 0;

    /**
     * Chest scans skip any chest on which three or more other bots hold live claims;
     * findNearestLootChest compares against the same 3.
     */
    private static final int MAX_BOTS_PER_CHEST = 3;

    /**
     * Shared by every controller instance: chest key to a map of bot name to game-time expiry. A
     * bot refreshes its own entry to now + 40 each tick it targets the chest; stale entries stay
     * until removed but ffaOtherClaimants ignores them, and releaseChest removes the bot's entry
     * and the chest key once no entries remain.
     */
    private static final java.util.Map<Long, java.util.Map<String, Long>> ffaChestClaims =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Counts other bots whose claim expiry lies after now. Example: entries {A: now+10, B: now-5,
     * me: now+40} give 1, because B has expired and the caller's own entry is skipped.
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

    /**
     * Result of the offhand preference for this tick, passed to offhandManager.tick. When it is
     * false, the totem routine also ticks before the rest of the phase.
     */
    private boolean offhandWantShield = false;

    /**
     * Hysteresis state of the shield/totem choice; it only flips when health crosses the low
     * threshold going down or the low threshold plus 4 going up.
     */
    private boolean offhandShieldMode = true;

    /**
     * Player name for revenge, set from the last player attacker or via notifyHurtBy; cleared when
     * the player cannot be resolved, spectates, is creative under the ignore rule, is allied, or
     * fails escort checks.
     */
    private volatile String revengeTargetName = null;
    /**
     * Non-player entity that last hurt the bot; resolveMobRevenge returns it while alive and
     * clears it once it dies.
     */
    private LivingEntity revengeMobTarget = null;

    /**
     * While following a leader, the enemy resolveEscortThreat picked this tick; findTarget returns
     * it ahead of every other choice except FFA targeting, and null means the bot keeps following.
     */
    private LivingEntity escortThreat = null;

    private static final double ESCORT_LEASH = 32.0;

    /**
     * True from a crit jump launch until the crit swing, a fallback or the 15-tick timeout. While
     * set, the weapon choice is forced to the sword and the finally block in tickBody keeps sprint
     * off.
     */
    private boolean jumpedForCrit = false;

    /**
     * Tick of the last crit jump, used by doCritPhase2 to abandon the crit after 15 ticks.
     */
    private int critJumpTick = 0;
    /**
     * Set to 2 by crit, sweep and pin swings; tickBody's finally block keeps sprint off while it
     * counts down, one per tick.
     */
    private int critSwingHold = 0; // 0 = not holding

    /**
     * Set by every swing so the next aimAtTarget snaps rotation exactly onto the target and sets a
     * pure-forward impulse, then clears the flag.
     */
    private boolean pendingAttack = false;

    /**
     * Whether the last pickSwingRotation rolled a miss; the swing helpers then only animate the
     * arm and reset the attack ticker instead of hitting.
     */
    private boolean swingIsMiss = false;

    /**
     * Movement impulses for melee footwork outside combos, set by aimAtTarget from the strafe
     * angle. Example: a 30-degree offset gives forward cos 30 = 0.866 and strafe sin 30 = 0.5.
     */
    private float meleeForwardImpulse = 1f;
    private float meleeStrafeImpulse = 0f;

    private static final double MACE_DIVE_HEIGHT_MIN = 3.0;

    /**
     * 3.5 squared, a horizontal radius in squared blocks; isIncomingFallAttack compares against
     * the same 12.25.
     */
    private static final double MACE_DIVE_HORIZ_SQR = 12.25;

    private static final double MACE_DIVE_FALL_VEL = -0.30;
    private static final int FALL_SHIELD_TICKS = 10;
    /**
     * 4.5 squared; shouldHoldFallShield uses the same 20.25 horizontal bound for holding the
     * shield against a diver.
     */
    private static final double FALL_SHIELD_HOLD_HORIZ_SQR = 20.25;

    private static final double FALL_SHIELD_LAND_HEIGHT = 0.5;

    private static final int FALL_SHIELD_MAX_HOLD = 80;

    private static final int FALL_SHIELD_LEAD_TICKS = 10;

    private static final int DIVE_WAIT_TICKS = 14;
    private static final int MACE_DODGE_TICKS = 10;

    private static final int MACE_DODGE_REFRESH = 5;
    /**
     * Ticks of mace dodge movement left; startMaceDodge sets 10, and a new dodge may only start
     * once 5 or fewer remain.
     */
    private int dodgeTicksLeft = 0;

    /**
     * Dive shield ticks left, refreshed to 10 on every tick shouldHoldFallShield still holds;
     * fallDiveActive marks that a dive is being tracked, and fallShieldHoldTicks caps one dive at
     * 80 refreshes.
     */
    private int fallShieldTicksLeft = 0;
    private boolean fallDiveActive = false;
    private int fallShieldHoldTicks = 0;

    /**
     * World yaw pointing directly away from the diver, fixed when the dodge starts;
     * tickMaceDodgeMovement converts it into forward and strafe input each tick while the bot
     * keeps facing its target.
     */
    private float dodgeYaw = 0f;

    /**
     * Which hand holds the dive shield. With the main hand, mainHandShieldSlot is the hotbar slot
     * raised and mainHandShieldSrc the main-inventory slot it was pulled from, both -1 when
     * unused.
     */
    private boolean fallShieldUsesOffhand = false;
    private int mainHandShieldSlot  = -1;

    private int mainHandShieldSrc   = -1;

    /**
     * Per-swing-cycle flags, re-armed at the start of each attack charge in tickMeleeExchange:
     * whether w-tap, crits and combo starts are allowed, and whether this cycle may open with a
     * combo.
     */
    private boolean wTapThisCycle  = true;

    private boolean critThisCycle  = true;

    private boolean comboThisCycle    = false;
    private boolean comboOpenThisCycle = false;

    /**
     * Reaction delay for readyToFire: -1 means none rolled yet, otherwise the ticks left before a
     * ready swing may fire.
     */
    private int reactionCountdown = -1;
    private final AxeController axeController;

    /**
     * Recomputed every tick in tickSurvival: 6 while the target eats and the bot has more than 18
     * health, else 0. Like every punish window it counts as a chapter in doCritJump, allowing crit
     * jumps from lower charge.
     */
    private int healPunishWindow = 0;

    /**
     * Set to 20 on each tick a player target within 36 blocks lacks two or more armour pieces,
     * then decays by one per tick.
     */
    private int armorPunishWindow = 0;

    /**
     * Target's connection latency and whether it exceeds 100 ms; high ping delays combo hits and
     * lengthens blockhit windows, and above 200 ms combos are not started at all.
     */
    private int targetPingMs = 0;
    private boolean targetHighPing = false;

    /**
     * 4-tick window opened when a nearby player target's charge falls by 0.40 or more between
     * ticks, which the reads treat as the target having just swung.
     */
    private int answerSwingWindow = 0;

    /**
     * Target's attack charge from the previous tick, the baseline for spotting that drop.
     */
    private float prevTargCharge = 0f;

    /**
     * Ticks a ready swing has been held by hit-select in this cycle; shouldHoldSwing stops holding
     * once it reaches 4 plus jrJitter.
     */
    private int hitSelectHold = 0;

    /**
     * Rolled at each cycle start with a 45 percent chance; when false the cycle never holds for
     * hit-select and may instead roll an early crit.
     */
    private boolean hitSelectThisCycle = false;

    /**
     * Times (at most 5) the current target was seen jump-resetting: after a hit it rose faster
     * than 0.30 per tick with horizontal drift under 0.15. Two or more adds hold jitter and makes
     * hit-select hold regardless of the target's charge.
     */
    private int oppJumpResets = 0;

    /**
     * Incoming combo count for which the uppercut roll was last made, with its result below; a new
     * count rolls again, and leaving the incoming combo resets the count to -1.
     */
    private int uppercutRolledChain = -1;

    private boolean uppercutThisChain = false;

    /**
     * Extra hit-select hold ticks for this cycle, 0 to 3, rolled only against a target with two or
     * more observed jump resets.
     */
    private int jrJitter = 0;

    /**
     * Ticks the bot keeps pressing forward through knockback after a crit, set to 5 on a roll; it
     * only counts down outside the knockback yield window.
     */
    private int noKbHoldW = 0;

    /**
     * Target hurt time from last tick and the ticks left to watch how the target moves after a
     * fresh hit.
     */
    private int prevTargetHurtTime = 0;

    private int targetHitObserve = 0;

    /**
     * Added to the combo fire threshold, kept between 0 and 0.15: it grows by 0.05 when a hit
     * target is still grounded at the end of the watch window and shrinks by 0.05 when the target
     * rises after the hit.
     */
    private float comboCadenceBoost = 0f;

    /**
     * Ticks to stand still after a sprint hit once sprintHitHold has run out; skipped while the
     * target flees, and cleared whenever the target leaves reach.
     */
    private int releaseAfterHit = 0;

    /**
     * Ticks after a sprint hit in which tickBody's finally block forces forward movement and
     * sprint; set to 2 by the sprint-hit moves.
     */
    private int sprintHitHold = 0;

    /**
     * Ticks before another shield bait may be requested; a bait sets it to 60.
     */
    private int shieldBaitCooldown = 0;

    /**
     * 40-tick window for BALANCED style while the bot leads by more than 4 health against an
     * opponent moving toward it; it counts as a punish window for approach and crit timing.
     */
    private int overextendWindow = 0;

    /**
     * Jump-reset tuning; tryJumpReset checks the same 0.85 charge, 3.5-block range, 0.7 facing dot
     * and 15-tick cooldown directly.
     */
    private static final float JR_CHARGE_THRESHOLD = 0.85f;

    private static final double JR_RANGE = 3.5;
    private static final double JR_FACING_DOT = 0.7;

    private static final int JR_COOLDOWN_TICKS = 15;
    /**
     * Ticks before tryJumpReset may consider another jump; set to 15 after every roll, whether or
     * not the jump happened.
     */
    private int jumpResetCooldown = 0;

    /**
     * Single random source shared by every bot's humanising rolls.
     */
    private static final Random RNG = new Random();

    private static final float COMBO_ATTACK_AT = 1.0f;

    /**
     * Combo chains are only extended while the outgoing chain count is below 12, the value doCombo
     * checks directly.
     */
    private static final int MAX_COMBO_CHAIN = 12;

    private static final double COMBO_OPEN_CHANCE = 0.05;

    /**
     * Whether an outgoing hit chain is running; comboHitsLeft below counts the hits left. Openers
     * start 3 to 6 hits, maybeStartCombo 3 to 7, and doCombo may extend a finished chain by 2 or
     * 3.
     */
    private boolean inCombo = false;

    private int comboHitsLeft = 0;
    private static final float FINISH_HP = 10.0f;

    /**
     * Last target position, target entity and tick behind the smoothed velocity in fleeVel; a
     * different target resets the estimate to zero.
     */
    private Vec3 fleeLastPos = null;
    private Entity fleeLastTarget = null;
    private int fleeLastTick = -1;

    private Vec3 fleeVel = Vec3.ZERO;

    /**
     * Combo footwork tuning; updateCombatMovement uses the same 2.7-block spacing, 34-degree
     * strafe angle and 0.55 strafe scale directly.
     */
    private static final double COMBO_SPACING = 2.7;

    private static final float COMBO_STRAFE_ANGLE = 34f;

    private static final float COMBO_STRAFE_SCALE = 0.55f;

    private static final int GOLDEN_RULE_MAX_WAIT = 6;

    /**
     * Ticks a ready swing was held while the target fell; capped at 6 so a slow fall cannot stall
     * the attack, and reset to 0 by the swing.
     */
    private int swingHold = 0;

    /**
     * Target on-ground state last tick; readTarget records which entity all the prev* read fields
     * belong to, and a new target resets them before the reads compare ticks.
     */
    private boolean prevTargetOnGround = true;
    private LivingEntity readTarget = null;

    /**
     * 3-tick window after the target lands, counted as a chapter for crit jumps.
     */
    private int targetLandWindow = 0;

    private static final int CRIT_DEFLECT_WINDOW = 3;

    /**
     * Whether the target was blocking last tick; lowering its shield within reach may open the
     * 5-tick mirror-punish window below.
     */
    private boolean prevTargetBlocking = false;

    private int mirrorPunishWindow = 0;
    private static final int MIRROR_PUNISH_TICKS = 5;

    /**
     * Edge detector for the bot's own offhand shield entering cooldown; shieldBrokenNow holds the
     * current state, also read by meleeMove to slow forward movement.
     */
    private boolean prevShieldDisabled = false;

    private static final float SHIELD_BROKEN_ADVANCE = 0.45f;

    private boolean shieldBrokenNow = false;

    /**
     * Readable from outside; mirrors the bot's own offhand shield being on cooldown as of the last
     * melee reads.
     */
    public boolean isShieldBroken() { return shieldBrokenNow; }

    /**
     * True when dive shielding is enabled and either the forecast holds any dive or the target is
     * 2 to 24 blocks above, falling faster than 0.15 per tick and within 6 blocks horizontally.
     * Example: a target 10 up falling 0.5 per tick 4 blocks away qualifies. While true,
     * scaffolding and new spear dashes do not start.
     */
    private boolean maceDiveIncoming(LivingEntity target) {
        if (!EffectiveSettings.of(botName).shieldOnMaceDive()) return false;
        if (diveForecast.soonest() != null) return true;
        if (target == null) return false;
        double dy = target.getY() - bot.getY();
        if (dy < 2.0 || dy > 24.0) return false;
        if (fallVelY(target) > -0.15) return false;
        double dx = target.getX() - bot.getX(), dz = target.getZ() - bot.getZ();
        return Math.sqrt(dx * dx + dz * dz) <= 6.0;
    }

    /**
     * 8-tick window opened when the bot's own offhand shield is first disabled near the target;
     * decideMove may then pick an automatic crit jump.
     */
    private int autoCritWindow = 0;
    private static final int AUTO_CRIT_TICKS = 8;

    /**
     * 12-tick window after a landed falling crit, in which a target still airborne within 2.6
     * blocks invites a second crit jump.
     */
    private int critFollowUpWindow = 0;

    private static final int CRIT_FOLLOWUP_TICKS = 12;

    private static final double CRIT_PUNISH_RANGE = 2.6;

    /**
     * 30-tick window after a crit; within 3.4 blocks it counts as a chapter, so crit jumps may
     * launch from 0.55 charge, and it blocks new combos.
     */
    private int critChainWindow = 0;

    private static final int CRIT_CHAIN_TICKS = 30;

    private static final double CRIT_CHAIN_RANGE = 3.4;

    private static final float CRIT_CHAIN_JUMP_CHARGE = 0.55f;

    /**
     * doCritPhase2 and the hit reactions use the same 0.92 directly as the falling-crit swing
     * threshold.
     */
    private static final float CRIT_MIN_CHARGE = 0.92f;

    private static final double CRIT_ZONE_MAX = 2.0;
    private int prevHurtTime   = 0;
    private boolean jumpResetPending = false;

    /**
     * Ticks left to crouch against an incoming crit dive; set to 3 and forced to 0 during crystal
     * play or specials.
     */
    private int crouchDodgeTicks = 0;

    private static final int CROUCH_DODGE_TICKS = 3;

    private static final int KNOCKBACK_MAX_TICKS = 10;
    /**
     * Ticks spent yielding to knockback; once it reaches 10, melee resumes even if the bot is
     * still flying back, and it resets to 0 on any tick without knockback.
     */
    private int knockbackTicks = 0;

    private static final int GROUND_KB_YIELD_TICKS = 1;

    /**
     * 1 on the tick a fresh hit lands, so knockback is handled even before the bot's velocity
     * shows it.
     */
    private int kbYieldWindow = 0;

    private static final int COUNTER_STUN_TICKS = 8;
    /**
     * 8-tick window after a hard hit that passed a roll; knockback handling then backs off instead
     * of standing still.
     */
    private int counterStunWindow = 0;

    private static final int COMBO_LOCK_HITS = 3;

    private static final int COMBO_LOCK_WINDOW = 40;
    /**
     * Hits taken with less than 40 ticks between them; 3 or more counts as combo-locked, which can
     * trigger the bubble web, the elytra offense and SAFE adaptive play. comboLockDecay restarts
     * at 40 with each hit and the count clears once it runs out.
     */
    private int comboLockHits  = 0;

    private int comboLockDecay = 0;

    /**
     * Scoreboard name, the key for every settings, team, order and command lookup this class
     * makes.
     */
    private final String botName;

    // Per-bot effective tunables (see EffectiveSettings)
    private EffectiveSettings effectiveSettings;

    // Per-bot AI fidelity tier, default FULL
    private BotAiTier aiTier = BotAiTier.FULL;

    // Per-tick phase handoffs shared between the tick* phases
    private double dist;
    /**
     * Set during tickReadAndEscape from every running technique; read by later phases, lavaFinal
     * and the shield logic of the same tick.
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

    /**
     * Builds every sub-controller around the same bot and server. windBurstElytraController must
     * exist before the two elytra smash controllers receive its armAfterSmash as their landed
     * callback, and restock and healing are given the pearl and cobweb controllers they act
     * through.
     */
    public SwordPvpController(ServerPlayer bot, MinecraftServer server) {
        this.bot                  = bot;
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
        // A smash landed by the elytra mace arms the wind-burst follow-up.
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
        this.restockController    = new RestockController(bot, server, enderPearlController);
        this.shulkerRaidController = new ShulkerRaidController(bot, server);
        this.wanderController     = new WanderController(bot, server);
        // Healing uses the pearl and cobweb controllers for its gap plays, so they must be
        // constructed before this call.
        healingController.setGapTools(enderPearlController, cobwebTrapController);
    }

    /**
     * lavaFinal runs after tickBody whichever phase ended the tick, so its lava steering is always
     * the last change made to movement input.
     */
    public void tick() {
        tickBody();
        lavaFinal();
    }

    private void tickBody() {
        // Must advance before anything reads tickCount this tick, including the per-tick caches in
        // targetVelocity and critFootingSafe.
        tickCount++;
        // Sampled on every tick with a target so the smoothed velocity gets one position delta per
        // tick; later reads in the same tick return the cached value.
        if (target != null) targetVelocity();
        ElytraFlight.guard(bot);
        InvisibleSuitUp.tick(bot);
        BotHide.tick(bot, botName);
        UseSlowdown.tick(bot);
        // While hide-drinking the bot only stops; fire escape, targeting and every phase are
        // skipped for the tick.
        if (BotHide.drinking(botName)) {
            BotCommands.stopMoving(server, botName);
            return;
        }
        // Fire escape runs every tick while active; its result is kept for the later phases
        fireEscapeBusy = fireEscapeController.isActive() && fireEscapeController.tick();
        if (BotSettings.movementFrozen) BotCommands.stopMoving(server, botName);
        // A look order overrides all combat: shields drop, movement and sprint stop and only the
        // look helper runs.
        boolean lookOrdered = BotManager.getLookOrder(botName) != null;
        if (lookOrdered) {
            shieldController.reset();
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            BotManager.tickLookAt(bot, server);
            return;
        }

        // The forecast must update before the totem guard reads it.
        diveForecast.update();
        maceTotemUp = maceTotemGuard.tick(tickCount);

        // Restores full speed every tick; tickFollow may scale it down again later in the same
        // tick.
        setSpeedScale(1.0f);

        // A formation leash does not apply while fighting an ordered target, so an ordered fight
        // is never pulled back to the leader.
        ServerPlayer leashBoss =
                onOrderedFight()
                ? null
                : TeamFormationOrders.leashTarget(server, bot, leashReturning);
        leashReturning = (leashBoss != null);
        if (leashBoss != null) {
            releaseFormationStance();
            shieldController.reset();
            escortThreat = null;
            elytraFollowController.land();
            // target is swapped for the leader only around the chase call and restored right
            // after, so findTarget's choice survives the leash tick.
            LivingEntity prevTarget = target;
            target = leashBoss;
            pathFollower.chase(leashBoss.position(), leashBoss.position());
            target = prevTarget;
            bot.setYHeadRot(bot.getYRot());
            bot.setSprinting(true);
            BotManager.tickLookAt(bot, server);
            return;
        }
        // While following, a resolved threat turns the bot to fighting; with no threat it follows
        // and skips the whole fight ladder.
        String followTarget = BotManager.getFollowTarget(botName);
        if (followTarget != null) {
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

        // In FFA loot mode an ungeared bot loots chests first; a geared one gives up any claimed
        // chest and only picks up drops.
        if (BotManager.isInFfaLootMode(botName)) {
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

            // Only reached when every earlier phase declined the tick; it handles approach,
            // close-range movement and the swing.
            tickMeleeExchange();
        } finally {
            enforceConsumingMovementLimits();
            // Crit jumps and the two ticks after a crit keep sprint off; otherwise a pending
            // sprint hit forces forward and sprint for its remaining ticks.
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

    /**
     * Cached result of isPureSwordKit, refreshed through pureSwordKit when its slot is due.
     */
    private boolean pureSwordKit;

    /**
     * Refreshes settings, offhand mode, target and hit-reaction state, then runs the escape controllers.
     *
     * @return true if the caller should stop the main for-loop this tick
     */
    private boolean tickReadAndEscape() {
        // Settings are re-read every tick so command changes apply at once; attackRange and the
        // reach attribute follow them.
        effectiveSettings = EffectiveSettings.of(botName);
        attackRange = effectiveSettings.attackRange();
        applyReachAttribute();

        // offhand shield/totem choice with a 4 HP hysteresis
        float offhandHp = bot.getHealth();
        BotSettings.OffhandPreference offhandPref = effectiveSettings.offhandPreference();
        // TOTEM always wants the totem; SHIELD switches by health against its own threshold; any
        // other preference switches around retreat health and only keeps the shield for a pure
        // sword kit.
        if (offhandPref == BotSettings.OffhandPreference.TOTEM) {
            offhandShieldMode = false;
            offhandWantShield = false;
        } else if (offhandPref == BotSettings.OffhandPreference.SHIELD) {
            // Example: 4 totem hearts give 8 health; the shield gives way at 8 or below and
            // returns at 12 or above.
            float totemHp = (float) (effectiveSettings.offhandTotemHearts() * 2.0);
            if (offhandShieldMode) {
                if (offhandHp <= totemHp) {
                    offhandShieldMode = false;
                }
            } else {
                if (offhandHp >= totemHp + 4.0f) {
                    offhandShieldMode = true;
                }
            }
            offhandWantShield = offhandShieldMode;
        } else {
            float offhandLowHp = effectiveSettings.retreatHp(bot);
            if (offhandShieldMode) {
                if (offhandHp <= offhandLowHp) {
                    offhandShieldMode = false;
                }
            } else {
                if (offhandHp >= offhandLowHp + 4.0f) {
                    offhandShieldMode = true;
                }
            }
            offhandWantShield = offhandShieldMode && pureSwordKit();
        }

        // The totem routine runs only when the shield is not wanted, so it never contends with
        // offhandManager.tick for the offhand.
        if (!offhandWantShield) {
            offhandManager.tickTotem();
        }

        enderPearlController.tickPearlState(target);

        // sleeping bots with no target and no damage only rescan every fourth tick
        boolean sleepSkip = aiTier == BotAiTier.SLEEP
                && target == null
                && bot.hurtTime == 0
                && (tickCount & 3) != 0;

        // On a sleep-skip tick target stays null and no fight announcement can fire.
        if (!sleepSkip) {
            LivingEntity before = target;
            target = findTarget();

            // announce the start of a fight
            if (target != null && before == null) {
                VoiceLines.say(bot, VoiceLines.Event.FIGHT);
            }
        }
        // Distance used by every later phase this tick; MAX_VALUE with no target keeps all range
        // checks false.
        dist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
        fightState.tick(bot, target);
        if (!fightState.beingCombod()) {
            uppercutRolledChain = -1;
        }

        // true whenever the mace bot is executing something
        boolean macePvpActive = maceController.isExecuting()
                || elytraMaceController.isExecuting()
                || tridentMaceController.isExecuting()
                || elytraSpearController.isExecuting()
                || spearMaceController.isExecuting()
                || pearlCatchController.isExecuting()
                || rocketlessElytraController.isExecuting()
                || windBurstElytraController.isExecuting();
        // Running techniques of any kind; later phases use it to keep new moves from starting over
        // a running one, to skip crouch dodges and lava steering, and to pick the AI tier.
        specialExecuting = macePvpActive
                || cartController.isExecuting()
                || crystalPvpController.isExecuting()
                || anchorPvpController.isExecuting()
                || spearMaceController.isExecuting()
                || elytraMaceController.isExecuting()
                || windBurstElytraController.isExecuting()
                || tridentMaceController.isExecuting()
                || pearlCatchController.isExecuting()
                || riptideChaseController.isExecuting()
                || spearDashController.isExecuting();
        // The tier is kept on sleep-skip ticks, so a sleeping bot stays asleep until a full tick
        // re-resolves it.
        if (!sleepSkip) {
            // resolve the AI tier for this tick
            aiTier = BotAiTierResolver.resolve(bot, target, dist, macePvpActive, specialExecuting);
        }

        // Crystal play is only considered at the FULL tier; inCrystalPvpMode needs a totem plus a
        // crystal or anchor kit and a live player target within 40 blocks.
        cpvpMode = aiTier == BotAiTier.FULL && inCrystalPvpMode(target);

        // a rising hurtTime means we just took a hit: pick a hit reaction
        boolean freshHit = bot.hurtTime > prevHurtTime;
        // hurtTime counts down after damage, so a rise since last tick marks a fresh hit.
        prevHurtTime = bot.hurtTime;
        if (freshHit) {
            noteBlastFrom(target);

            // A fresh hit opens the one-tick knockback yield, counts toward the combo lock,
            // restarts its 40-tick decay and may choose a hit reaction.
            kbYieldWindow = 1;
            comboLockHits++;
            comboLockDecay = 40;
            chooseHitReaction(cpvpMode, specialExecuting);

            // With no reaction chosen and a hard hit, a rolled counter-stun drops any sprint hit,
            // turns sprint off and jumps if grounded; for 8 ticks knockback handling then backs
            // off.
            if (hitReact == 0 && counterStunWindow == 0 && isHardIncomingHit()
                    && EffectiveSettings.of(botName).rollCounterStun()) {
                counterStunWindow = 8;
                sprintHitHold = 0;
                releaseAfterHit = 0;
                sprintOffForCrit();
                if (bot.onGround()) {
                    BotCommands.jumpOnce(server, botName);
                }
            }
        } else if (kbYieldWindow > 0) {
            kbYieldWindow--;
        }

        if (counterStunWindow > 0) {
            counterStunWindow--;
        }

        if (hitReactTicks > 0 && --hitReactTicks == 0) {
            // window elapsed without another hit: back to neutral
            hitReact = 0;
        }

        // The forward-through-knockback hold only counts down outside the yield window, so the
        // fresh-hit tick does not use it up.
        if (noKbHoldW > 0 && kbYieldWindow == 0) {
            noKbHoldW--;
        }

        if (comboLockDecay > 0) {
            comboLockDecay--;
        } else {
            // out of combat: erase the combo-lock memory
            comboLockHits = 0;
        }

        jumpResetPending = false;

        // no crouch dodging during crystal pvp or special moves
        if (cpvpMode || specialExecuting) {
            crouchDodgeTicks = 0;
        }

        // Crouch is set only when it differs from the current state, so the hide crouch and the
        // dodge share one flag without toggling each tick.
        boolean crouch = crouchDodgeTicks > 0 || BotHide.crouching(botName);
        if (bot.isShiftKeyDown() != crouch) {
            bot.setShiftKeyDown(crouch);
        }

        if (crouchDodgeTicks > 0) {
            crouchDodgeTicks--;
        }

        // Detailed logging every 100 ticks for bots that are not asleep.
        if (aiTier != BotAiTier.SLEEP
                && tickCount % 100 == 0
                && BotSettings.gameLogs == BotSettings.GameLogs.DETAILED) {
            LivingEntity lastHurtBy = bot.getLastHurtByMob();
            LOGGER.info("[TellaRix-AI] {} | hp={} | tier={} | revengeTarget={} | autoTarget={} | lastHurtBy={} | playerCount={}",
                    botName, bot.getHealth(), aiTier, revengeTargetName, effectiveSettings.autoTarget(),
                    lastHurtBy != null ? lastHurtBy.getName().getString() : "null", bot.level().players().size());
        }

        if (prevMacePvpActive && !macePvpActive) {
            // a mace move just ended; the clutch stays out of the fall that follows
            waterBucketClutchController.suppressThisFall();
        }

        prevMacePvpActive = macePvpActive;
        // The water-bucket clutch is skipped during mace techniques and crystal play and may take
        // the tick.
        if (!macePvpActive && !cpvpMode && waterBucketClutchController.tick()) {
            return true;
        }
        // An active fire escape already ran at the top of tickBody; its result ends the ladder
        // here, after targeting and hit reactions have been refreshed.
        if (fireEscapeBusy) {
            return true;
        }

        // With the setting on, fire escape is ticked again here, where it may start a new escape.
        if (effectiveSettings.fireEscape() && fireEscapeController.tick()) {
            return true;
        }
        // Chorus and cobweb escapes yield to an active bubble web; a cobweb escape also drops the
        // shield.
        if (!bubbleWebController.isActive() && chorusEscapeController.tick()) {
            return true;
        }
        if (!bubbleWebController.isActive() && cobwebEscapeController.tick()) {
            shieldController.reset();
            return true;
        }

        return false;
    }

    // cached mending checks, refreshed every few ticks
    private final BrainLanes.Slot mendSlot = new BrainLanes.Slot();
    /**
     * Cached mending flags, refreshed only when mendSlot is due, since the checks look at every
     * armour piece.
     */
    private boolean mendCritical;
    private boolean mendWanted;
    // throttles loadout sweeps
    private final BrainLanes.Slot loadoutSlot = new BrainLanes.Slot();

    /**
     * Runs mending, gear upkeep, potions and the mace-dive defence.
     *
     * @return true if the caller should stop the main for-loop this tick
     */
    private boolean tickUpkeep() {
        // Cleared each tick and set again only while a dive is being waited out below; maySpecial
        // reads it in later phases.
        waitsForDive = false;
        // drain a stuck web safely
        if (webDrainController.tick(target)) {
            return true;
        }
        // Crystal detap handling is skipped for sleeping bots.
        if (aiTier != BotAiTier.SLEEP) {
            crystalPvpController.tickDetap(target);
        }

        if (mendSlot.due(bot, 4)) {
            mendCritical = mendingController.hasCriticalPiece();
            mendWanted = mendingController.wantsToMend();
        }
        // With a critical armour piece, mending accepts a closer target and lower health below.
        boolean criticalArmour = mendCritical;

        // mendIntent also blocks new specials through maySpecial; it needs at least 12 health and
        // no crystal play.
        mendIntent = mendWanted
                && bot.getHealth() >= 12.0F
                && !cpvpMode
                && !crystalPvpController.isExecuting();

        // count-down decays for the disengage
        if (mendDisengageTicks > 0) {
            mendDisengageTicks--;
        }

        if (mendDisengageCooldown > 0) {
            mendDisengageCooldown--;
        }

        // open a back-off window when the bot wants to mend near its target
        if (mendIntent
                && target != null
                && target.isAlive()
                && dist < 5
                && bot.getHealth() >= 12.0F
                && !specialExecuting
                && !mendingController.isMending()
                && mendDisengageTicks == 0
                && mendDisengageCooldown == 0) {
            // Opens a 30-tick back-off and blocks reopening for 200 ticks.
            mendDisengageTicks = 30;
            mendDisengageCooldown = 200;
        }

        // back away from the target to make room for mending
        if (mendDisengageTicks > 0
                && target != null
                && target.isAlive()
                && dist < 5
                && bot.getHealth() >= 10.0F
                && !cpvpMode
                && !crystalPvpController.isExecuting()
                && !specialExecuting) {
            // Yaw pointing away from the target in Minecraft convention, yaw = atan2(-x, z);
            // lookX/lookZ is that yaw's forward vector. Example: target directly north (lower z)
            // gives away (0, +1), yaw 0 and look (0, 1).
            double awayX = bot.getX() - target.getX();
            double awayZ = bot.getZ() - target.getZ();
            if (awayX * awayX + awayZ * awayZ > 0.0001D) {
                float awayYaw = (float) Math.toDegrees(Math.atan2(-awayX, awayZ));
                double lookX = -Math.sin(Math.toRadians(awayYaw));
                double lookZ = Math.cos(Math.toRadians(awayYaw));
                // only back off if it doesn't walk us off a dangerous drop
                if (!LedgeGuard.wouldFallDangerously(bot, lookX, lookZ, 3)) {
                    bot.setYRot(awayYaw);
                    bot.yHeadRot = awayYaw;
                    bot.setXRot(0f);
                    BotCommands.setSprinting(server, botName, true);
                    BotCommands.moveForward(server, botName);
                    return true;
                }
            }

            // When backing off would walk off a dangerous drop, or the bot stands on the target's
            // position, the window ends at once.
            mendDisengageTicks = 0;
        }

        // Mending runs only in a lull: target at least mendGap away and health at least mendHp; a
        // running mend aborts inside abortGap or under abortHp. Example without a critical piece:
        // mending starts from 5 blocks and 12 health and aborts inside 3.5 blocks or under 8
        // health.
        double mendGap = criticalArmour ? 4.0D : 5.0D;
        float mendHp = criticalArmour ? 10.0F : 12.0F;
        double abortGap = criticalArmour ? 3.0D : 3.5D;
        float abortHp = criticalArmour ? 6.0F : 8.0F;
        boolean combatMendLull = target != null
                && target.isAlive()
                && dist >= mendGap
                && bot.getHealth() >= mendHp
                && !specialExecuting;
        if (target == null || !target.isAlive() || combatMendLull) {
            if (mendingController.tick(target)) {
                return true;
            }

            // target still in the fight: abort mending if it is too close or we are low
        } else if (mendingController.isMending()
                && (dist < abortGap || bot.getHealth() < abortHp)) {
            mendingController.abortMending();
        }

        // Runs before gear upkeep so a wedged consumable is cleared before the loadout and offhand
        // managers act.
        tickStanceWatchdog();
        // Gear upkeep pauses during healing, airborne and explosive techniques, elytra restock,
        // splash potions and crit jumps, so inventory moves never swap out an item in use.
        if (!healingController.isHealing()
                && !cartController.isExecuting()
                && !crystalPvpController.isExecuting()
                && !anchorPvpController.isExecuting()
                && !spearMaceController.isExecuting()
                && !elytraMaceController.isExecuting()
                && !windBurstElytraController.isExecuting()
                && !rocketlessElytraController.isExecuting()
                && !elytraSpearController.isExecuting()
                && !tridentMaceController.isExecuting()
                && !pearlCatchController.isExecuting()
                && !(restockController.isExecuting() && bot.isFallFlying())
                && !potionController.isSplashing()
                && !jumpedForCrit) {
            // replace missing gear every 20 ticks (1s)
            if (tickCount % 20 == 0) {
                armorManager.equipFromInventory();
            }
            if (tickCount % 20 == 0) {
                craftWindChargesFromBreezeRods();
            }
            // Offset by 10 ticks so plank crafting never shares a tick with armour equipping and
            // wind-charge crafting.
            if (tickCount % 20 == 10) {
                craftPlanksFromLogs();
            }

            offhandManager.tick(offhandWantShield);
            // Loadout sweeps run only when loadoutSlot is due, with 10 as the period argument.
            if (loadoutSlot.due(bot, 10)) {
                loadoutManager.tick();
            }
        }

        boolean isHealingNow = healingController.isHealing();
        double potDist = target != null ? bot.distanceTo(target) : Double.MAX_VALUE;
        // Potions may be used unless healing runs; a drinking tick ends the phase with the bow
        // draw and shield reset.
        boolean potDrinking = potionController.tick(target, potDist, !isHealingNow);
        if (potDrinking && !isHealingNow) {
            rangedController.reset();
            shieldController.reset();
            return true;
        }

        boolean shieldDiveEnabled = effectiveSettings.shieldOnMaceDive();
        boolean movementFrozen = BotSettings.movementFrozen;
        MaceDiveForecast.Dive dive = diveForecast.soonest();
        // The forecast's soonest dive wins; without one, a mace or spear carrier overhead counts
        // as the smash threat.
        Player smash = dive != null ? dive.diver() : smashOverhead(target);
        // ignore a distant dive (rising or with no shield at hand) while we can still go up
        if (smash != null
                && !spearBrace.active()
                && (dive == null || (dive.ticks() > 14
                && (dive.rising() || !hasShieldForDive())))
                && canGoUpNow()) {
            // Example: a forecast dive 20 ticks away whose diver is still falling, while the bot
            // holds a usable shield, is not ignored, because the shield path below can meet it.
            smash = null;
        }

        if (smash != null || spearBrace.active()) {
            boolean shield = hasShieldForDive();
            // True while a shield or spear can meet the dive; it holds back new specials for the
            // rest of the tick.
            waitsForDive = shieldDiveEnabled && smash != null && (shield || spearBrace.hasSpear());
            // Bracing with a spear is only allowed without a shield, without a totem guard, at
            // FULL tier, outside crystal play, specials and healing, and above 8 health.
            boolean mayBrace = shieldDiveEnabled
                    && !shield
                    && !maceTotemUp
                    && aiTier == BotAiTier.FULL
                    && !cpvpMode
                    && !specialExecuting
                    && !healingController.isHealing()
                    && bot.getHealth() > 8.0F;
            // When the brace takes the tick, all dive shield and dodge state is cleared so none of
            // it resumes after the brace.
            if (spearBrace.tick(smash, mayBrace)) {
                fallDiveActive = false;
                fallShieldTicksLeft = 0;
                dodgeTicksLeft = 0;
                stopFallAttackShield();
                if (!movementFrozen) {
                    meleeMove(botName, 0.0F, 0.0F);
                }
                bot.setSprinting(false);
                return true;
            }
        }

        // a forecast dive within 10 ticks counts as incoming
        boolean diveSoon = dive != null && dive.ticks() <= 10;

        // others fall back to the point-blank fall-diver check
        if (diveSoon || (target != null && isIncomingFallAttack(target))) {
            // A forecast dive within 10 ticks names its diver; otherwise the target counts only
            // when isIncomingFallAttack holds.
            fallDiver = diveSoon ? dive.diver() : target;
            fallDiveActive = true;
            fallShieldHoldTicks = 0;
            // dodge only when no shield or spear can be used against the dive
            if (!movementFrozen && dodgeTicksLeft <= 5
                    && (!shieldDiveEnabled || (!hasShieldForDive() && !spearBrace.hasSpear()))) {
                // A dodge starts only if no dodge has more than 5 ticks left and neither a shield
                // nor a spear can answer the dive.
                startMaceDodge(fallDiver);
            }
        }

        // keep the shield up while the dive lasts, for at most 80 ticks
        if (fallDiveActive) {
            if (fallDiver == null || !fallDiver.isAlive()) {
                fallDiver = target;
            }
            // Short-circuit evaluation means the hold counter only increments when both checks
            // pass; the 81st refresh ends the dive defence.
            if (shieldDiveEnabled
                    && shouldHoldFallShield(fallDiver)
                    && ++fallShieldHoldTicks <= 80) {
                fallShieldTicksLeft = 10;
            } else {
                fallDiveActive = false;
                fallShieldHoldTicks = 0;
            }
        }

        boolean diveShieldUp = false;
        boolean comboDropped = false;
        if (!shieldDiveEnabled) {
            fallShieldTicksLeft = 0;
            stopFallAttackShield();
        } else if (fallShieldTicksLeft > 0) {
            // Raising the shield over a running special drops the mace and elytra combos when the
            // diver is more than a block above; cart, crystal and anchor play are never dropped
            // here.
            if (specialExecuting
                    && fallDiver != null
                    && fallDiver.getY() - bot.getY() > 1.0D
                    && hasShieldForDive()
                    && !cartController.isExecuting()
                    && !crystalPvpController.isExecuting()
                    && !anchorPvpController.isExecuting()) {
                spearMaceController.reset();
                elytraMaceController.reset();
                windBurstElytraController.reset();
                rocketlessElytraController.reset();
                elytraSpearController.reset();
                pearlCatchController.reset();
                maceController.reset();
                comboDropped = true;
            }

            if (fallDiver != null) {
                faceEntity(fallDiver);
            } else if (target != null) {
                lookAtTarget();
            }
            tickFallAttackShield();
            fallShieldTicksLeft--;
            // Counts as raised only once the bot is actually using a shield this tick.
            diveShieldUp = bot.isUsingItem() && bot.getUseItem().is(Items.SHIELD);
        }

        if (!shieldDiveEnabled || fallShieldTicksLeft <= 0) {
            stopFallAttackShield();
        }

        // the mace totem guard holds unless the shield is raised in the main hand
        boolean mainHandShieldUp = diveShieldUp && bot.getUsedItemHand() == InteractionHand.MAIN_HAND;
        // While the totem guard holds and no main-hand shield is up, the tick is spent dodging and
        // reasserting the totem.
        if (maceTotemUp && !mainHandShieldUp) {
            if (dodgeTicksLeft > 0 && !movementFrozen) {
                tickMaceDodgeMovement();
                dodgeTicksLeft--;
            }
            maceTotemGuard.reassert();
            return true;
        }

        // shield is up against the dive: stand still
        if (diveShieldUp && (!specialExecuting || comboDropped)) {
            // A raised dive shield stands still; over a running special it only applies if that
            // special was dropped just above.
            dodgeTicksLeft = 0;
            if (!movementFrozen) {
                meleeMove(botName, 0.0F, 0.0F);
            }
            bot.setSprinting(false);
            return true;
        }

        // A dodge without a shield still takes the whole tick for each remaining step.
        if (dodgeTicksLeft > 0 && !movementFrozen) {
            tickMaceDodgeMovement();
            dodgeTicksLeft--;
            return true;
        }

        return false;
    }

    // Ticks left in the spacing hold after a cart insta move; 0 = inactive.
    private int cartSpaceTicks = 0;

    /**
     * Crystal-PvP plays chosen by pickCpvp: an anchor chain, a single anchor play or a crystal
     * cycle.
     */
    private enum CpvpPick { CHAIN, ANCHOR, CRYSTAL }
    // Tick until which crystals follow a finished anchor chain.
    private int crystalAfterChainUntil = 0;
    /**
     * Set when a crystal cycle ends so the next pick leans to anchors; cleared as soon as anchor
     * play takes a tick.
     */
    private boolean anchorAfterCrystal = false;

    // Tick at which the bot's own anchor play was last active.
    private int lastAnchorActiveTick = -10000;

    /**
     * Standoff hysteresis: the bot counts as arrived within 0.8 blocks and only moves again once
     * more than 1.4 away. holdingStandoff is exposed to other code through holdingStandoff().
     */
    private boolean atStandoff = false;
    private boolean holdingStandoff;

    /**
     * Defensive phase, in order: bubble web, combo break, pearl escape, cart follow-ups and
     * spacing, heal punish, emergency and panic webs, healing, team orders, restock and shulker
     * raids. It sets healing and elytraOffense, which later phases read.
     */
    private boolean tickSurvival() {
        boolean inCombat = (target != null);
        boolean crystalling = crystalPvpController.isExecuting() || cpvpMode;
        boolean safeStyle = effectiveSettings.playStyle() == BotSettings.PlayStyle.SAFE;
        // A bad spot is a combo lock of 3 or more hits or health at retreat level; with SAFE style
        // it may start the bubble web.
        boolean bubbleBadSpot = comboLockHits >= 3
                || bot.getHealth() <= effectiveSettings.retreatHp(bot);
        if (bubbleWebController.isActive()
                || (target != null && !cpvpMode && !crystalling && safeStyle
                    && bubbleBadSpot && bubbleWebController.canStart())) {
            if (bubbleWebController.tick(target, healingController,
                    enderPearlController)) {
                return true;
            }
        }

        // Elytra offense holds healing back while a totem is in the offhand.
        boolean comboLocked = comboLockHits >= 3;
        boolean elytraExecuting = elytraMaceController.isExecuting()
                || windBurstElytraController.isExecuting()
                || rocketlessElytraController.isExecuting()
                || elytraSpearController.isExecuting();
        // Elytra offense needs a target, FULL tier, no crystal play and the setting; it holds
        // while an elytra technique runs, or while combo-locked with gear for an elytra combo.
        elytraOffense = target != null
                && aiTier == BotAiTier.FULL
                && !cpvpMode
                && effectiveSettings.useElytraMace()
                && (elytraExecuting
                    || (comboLocked && elytraMaceController.hasGearForCombo()));
        // Healing is held back during elytra offense with a totem in the offhand unless the bot is
        // starving; an eating target only cancels the hold before the elytra move has started.
        boolean holdHealForOffense = elytraOffense
                && offhandManager.hasTotemInOffhand()
                && (elytraExecuting || !targetIsEating())
                && !healingController.starving();
        float retreatHp = effectiveSettings.retreatHp(bot);

        // ---- Combo break ----
        if (target != null
                && !crystalling
                && comboBreakController.tick(target, fightState,
                    effectiveSettings, enderPearlController)) {
            return true;
        }

        // Low HP: pearl away, unless the elytra offense holds healing and HP is not yet critical.
        boolean criticalHp = bot.getHealth() <= 6.0f;
        // Example: retreat health 8, bot at 7, totem held but no elytra offense: the pearl is
        // thrown unless the target eats or a totem sacrifice is on, and a synced heal is queued.
        if (target != null
                && !crystalling
                && (!holdHealForOffense || criticalHp)
                && bot.getHealth() <= retreatHp
                && !targetIsEating()
                && !totemSacrificeActive(target)
                && effectiveSettings.useEnderPearl()
                && enderPearlController.tryThrow(target)) {
            shieldController.reset();
            healingController.requestSyncHeal();
            return true;
        }

        // Follow-up chosen by the cart controller after an insta move.
        CartController.PostInsta afterInsta = target != null && !crystalling
                ? cartController.takePostInstaMove()
                : CartController.PostInsta.NONE;
        // HEAL queues a synced heal and tries a pearl away; SPACE starts the 30-tick spacing hold
        // below.
        if (afterInsta == CartController.PostInsta.HEAL) {
            healingController.requestSyncHeal();
            if (effectiveSettings.useEnderPearl() && !targetIsEating()
                    && enderPearlController.tryThrow(target)) {
                shieldController.reset();
                return true;
            }
        } else if (afterInsta == CartController.PostInsta.SPACE) {
            cartSpaceTicks = 30;
        }

        // Cart spacing hold: back off from a close target; the hold ends unless backing off took the tick.
        if (cartSpaceTicks > 0) {
            cartSpaceTicks--;
            if (target != null && bot.onGround()
                    && bot.distanceTo(target) < 5.0) {
                lookAtTarget();
                bot.setSprinting(false);
                // meleeBack refuses with a wall or lava behind; then the hold ends at once.
                if (meleeBack(botName)) return true;
            }
            cartSpaceTicks = 0;
        }

        boolean targetHealingNow = target != null && targetIsEating();

        // ---- Heal-punish ----
        healPunishWindow = 0;
        // Above 18 health the bot punishes the eating target; otherwise it heals at the same time.
        if (targetHealingNow && !crystalling && !holdHealForOffense) {
            if (bot.getHealth() > 18.0f) {
                healPunishWindow = 6;
            } else {
                healingController.requestSyncHeal();
            }
        }

        // ---- Emergency defensive web ----
        if (target != null && !crystalling && !holdHealForOffense
                && bot.getHealth() <= retreatHp
                && !targetHealingNow && target.getHealth() >= 16.0f
                && !healingController.isHealing()) {
            cobwebTrapController.tryEmergencyWeb(target);
        }

        // Panic web while at low HP or healing.
        if (target != null && !crystalling
                && (bot.getHealth() <= retreatHp || healingController.isHealing())) {
            cobwebTrapController.tryPanicWeb(target);
        }

        // A starving bot with food drops every airborne/offense technique first.
        if (healingController.starving()
                && !healingController.isHealing()
                && hasFoodInInventory()) {
            // A starving bot carrying food drops every airborne and offense technique so healing
            // can take over.
            spearMaceController.reset();
            spearBrace.reset();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            pearlCatchController.reset();
            maceController.reset();
        }

        // Healing is aborted, not paused, while the elytra offense or a totem sacrifice runs.
        if (holdHealForOffense) {
            healingController.abortHealing();
            healing = false;
        } else if (totemSacrificeActive(target) && !healingController.starving()) {
            healingController.abortHealing();
            healing = false;
        } else {
            // Tells healing whether the bot is airborne inside a mace combo before it ticks.
            healingController.setMaceComboAirborne(!bot.onGround()
                    && (spearMaceController.isExecuting()
                        || maceController.isExecuting()
                        || pearlCatchController.isExecuting()
                        || tridentMaceController.isExecuting()));
            healing = healingController.tick(inCombat && !crystalling, target, crystalling);
        }
        if (healing) {
            shieldController.reset();
        }
        // A healing retreat takes the tick with bunny hops and no bow or shield.
        if (healing && healingController.isRetreating() && !crystalling) {
            // Keep moving while retreating to heal.
            bunnyHopController.tick(true);
            rangedController.cancelDraw();
            shieldController.reset();
            return true;
        }

        // Team-march orders.
        if (TeamMarch.hasOrder(botName)
                && viaNav(() -> TeamMarch.tick(bot, server, pathFollower::chase), true)) {
            return true;
        }

        // Team surround.
        if (TeamSurround.tick(bot, server, pathFollower::chase)) {
            return true;
        }

        // Restock first; shulker raids only when not restocking.
        if (target != null && restockController.isExecuting()) {
            // A running restock continues even while healing or crystalling; a new restock or
            // shulker raid only starts outside both.
            if (restockController.tick(target)) return true;
        } else if (target != null && !healing && !crystalling) {
            if (restockController.tick(target)) return true;
            if (!restockController.isExecuting()
                    && shulkerRaidController.tick(target)) return true;
        }
        // A running raid is cancelled when healing, crystal play or a restock takes over.
        if (shulkerRaidController.isExecuting()
                && (healing || crystalling || restockController.isExecuting())) {
            shulkerRaidController.reset();
        }

        return false;
    }

    /**
     * Runs only without a target. Both branches reset every technique controller and then try idle
     * chores in order, the first that drives movement ending the tick; the sleep branch may first
     * skip three ticks in four while standing still.
     */
    private boolean tickNoTarget() {
        if (aiTier == BotAiTier.SLEEP && target == null) {
            // Swimming up is skipped when idle navigation drove last tick, since navigation
            // already moves the bot.
            if (idleNavTick != tickCount - 1) breatheWhileIdle();

            // Sleeping bots that stand still skip three ticks out of four.
            if ((tickCount & 3) != 0
                    && bot.hurtTime == 0
                    && idleNavTick != tickCount - 1
                    && !restockController.isExecuting()
                    && killLootTicks <= 0
                    && bot.onGround()
                    && bot.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4) {
                // Example: on three of every four ticks a grounded, unhurt, motionless sleeping
                // bot does nothing; the fourth runs the chores.
                return true;
            }
            inCombo = false;
            comboHitsLeft = 0;
            critChainWindow = 0;
            axeController.reset();
            jumpedForCrit = false;
            critSwingHold = 0;
            sprintHitHold = 0;
            releaseHotbarShield();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            tridentMaceController.reset();
            riptideChaseController.reset();
            spearDashController.reset();
            maceController.reset();
            spearMaceController.reset();
            spearBrace.reset();
            pearlCatchController.reset();
            cartController.reset();
            swapTechniques.reset();
            crystalPvpController.reset();
            anchorPvpController.reset();
            shieldController.reset();
            rangedController.reset();
            cobwebTrapController.reset();
            predictionWebController.reset();
            headWebController.reset();
            chorusEscapeController.reset();
            bubbleWebController.reset();
            scaffoldController.reset();
            boatTravelController.reset();
            tunnelController.reset();
            comboBreakController.reset();
            orbitalStrikeController.reset();
            shulkerRaidController.reset();
            // The path is kept when idle navigation drove last tick, so a multi-tick route is not
            // restarted.
            if (idleNavTick != tickCount - 1) pathFollower.reset();

            // The sleeping branch tries NullGrief first; the awake branch tries it after loot,
            // containers, the crossbow and team orders.
            if (idleNav(NullGrief.tick(bot, server, pathFollower::chase))) return true;

            if (tickLootThenRestock()) return true;
            if (idleNav(tickContainerPickup())) return true;
            if (restockController.tryPackLoot()) return true;

            if (idleNav(TeamSurround.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(viaNav(
                    () -> TeamMarch.tick(bot, server, pathFollower::chase), true))) return true;

            if (idleNav(TeamMine.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(PathWalker.tick(bot, server, pathFollower::chase))) return true;
            boolean fetchingArmor = armorManager.tickNavigation();
            // Idle wandering only while no armour fetch is walking.
            if (!fetchingArmor) idle();
            return true;
        }
        if (target == null) {
            // Drop all combat state.
            inCombo = false;
            comboHitsLeft = 0;
            critChainWindow = 0;
            axeController.reset();
            jumpedForCrit = false;
            critSwingHold = 0;
            sprintHitHold = 0;
            releaseHotbarShield();
            elytraMaceController.reset();
            windBurstElytraController.reset();
            rocketlessElytraController.reset();
            elytraSpearController.reset();
            tridentMaceController.reset();
            riptideChaseController.reset();
            spearDashController.reset();
            maceController.reset();
            spearMaceController.reset();
            spearBrace.reset();
            pearlCatchController.reset();
            cartController.reset();
            swapTechniques.reset();
            crystalPvpController.reset();
            anchorPvpController.reset();
            shieldController.reset();
            rangedController.reset();
            cobwebTrapController.reset();
            predictionWebController.reset();
            headWebController.reset();
            chorusEscapeController.reset();
            bubbleWebController.reset();
            scaffoldController.reset();
            boatTravelController.reset();
            tunnelController.reset();
            orbitalStrikeController.reset();
            shulkerRaidController.reset();
            if (idleNavTick != tickCount - 1) pathFollower.reset();
            if (tickLootThenRestock()) return true;
            if (idleNav(tickContainerPickup())) return true;
            if (restockController.tryPackLoot()) return true;
            // Awake bots with carting enabled preload a crossbow before the team and grief chores.
            if (effectiveSettings.useCarting()
                    && crossbowChargeController.tick()) {
                return true;
            }
            if (idleNav(TeamSurround.tick(
                    bot, server, pathFollower::chase))) {
                return true;
            }
            if (idleNav(viaNav(
                    () -> TeamMarch.tick(bot, server, pathFollower::chase), true))) return true;
            if (idleNav(NullGrief.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(TeamMine.tick(bot, server, pathFollower::chase))) return true;
            if (idleNav(PathWalker.tick(bot, server, pathFollower::chase))) return true;
            // Fetch armor if any; otherwise idle.
            boolean fetchingArmor = armorManager.tickNavigation();
            if (!fetchingArmor) idle();
            return true;
        }
        return false;
    }

    private boolean tickSpecials() {
        // A target exists from here on: armour fetching and wandering stop.
        armorManager.resetNavigation();
        if (wanderController.isActive()) wanderController.reset();

        lastCombatTarget = target;
        // Resolves the ADAPTIVE style for this target before any style-dependent check below.
        updateAdaptiveStyle(target);

        // ---- Spread: hold a standoff position when one is assigned ----
        Vec3 standoff = SpreadOut.standoffFor(bot, botName, target);
        holdingStandoff = standoff != null;
        // An assigned standoff spot takes the whole tick: the bot walks there while aiming and
        // waits once in place.
        if (standoff != null) {
            aimAtTarget();
            double sdx = standoff.x - bot.getX(), sdz = standoff.z - bot.getZ();
            double sd = Math.sqrt(sdx * sdx + sdz * sdz);
            if (sd < (atStandoff ? 1.4 : 0.8)) {
                pathFollower.reset();
                atStandoff = true;
                bot.setSprinting(false);
            } else {
                atStandoff = false;
                pathFollower.chase(standoff, target.position());
            }
            return true;
        }
        atStandoff = false;

        // ---- Situational techniques ----
        boolean diveIncoming = maceDiveIncoming(target);
        // Situational movers in priority order; each may take the tick when not healing.
        if (!healing && !diveIncoming && effectiveSettings.useScaffolding() && scaffoldController.tick(target)) return true;
        if (!healing && boatTravelController.tick(target, dist)) return true;
        // Riptide chase and spear dash may continue their own run, but only start when no other
        // special runs.
        if (!healing && !cpvpMode && (riptideChaseController.isExecuting() || !specialExecuting)
                && riptideChaseController.tick(target, dist)) return true;
        if (!healing && !cpvpMode && !diveIncoming
                && (spearDashController.isExecuting() || !specialExecuting)
                && spearDashController.tick(target, dist)) return true;
        // When the tunnel is stuck, try a pearl toward the target.
        if (!healing && effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                && tunnelController.stuck()
                && (enderPearlController.tryThrowToward(target)
                    || enderPearlController.tickDropIn(target))) {
            return true;
        }
        if (!healing && tunnelController.tick(target, dist)) return true;
        if (!healing && effectiveSettings.useOrbitalStrike() && orbitalStrikeController.tick(target, dist)) return true;
        // Swap attacks need FULL tier and no other technique; a launch flag arms the wind-burst
        // follow-up.
        if (aiTier == BotAiTier.FULL
                && !healing && !specialExecuting && !cpvpMode && target != null
                && swapTechniques.maybeSwapAttack(target, dist, effectiveSettings)) {
            if (swapTechniques.consumeLaunchFlag()) {
                windBurstElytraController.armAfterSmash();
            }
            return true;
        }
        // Health floor for carting.
        if (CartDoctrine.isGuideDoctrine(botName)) {
            // Guide doctrine counts absorption and allows a finishing window. Example:
            // non-aggressive floor 14, health 10 plus 4 absorption passes.
            float floor = effectiveSettings.playStyle()
                    == BotSettings.PlayStyle.AGGRESSIVE ? 12.0f : 14.0f;
            cartHealthOk = bot.getHealth() + bot.getAbsorptionAmount() >= floor
                    || CartDoctrine.isFinishWindow(bot, target);
        } else {
            // Otherwise only SAFE style demands 14 health for carting.
            cartHealthOk = effectiveSettings.playStyle() != BotSettings.PlayStyle.SAFE
                    || bot.getHealth() >= 14.0f;
        }
        // Carting is player-only.
        boolean playerTarget = target instanceof Player;
        if (aiTier == BotAiTier.FULL
                && !healing && cartHealthOk && playerTarget
                && maySpecial(cartController.isExecuting())
                && cartController.tick(target, dist)) {
            return true;
        }
        if (anchorPvpController.takeChainEnded()) {
            // A finished anchor chain hands over to crystals for the next 60 ticks.
            crystalAfterChainUntil = tickCount + 60;
        }
        // ---- Crystal / anchor PvP ----
        if (aiTier == BotAiTier.FULL && !healing && playerTarget) {
            // Tool watching, crystal and anchor play need a player target, FULL tier and no
            // healing.
            watchOpponentTool(target);
            if (crystalPvpController.isExecuting()) {
                // Finish the running crystal cycle before picking again.
                boolean busy = crystalPvpController.tick(target, dist);
                // Ending a crystal cycle leans the next choice toward anchors.
                if (!crystalPvpController.isExecuting()) anchorAfterCrystal = true;
                if (busy) {
                    // Footwork only while the crystal cycle runs and is not repositioning on its
                    // own.
                    if (crystalPvpController.isExecuting()
                            && !crystalPvpController.isRepositioning()) {
                        cpvpFootwork(target, dist);
                    }
                    return true;
                }
            } else if (anchorPvpController.isExecuting()) {
                lastAnchorActiveTick = tickCount;
                if (anchorPvpController.tick(target, dist, false)) return true;
            } else {
                // With nothing running, the pick decides which play is tried first; the other is
                // tried as a fallback in the same tick.
                CpvpPick pick = pickCpvp(target);
                if (pick == CpvpPick.CRYSTAL) {
                    if (crystalPvpController.tick(target, dist)) {
                        crystalAfterChainUntil = 0;
                        return true;
                    }
                    if (anchorPvpController.tick(target, dist, false)) {
                        lastAnchorActiveTick = tickCount;
                        anchorAfterCrystal = false;
                        return true;
                    }
                } else {
                    if (anchorPvpController.tick(target, dist, pick == CpvpPick.CHAIN)) {
                        lastAnchorActiveTick = tickCount;
                        anchorAfterCrystal = false;
                        return true;
                    }
                    // After a CHAIN or ANCHOR pick, crystals are only tried while the anchor play
                    // is not cooling down.
                    if (!anchorPvpController.isCoolingDown()
                            && crystalPvpController.tick(target, dist)) {
                        return true;
                    }
                }
            }
        }
        // CPvP movement and melee against a non-blocking target.
        if (cpvpMode && !target.isBlocking()) {
            // A target above us: move to low ground near it first.
            Vec3 lowGround = target.getY() > bot.getY() + 0.5
                    ? findLowGroundNearTarget(target) : null;
            // A target at least half a block above is fought from low ground: walk there first
            // while more than 1.5 blocks away.
            if (lowGround != null
                    && bot.position().distanceTo(lowGround) > 1.5) {
                pathFollower.chase(lowGround, target.position());
                lookAtTarget();
                bot.setSprinting(true);
            } else if (lowGround == null && dist > attackRange) {
                if (effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                        && !spearMaceController.canCloseGap(dist)
                        && dist > 12.0 && dist < 36.0
                        && bot.hasLineOfSight(target)
                        // Don't pearl into a web we just placed.
                        && !cobwebTrapController.placedWebRecently()
                        && enderPearlController.tryThrowToward(target)) {
                    lookAtTarget();
                    return true;
                }
                // Pearl down into a target sitting in a hole.
                if (effectiveSettings.useEnderPearl()
                        && crystalPvpController.targetInHole(target)
                        && bot.getY() > target.getY() + 0.5
                        && dist < 36.0 && bot.hasLineOfSight(target)
                        && enderPearlController.tryThrowToward(target)) {
                    lookAtTarget();
                    return true;
                }
                pathFollower.chase(target, target.position());
                lookAtTarget();
                bot.setSprinting(true);
            } else {
                pathFollower.reset();
                aimAtTarget();
                // Swing only when the attack is charged.
                if (!healing && dist <= attackRange && bot.hasLineOfSight(target)
                        && bot.getAttackStrengthScale(0.0f) >= 0.9f) {
                    // At 0.9 charge or more, picks a melee weapon with distance clamped to 7 so no
                    // bow is chosen, then sprint-hits; movement stops afterwards.
                    weaponSelector.selectWeapon(target, Math.min(dist, 7.0), target.isBlocking());
                    EquipmentSync.syncNow(bot);
                    bot.setSprinting(true);
                    bot.attack(target);
                    McCompat.swing(bot, InteractionHand.MAIN_HAND);
                }
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            }
            return true;
        }
        return false;
    }

    private boolean tickWeaponChoice() {
        // Crossbow preloading for carting may take the tick at FULL tier.
        if (aiTier == BotAiTier.FULL
                && !healing && effectiveSettings.useCarting() && crossbowChargeController.tick()) return true;
        boolean seesShield = axeController.tickSeesShield(target);

        // Hotbar shield tracking: against a target sprinting within 4 blocks, raise a hotbar
        // shield in the main hand for 10 ticks, then wait 30 ticks before raising again.
        if (effectiveSettings.techniques().hotbarShieldTracking && !healing && target != null) {
            if (shieldReraiseCd > 0) shieldReraiseCd--;
            // Every 20 ticks, with a sword in the hotbar and no shield there, a shield from the
            // main inventory is moved into the hotbar.
            if (tickCount % 20 == 0 && findHotbarTag(net.minecraft.tags.ItemTags.SWORDS) >= 0) {
                Inventory inv = bot.getInventory();
                boolean inHotbar = false;
                for (int i = 0; i < 9; i++) if (inv.getItem(i).is(Items.SHIELD)) { inHotbar = true; break; }
                if (!inHotbar) {
                    for (int i = 9; i < 36; i++) {
                        if (inv.getItem(i).is(Items.SHIELD)) { InventoryUtils.moveToHotbarSafe(inv, i); break; }
                    }
                }
            }
            int shieldSlot = -1;
            Inventory inv = bot.getInventory();
            for (int i = 0; i < 9; i++) { if (inv.getItem(i).is(Items.SHIELD)) { shieldSlot = i; break; } }
            boolean charging = dist <= 4.0 && target.isSprinting();
            if (shieldSlot >= 0 && charging && !bot.isUsingItem() && shieldHoldTicks <= 0 && shieldReraiseCd <= 0) {
                InventoryUtils.select(inv, shieldSlot);
                bot.startUsingItem(InteractionHand.MAIN_HAND);
                shieldHoldTicks = 10;
                lookAtTarget();
                return true;
            } else if (shieldHoldTicks > 0) {
                shieldHoldTicks--;
                if (shieldHoldTicks == 0) shieldReraiseCd = 30;
                // When the hold ends the shield is lowered; while it lasts against a charging
                // target the tick is spent aiming.
                if (shieldHoldTicks == 0 && bot.isUsingItem()) bot.stopUsingItem();
                else if (charging) { lookAtTarget(); return true; }
            }
        } else {
            releaseHotbarShield();
        }

        if (target != null && target.isBlocking()) {
            blockingTicks++;
            TechniqueConfig tc = effectiveSettings.techniques();
            // Backstab: a grounded bot within 4.5 blocks of a target blocking for 8 ticks circles
            // behind it for up to 40 ticks, then hits with a hotbar sword.
            if (tc.groundBackstab
                    && !tc.stunSlamEnabled()
                    && bot.onGround() && dist <= 4.5 && blockingTicks >= 8 && backstabTicks < 40) {
                backstabTicks++;
                Vec3 look = target.getLookAngle().normalize();
                Vec3 toBot = bot.position().subtract(target.position()).normalize();
                // Compares the target's look with the direction to the bot; below -0.17 the bot is
                // more than about 100 degrees off the target's facing, which counts as behind its
                // shield.
                double dot = look.x * toBot.x + look.z * toBot.z;
                // not yet behind the blocker: strafe around it
                if (!(dot < -0.17)) {
                    // look × up is horizontal and perpendicular to the target's look; its sign
                    // against the bot's offset tells which side the bot is on, and it keeps
                    // strafing that way at 0.6 forward.
                    Vec3 cross = look.cross(new Vec3(0, 1, 0));
                    boolean left = (cross.x * toBot.x + cross.z * toBot.z) > 0;
                    BotCommands.setMovement(server, botName, 0.6f, left ? 1.0f : -1.0f);
                    lookAtTarget();
                    return true;
                } else {
                    int sw = findHotbarTag(net.minecraft.tags.ItemTags.SWORDS);
                    if (sw >= 0 && bot.getAttackStrengthScale(0.0f) > 0.9f) {
                        SwapEngine.syncedAttack(bot, sw, target);
                        backstabTicks = 0;
                        return true;
                    }
                }
            }
            // Shield drain: after 15 blocking ticks within 3 blocks, hit with a hotbar axe once
            // the target's invulnerability is at most 10.
            if (tc.shieldDrain && bot.onGround() && dist <= 3.0
                    && blockingTicks >= 15 && McCompat.invulnerableTime(target) <= 10) {
                int axe = findHotbarTag(net.minecraft.tags.ItemTags.AXES);
                if (axe >= 0) { SwapEngine.syncedAttack(bot, axe, target); return true; }
            }
        } else {
            blockingTicks = 0; backstabTicks = 0;
        }

        // The sword is forced while healing, during cart, crystal, anchor, spear-mace or
        // trident-mace play, web placing or a crit jump, so selection does not swap the held item
        // mid-move.
        weapon = (healing || cartController.isExecuting() || crystalPvpController.isExecuting()
                          || anchorPvpController.isExecuting()
                          || spearMaceController.isExecuting() || tridentMaceController.isExecuting()
                          || cobwebTrapController.isPlacing() || jumpedForCrit)
                ? WeaponSelector.WeaponType.SWORD
                : weaponSelector.selectWeapon(target, dist, seesShield);
        // FFA loot mode never fights with a bow: the selector is asked again as if the target were
        // at most 7 blocks away.
        if ((weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)
                && BotManager.isInFfaLootMode(botName))
            weapon = weaponSelector.selectWeapon(target,
                    Math.min(dist, 7.0), seesShield);
        // The spear-mace combo is offered first when the target is 10 to 30 blocks away; the flag
        // keeps tickMeleeOpeners from offering it twice this tick.
        spearMaceOffered = false;
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode
                && dist > 10 && dist <= 30 && maySpecial(spearMaceController.isExecuting())) {
            spearMaceOffered = true;
            if (spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return true; }
        }
        // Cart chasing keeps up with the target until the cart controller can act.
        if (aiTier == BotAiTier.FULL
                && cartHealthOk && !healing
                && cartController.wantsToChaseForCart(target, dist)) {
            rangedController.reset();
            pathFollower.chase(target, target.position());
            lookAtTarget();
            bot.setSprinting(true);
            bunnyHopController.tick(true);
            return true;
        }
        // Ranged weapons take the tick: the shield drops and the bot holds its distance band.
        if (!healing && !cpvpMode
                && (weapon == WeaponSelector.WeaponType.BOW || weapon == WeaponSelector.WeaponType.CROSSBOW)) {
            shieldController.reset();
            rangedController.tick(target, weapon);
            manageRangedPosition(dist);
            return true;
        }
        return false;
    }

    private boolean tickMeleeOpeners() {
        // Healing only cancels a bow draw; otherwise ranged state resets fully since melee
        // follows.
        if (healing) rangedController.cancelDraw();
        else rangedController.reset();
        // Against a webbed target the knockback edge and sprint-hit hold are dropped.
        if (targetIsInWeb() && !botIsInWeb()) {
            noKbHoldW = 0;   // mid-approach webs -> drop the knockdown edge; chase normally
            sprintHitHold = 0; // don't carry a reach hold into the web wall
        }

        // Web techniques are skipped while a pearl play suppresses webs; the trap controller
        // receives the flag itself.
        if (!enderPearlController.suppressesWebs() && predictionWebController.tick(target)) return true;
        if (!enderPearlController.suppressesWebs() && headWebController.tick(target)) return true;
        if (cobwebTrapController.tick(target, critThisCycle,
                enderPearlController.suppressesWebs())) return true;

        // A chosen hit reaction runs before knockback handling, except during elytra offense and
        // trident-mace play.
        if (hitReact != 0 && !elytraOffense && !tridentMaceController.isExecuting()
                && runHitReaction()) return true;

        // Knockback counts for at most 10 ticks, from the yield window or fast movement away from
        // the target.
        boolean knockedBack = knockbackTicks < 10
                && (kbYieldWindow > 0 || isKnockedBack())
                && !tridentMaceController.isExecuting()
                && !elytraOffense;
        if (knockedBack) {
            // With the post-crit forward hold and a soft hit, the bot keeps pressing forward and
            // sprinting through the knockback.
            if (noKbHoldW > 0 && !isHardIncomingHit()) {
                noKbHoldW--;
                knockbackTicks++;
                inCombo = false;
                aimAtTarget();
                BotCommands.setMovement(server, botName, 1.0f, 0.0f);
                if (critSwingHold == 0) bot.setSprinting(true);
                return true;
            }
            // Otherwise melee timing and ground mace state reset and the bot stops, or backs off
            // during a counter stun.
            knockbackTicks++;
            inCombo = false;
            swingHold = 0;
            targetLandWindow = 0;
            critFollowUpWindow = 0;
            maceController.reset();
            tridentMaceController.reset();
            pathFollower.reset();
            aimAtTarget();
            if (counterStunWindow > 0) {

                BotCommands.setMovement(server, botName, -1.0f, 0.0f);
                sprintHitHold = 0;
                sprintOffForCrit();
            } else {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            }
            return true;
        }
        knockbackTicks = 0;

        if (!cpvpMode) {
            tryJumpReset();
        }

        // A grounded sword bot outside a combo, below 0.95 charge and within reach plus 0.5
        // crouches for 3 ticks against a crit dive.
        if (weapon == WeaponSelector.WeaponType.SWORD
                && !inCombo
                && bot.onGround()
                && crouchDodgeTicks == 0
                && bot.getAttackStrengthScale(0.0f) < 0.95f
                && dist <= attackRange + 0.5
                && incomingCritDive()) {
            crouchDodgeTicks = 3;
        }

        boolean fireworksForElytraMace = elytraMaceController.hasFireworksForCombo();
        // Close-range special openers in priority order; each needs FULL tier, no healing, no
        // crystal play and maySpecial, and a taken tick records whether a spear combo ran.
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && !spearMaceOffered && !lastMaceComboWasSpear
                && maySpecial(spearMaceController.isExecuting())) {
            spearMaceOffered = true;
            if (spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return true; }
        }

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraMace()
                && maySpecial(elytraMaceController.isExecuting())
                && elytraMaceController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraMace()
                && windBurstElytraController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }
        // The rocketless variant is only tried when the elytra mace has no fireworks.
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraMace()
                && !fireworksForElytraMace && maySpecial(rocketlessElytraController.isExecuting())
                && rocketlessElytraController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && effectiveSettings.useElytraSpear()
                && maySpecial(elytraSpearController.isExecuting())
                && elytraSpearController.tick(target, dist)) { lastMaceComboWasSpear = false; return true; }

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode
                && (tridentMaceController.isExecuting() || TridentMaceController.canAttempt(bot))
                && maySpecial(tridentMaceController.isExecuting())
                && tridentMaceController.tick(target, dist)) return true;

        // Late spear-mace offer when neither earlier offer was made this tick.
        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && !spearMaceOffered
                && maySpecial(spearMaceController.isExecuting())
                && spearMaceController.tick(target, dist)) { lastMaceComboWasSpear = true; return true; }

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode && !fireworksForElytraMace
                && maySpecial(pearlCatchController.isExecuting())
                && pearlCatchController.tick(target, dist)) return true;

        if (aiTier == BotAiTier.FULL
                && !healing && !cpvpMode
                && maySpecial(maceController.isExecuting())
                && maceController.tick(target, dist)) return true;
        return false;
    }

    /**
     * Never ends the tick; it updates the shield and reads the opponent so tickMeleeExchange and
     * the move choice see fresh windows.
     */
    private boolean tickMeleeReads() {
        blocking = false;
        boolean swordFight = weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE;
        if (!healing && swordFight) {
            boolean usingMainHandItem = bot.isUsingItem()
                    && bot.getUsedItemHand() == InteractionHand.MAIN_HAND;
            boolean shieldAvail = offhandManager.hasShieldInOffhand() && !usingMainHandItem;
            // During a live combo (our last hit within 20 ticks) the shield stays down so it does
            // not break the hit rhythm.
            if (comboShieldLock()) {
                shieldController.reset();
                blocking = false;
            } else {
                BotSettings.PlayStyle style = effectiveSettings.playStyle();
                // SAFE and DEFENSIVE styles with an offhand shield sacrifice it against an axe
                // within 4.5 blocks.
                boolean sacrificeNow = (style == BotSettings.PlayStyle.SAFE
                                || style == BotSettings.PlayStyle.DEFENSIVE)
                        && shieldAvail && dist <= 4.5 && !cpvpMode
                        && WeaponSelector.getType(target.getMainHandItem()) == WeaponSelector.WeaponType.AXE;
                shieldController.setSacrifice(sacrificeNow);
                if (shieldBaitCooldown > 0) {
                    shieldBaitCooldown--;
                } else if (shieldAvail && dist <= 3.5 && !cpvpMode) {
                    float myCharge = bot.getAttackStrengthScale(0.0f);
                    float theirCharge = target instanceof Player rp
                            ? rp.getAttackStrengthScale(0.0f) : 1.0f;
                    // Shield bait: with own charge 0.30 to 0.60 and the target's at 0.60 or more
                    // within 3.5 blocks, a roll raises the shield briefly for 4 to 7 ticks, then
                    // waits 60 ticks.
                    if (myCharge >= 0.30f && myCharge <= 0.60f && theirCharge >= 0.60f
                            && effectiveSettings.roll()) {
                        shieldController.requestBait(4 + RNG.nextInt(4));
                        shieldBaitCooldown = 60;
                    }
                }
                shieldController.tick(target, shieldAvail);
                blocking = shieldController.isBlocking();
            }
        } else {
            shieldController.reset();
        }
        targetEating = targetIsEating();

        // The remaining reads need a target; each compares this tick with the last.
        if (target != null) {
            // new target: reset the opponent's adaptive model and cadence learning
            if (target != readTarget) {
                readTarget = target;
                oppJumpResets = 0;
                comboCadenceBoost = 0f;
                jrJitter = 0;
                targetHitObserve = 0;
                prevTargetOnGround = target.onGround();
                prevTargetBlocking = target.isBlocking();
                prevTargetHurtTime = target.hurtTime;
                prevTargCharge = target instanceof Player rp
                        ? rp.getAttackStrengthScale(0.0f) : 0f;
            }
            boolean landedNow = !prevTargetOnGround && target.onGround();
            prevTargetOnGround = target.onGround();
            if (landedNow) targetLandWindow = 3;
            else if (targetLandWindow > 0) targetLandWindow--;
            if (critFollowUpWindow > 0) critFollowUpWindow--;
            if (critChainWindow > 0) critChainWindow--;
            axeController.tickWindows();

            boolean targetBlockingNow = target.isBlocking();
            // The target lowering its shield within reach plus 0.5 may open a 5-tick mirror
            // punish.
            if (prevTargetBlocking && !targetBlockingNow && bot.distanceTo(target) <= attackRange + 0.5
                    && EffectiveSettings.of(botName).roll()) {
                mirrorPunishWindow = 5;
            }
            prevTargetBlocking = targetBlockingNow;
            if (mirrorPunishWindow > 0) mirrorPunishWindow--;

            ItemStack offh = bot.getOffhandItem();
            // A cooldown on the offhand shield means it was disabled; its first such tick near the
            // target may open the auto-crit window, and sprint stays off while it lasts.
            boolean shieldDisabledNow = offh.is(Items.SHIELD) && bot.getCooldowns().isOnCooldown(offh);
            if (shieldDisabledNow && !prevShieldDisabled && bot.distanceTo(target) <= attackRange + 1.0
                    && EffectiveSettings.of(botName).roll()) {
                autoCritWindow = 8;
            }
            prevShieldDisabled = shieldDisabledNow;
            shieldBrokenNow = shieldDisabledNow;
            if (shieldDisabledNow) {
                bot.setSprinting(false);
            }
            healingController.setShieldBroken(shieldDisabledNow);
            if (autoCritWindow > 0) autoCritWindow--;

            if (targetArmorMissing(target) && bot.distanceTo(target) <= 36.0) armorPunishWindow = 20;
            else if (armorPunishWindow > 0) armorPunishWindow--;

            // read the target's latency; above 100 ms counts as high ping
            targetPingMs = (target instanceof ServerPlayer sp2) ? sp2.connection.latency() : 0;
            targetHighPing = targetPingMs > 100;

            if (target instanceof Player tp) {
                float tCharge = tp.getAttackStrengthScale(0.0f);
                // Example: the target's charge falls from 0.95 to 0.10 between ticks, a drop of
                // 0.85, so a roll may open the 4-tick answer window.
                if (prevTargCharge - tCharge >= 0.40f
                        && bot.distanceTo(target) <= attackRange + 0.5
                        && EffectiveSettings.of(botName).roll()) {
                    // the target's charge just dropped (it swung) -> open a short answer window
                    answerSwingWindow = 4;
                }
                prevTargCharge = tCharge;
            }
            if (answerSwingWindow > 0) answerSwingWindow--;

            // BALANCED style: more than 4 health ahead of an opponent moving closer opens 40 ticks
            // of pressure.
            if (effectiveSettings.playStyle() == BotSettings.PlayStyle.BALANCED
                    && target.getHealth() + 4.0f < bot.getHealth() && opponentAggressive()) {
                overextendWindow = 40;   // ~2s while ahead on health against an aggressive opponent
            } else if (overextendWindow > 0) overextendWindow--;

            boolean targetFreshHurt = target.hurtTime > prevTargetHurtTime;
            prevTargetHurtTime = target.hurtTime;
            // A fresh hit on the target starts a 3-tick watch of how it moves.
            if (targetFreshHurt) {
                targetHitObserve = 3;
            } else if (targetHitObserve > 0) {
                targetHitObserve--;
                Vec3 tv = target.getDeltaMovement();
                double drift = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
                // Rising faster than 0.30 with little drift counts as a jump reset; a smaller rise
                // lowers the combo boost; staying grounded to the end of the watch raises it.
                if (!target.onGround() && tv.y > 0.30 && drift < 0.15) {
                    if (oppJumpResets < 5) oppJumpResets++;
                    targetHitObserve = 0;
                } else if (!target.onGround() && tv.y > 0.10) {
                    comboCadenceBoost = Math.max(0f, comboCadenceBoost - 0.05f);
                    targetHitObserve = 0;
                } else if (targetHitObserve == 0 && target.onGround()) {
                    comboCadenceBoost = Math.min(0.15f, comboCadenceBoost + 0.05f);
                }
            }
        }
        return false;
    }

    /**
     * Cache of the forced-attack player and the name it was resolved for, so the name is not
     * resolved every tick.
     */
    private ServerPlayer forcedRef;
    private String forcedRefName;

    /**
     * Melee exchange: out of reach it approaches with sprint, hop and block-place control; in
     * reach it aims and moves; then it tries a swing unless blocking, healing, or in crystal play
     * without an axe.
     */
    private void tickMeleeExchange() {
        // Extra randomness on top of the static difficulty settings: these
        // re-roll each swing so the hit cadence stays unpatterned.
        if (!targetEating) {
            float cycleCharge = bot.getAttackStrengthScale(0.0f);
            // A charge under 0.15 means a swing just reset the ticker. The block runs on every
            // such tick, so the last roll before the charge passes 0.15 is the one that stands.
            if (cycleCharge < 0.15f) {
                // Fresh swing cycle — roll the per-cycle humanisation knobs.
                wTapThisCycle = true;
                critThisCycle = true;
                comboThisCycle = true;
                reactionCountdown = -1;
                hitSelectThisCycle = RNG.nextInt(100) < 45;
                EffectiveSettings cycleEs = EffectiveSettings.of(botName);
                // Early crits need no hit-select this cycle, a fast reaction setting and a passed
                // roll.
                earlyCritThisCycle = !hitSelectThisCycle
                        && cycleEs.difficultyParams().reactionMaxTicks <= 2
                        && cycleEs.roll();
                // Against a target seen jump-resetting twice or more, hit-select holds up to 3
                // extra ticks.
                jrJitter = oppJumpResets >= 2 ? RNG.nextInt(4) : 0;
                comboOpenThisCycle = RNG.nextDouble() < 0.05;
                hitSelectHold = 0;
            }
        }

        // Out of reach: grapple pearl first, with a synced heal when at least 4 health down;
        // otherwise approach.
        if (dist > attackRange) {
            // Pearl chasing: throw toward a far, visible target when nothing
            // else can close the gap.
            if (effectiveSettings.techniques().pearlGrapple && effectiveSettings.pearlChasing()
                    && !spearMaceController.canCloseGap(dist)
                    && dist > 12.0 && dist < 36.0 && bot.getHealth() > 6.0f
                    && bot.hasLineOfSight(target) && !cobwebTrapController.placedWebRecently()
                    && enderPearlController.tryThrowToward(target)) {

                if (bot.getHealth() <= bot.getMaxHealth() - 4.0f) {
                    healingController.requestSyncHeal();
                }
                lookAtTarget();
                return;
            }

            releaseAfterHit = 0;
            sprintHitHold = 0;

            // Punish windows and mace kits skip the opening walk and sprint straight in.
            boolean punishWindow = targetEating || armorPunishWindow > 0 || overextendWindow > 0;
            boolean maceStyleKit = weapon == WeaponSelector.WeaponType.MACE
                    || spearMaceController.isExecuting() || elytraMaceController.isExecuting()
                    || rocketlessElytraController.isExecuting()
                    || elytraSpearController.isExecuting()
                    || windBurstElytraController.isExecuting()
                    || tridentMaceController.isExecuting()
                    || maceController.isExecuting();

            // The opening walk applies at the start of a fight with a sword or axe.
            boolean openingWalk = fightState.isOpening()
                    && !punishWindow
                    && !maceStyleKit
                    && (weapon == WeaponSelector.WeaponType.SWORD
                        || weapon == WeaponSelector.WeaponType.AXE);

            releaseAfterHit = 0;
            sprintHitHold = 0;

            if (openingWalk) {

                double approachStrafe = EffectiveSettings.of(botName).difficultyParams().strafeAngle;
                boolean targetMoving = target.getDeltaMovement().horizontalDistanceSqr() > 0.0025;
                approachStyle.tick(dist, approachStrafe, targetMoving);
                // A paused approach stands still facing the target, except in water.
                if (approachStyle.paused() && !bot.isInWater()) {
                    pathFollower.reset();
                    BotCommands.stopMoving(server, botName);
                    bot.setSprinting(false);
                    lookAtTarget();
                    return;
                }
                Vec3 walkGoal = approachStyle.goal(target, bot.position(), dist);

                // A chase spread offset keeps several bots from stacking on one line toward the
                // target.
                Vec3 spread = effectiveSettings.chaseSpread() ? ChaseSpread.offsetFor(bot, target, dist) : null;
                pathFollower.chase(spread != null ? walkGoal.add(spread) : walkGoal, target.position());
            } else {

                Vec3 spread = effectiveSettings.chaseSpread() ? ChaseSpread.offsetFor(bot, target, dist) : null;
                if (spread != null) {
                    pathFollower.chase(target.position().add(spread), target.position());
                } else {
                    pathFollower.chase(target, target.position());
                }
            }
            lookAtTarget();

            // Swim navigation controls sprint itself, so sprint is only set on land.
            if (!pathFollower.isSwimNav()) {
                if (punishWindow) {
                    // Punish window (target eating, armor punish or overextend): full sprint.
                    bot.setSprinting(true);
                } else if (openingWalk) {

                    double approachStrafe = EffectiveSettings.of(botName).difficultyParams().strafeAngle;
                    bot.setSprinting(approachStyle.shouldSprint(dist, approachStrafe) && !blocking);
                } else {

                    float charge = bot.getAttackStrengthScale(0.0f);
                    boolean nearAttackZone = dist <= attackRange + 1.5;
                    // Near the attack zone, a w-tap drops sprint for this cycle.
                    boolean wtapping = nearAttackZone && wTap.shouldStopSprint(charge) && wTapThisCycle;
                    bot.setSprinting(!wtapping && !blocking);
                }
            }

            // Path node hints drive sprint overrides (run-up sprints, careful walks).
            if (!pathFollower.isSwimNav()) {
                // Path hints override the sprint choice: run-ups sprint, careful sections walk.
                if (pathFollower.runUp()) {
                    bot.setSprinting(true);
                    BotCommands.setSprinting(server, botName, true);
                } else if (pathFollower.careful()) {
                    bot.setSprinting(false);
                    BotCommands.setSprinting(server, botName, false);
                }
            }

            // No hopping in crystal play, while swimming, or with a webbed target within 6 blocks.
            if (!cpvpMode && !pathFollower.isSwimNav() && !(dist < 6.0 && targetIsInWeb())) {
                bunnyHopController.tick(!openingWalk || approachStyle.shouldHop(dist));
            }

            if (!cpvpMode && effectiveSettings.placeBlocksMoving()) {
                jumpPlaceController.tick(target, dist);
            } else {
                jumpPlaceController.reset();
            }
        } else if (bot.isInWater() && !bot.onGround()) {

            // In reach but swimming: keep chasing so the bot does not sink away.
            pathFollower.chase(target, target.position());
            lookAtTarget();
        } else {
            pathFollower.reset();
            aimAtTarget();

            // A webbed target is hit standing still; a finished sprint hit is followed by a short
            // stand unless the target flees.
            if (targetIsInWeb() && !botIsInWeb()) {
                BotCommands.stopMoving(server, botName);
                bot.setSprinting(false);
            } else if (releaseAfterHit > 0 && sprintHitHold == 0 && !targetFleeing()) {

                releaseAfterHit--;
                BotCommands.setMovement(server, botName, 0.0f, 0.0f);
                bot.setSprinting(false);
                BotCommands.setSprinting(server, botName, false);
            } else {
                updateCombatMovement(blocking);
            }

            if (!cpvpMode) {
                bunnyHopController.tick(false);
            }
        }

        // Crystal play only swings here with an axe.
        if (!blocking && !healing && (!cpvpMode || weapon == WeaponSelector.WeaponType.AXE)) {
            tryAttack(weapon);
        }
    }

    /**
     * While an item is in use, sprint is forced off except with a kinetic weapon in the main hand.
     */
    private void enforceConsumingMovementLimits() {
        if (!bot.isUsingItem()) return;
        if (bot.getMainHandItem().has(DataComponents.KINETIC_WEAPON)) {
            return;
        }
        // No sprinting while consuming an item.
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    /**
     * Target order: FFA targeting, escort threat, forced order (or a recent hitter), nothing while
     * hiding, then team rules, revenge and auto-targeting.
     */
    private LivingEntity findTarget() {
        if (BotManager.isInFfaLootMode(botName)) {
            String ffaName = this.botName;
            EffectiveSettings es = EffectiveSettings.of(ffaName);

            // FFA keeps a valid current target within 8 blocks when LagMinimizer allows it, saving
            // a full scan.
            if (this.target instanceof ServerPlayer tp
                    && (LagMinimizer.keepsTarget(server, bot) && tp.isAlive()
                        && !tp.isSpectator()
                        && (!es.ignoreCreative() || !tp.isCreative())
                        && tp.level() == bot.level()
                        && bot.distanceToSqr(tp) <= 8.0 * 8.0
                        && !TeamManager.isAlliedWithBot(ffaName, tp.getScoreboardName()))) {
                return this.target;
            }
            return findFfaTarget(ffaName, es);
        }

        if (escortThreat != null) {
            return escortThreat;
        }

        EffectiveSettings es = EffectiveSettings.of(botName);

        String forcedAttack = BotManager.getAttackTarget(botName);
        if (forcedAttack != null) {

            // The cached player is reused while not removed and the order still names the same
            // player.
            ServerPlayer forced = forcedRef != null && !forcedRef.isRemoved()
                    && forcedAttack.equals(forcedRefName)
                    ? forcedRef : BotManager.resolvePlayerOrBotByName(server, forcedAttack);
            forcedRef = forced;
            forcedRefName = forcedAttack;
            if (forced != null
                    && forced.isAlive()
                    && !forced.isSpectator()
                    && (!es.ignoreCreative() || !forced.isCreative())
                    && forced != bot
                    && !forced.getScoreboardName().equals(botName)
                    && !TeamManager.isAlliedWithBot(botName, forced.getScoreboardName())) {
                // A recent hitter overrides the order under revenge rules.
                ServerPlayer hitter = recentHitter(es, forced);
                return hitter != null ? hitter : forced;
            } else {
                // An invalid order is cleared so it is not resolved again.
                BotManager.clearAttackTarget(botName);
            }
        }

        if (BotHide.isHiding(botName)) return null;

        // Every tick records the last attacker: players by name, other living attackers as the mob
        // revenge target.
        LivingEntity lastHurtBy = bot.getLastHurtByMob();
        if (lastHurtBy instanceof ServerPlayer lastAttacker
                && lastAttacker.isAlive()
                && !lastAttacker.isSpectator()
                && (!es.ignoreCreative() || !lastAttacker.isCreative())
                && lastAttacker != bot
                && !lastAttacker.getScoreboardName().equals(botName)) {
            revengeTargetName = lastAttacker.getScoreboardName();
        } else if (lastHurtBy != null && !(lastHurtBy instanceof ServerPlayer) && lastHurtBy.isAlive()) {
            revengeMobTarget = lastHurtBy;
        }

        // Allies never stay revenge targets.
        if (revengeTargetName != null && TeamManager.isAlliedWithBot(botName, revengeTargetName)) {
            revengeTargetName = null;
        }

        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team != null) {
            // Team revenge: a split revenge target must beat the shared target; otherwise a much
            // closer team target may override the attacker.
            if (team.isRevengeMode() && revengeTargetName != null) {
                ServerPlayer attacker = resolveRevenge(es);
                if (attacker != null) {
                    // A split revenge target only wins when it beats the shared target.
                    ServerPlayer share = pinnedTarget(es, botName);
                    if (share != null && share != attacker
                            && TeamTargetBalancer.isSplitTarget(server, team, attacker.getScoreboardName())) {
                        if (shareOrCloser(share, attacker) != share) {
                            return attacker;
                        }
                    } else {
                        // Otherwise a clearly closer team target may still win over the attacker.
                        ServerPlayer near = nearestTeamTarget(team, es, botName);
                        if (near == null || near == attacker
                                || !closerWins(attacker, near, /*revenge*/ true)) {
                            return attacker;
                        }
                    }
                }
            }
            if (team.isRevengeMode()) {
                LivingEntity mob = resolveMobRevenge();
                if (mob != null) {
                    return mob;
                }
            }
            // Otherwise the team mode picks the target.
            return switch (team.getMode()) {
                case ALL_PLAYERS -> nearestPlayer(null, es, botName);
                case SPECIFIC -> resolveSpecificTeamTarget(team, es, botName);
                case SPECIFIC_TEAMS -> shareOrCloser(pinnedTarget(es, botName),
                        nearestFromTargetTeams(team.getName(),
                                team.getTargetTeamNames(), es));
                case NONE -> es.autoTarget() ? findAutoTarget(es, botName) : null;
            };
        }

        // Without a team: revenge on players, then on mobs, then auto-targeting.
        if (es.revengeMode() && revengeTargetName != null) {
            ServerPlayer attacker = resolveRevenge(es);
            if (attacker != null) {
                return attacker;
            }
        }
        if (es.revengeMode()) {
            LivingEntity mob = resolveMobRevenge();
            if (mob != null) return mob;
        }

        if (es.autoTarget()) {

            return findAutoTarget(es, botName);
        }

        return null;
    }

    /**
     * Watchdog for a consumable stuck in the main hand during a fight.
     */
    private void tickStanceWatchdog() {
        if (target == null || !target.isAlive()) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }

        var main = bot.getMainHandItem();
        boolean consumableHeld = main.has(DataComponents.FOOD)
                || main.is(Items.POTION)
                || main.is(Items.EXPERIENCE_BOTTLE);
        if (!consumableHeld) {
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            return;
        }

        // Watchdog for a consumable parked in the main hand during a fight:
        // if it sits there without being used, or is held too long overall,
        // abort healing/mending/web plans and put the weapon back in hand.
        consumableHeldTicks++;
        if (bot.isUsingItem()) {
            stanceStuckTicks = 0;
        } else {
            stanceStuckTicks++;
        }
        // Example: food held 50 ticks without being used, or 300 ticks in all, forces recovery:
        // healing is locked out for 80 ticks, mending and web plans stop and a weapon goes back in
        // hand.
        if (stanceStuckTicks >= 50 || consumableHeldTicks >= 300) {
            tellarix.TellaRix.LOGGER.warn(
                    "[TellaRix] '{}' wedged holding {} in combat ({} ticks idle, {} held) "
                    + "\u2014 forced recovery.",
                    botName, main.getHoverName().getString(), stanceStuckTicks, consumableHeldTicks);
            stanceStuckTicks = 0;
            consumableHeldTicks = 0;
            healingController.forceAbortWithLockout(80);
            mendingController.abortMending();
            predictionWebController.reset();
            headWebController.reset();
            MeleeWeaponGuard.ensureWeapon(bot);
        }
    }

    /**
     * Lowest score wins across players (targetPriority) and hostile mobs within a 64-block box
     * (distance, minus 10 at 6 health or below).
     */
    private LivingEntity findAutoTarget(EffectiveSettings es, String botName) {
        String myName = botName;
        Entity entity = null;
        double bestScore = Double.MAX_VALUE;

        if (es.targetPlayers() || es.targetBots()) {
            TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!p.isAlive() || p.isSpectator()) continue;
                if (es.ignoreCreative() && p.isCreative()) continue;
                if (p == bot || p.getScoreboardName().equals(myName)) continue;
                if (myTeam != null && TeamManager.isAlliedWithBot(botName, p.getScoreboardName())) continue;

                // Bots are told apart from players by the "tellarix" tag.
                boolean isBot = McCompat.tags(p).contains("tellarix");
                // Bots and players are each filtered by their own targeting setting.
                if (isBot ? !es.targetBots() : !es.targetPlayers()) continue;
                double score = targetPriority(p);
                if (score < bestScore) { bestScore = score; entity = p; }
            }
        }

        if (es.targetMobs() && bot.level() instanceof ServerLevel level) {
            List<Mob> mobs = level.getEntitiesOfClass(Mob.class,
                    bot.getBoundingBox().inflate(64.0), m -> m.isAlive() && m instanceof Enemy);

            for (Mob mob : mobs) {
                double score = bot.distanceTo(mob);

                // Low-health mobs are preferred.
                if (mob.getHealth() <= 6.0f) score -= 10.0;
                if (score < bestScore) { bestScore = score; entity = mob; }
            }
        }

        return (LivingEntity) entity;
    }

    /**
     * Verify mode runs both scans, counts mismatches, logs at most 50 and trusts the unpruned
     * result.
     */
    private LivingEntity findFfaTarget(String botName, EffectiveSettings es) {
        if (!MaceDiveForecast.VERIFY) {
            return findFfaTarget(botName, es, true);
        }
        // Verify mode: the long way decides, the fast way is graded against it.
        LivingEntity shortWay = findFfaTarget(botName, es, true);
        LivingEntity longWay = findFfaTarget(botName, es, false);
        FFA_VERIFY_RUNS.incrementAndGet();
        if (shortWay != longWay && FFA_VERIFY_BAD.incrementAndGet() <= 50) {
            tellarix.TellaRix.LOGGER.warn(
                    "[PassVerify] MISMATCH ffa target of {}: short way {}, long way {}",
                    botName, shortWay == null ? null : shortWay.getScoreboardName(),
                    longWay == null ? null : longWay.getScoreboardName());
        }
        return longWay;
    }

    // Margin added to the best score when bounding the distance of players still worth evaluating.
    private static final double PRIORITY_MAX_BONUS = 30.0;
    private static final int KILL_DROP_TIMEOUT = 60;
    private static final double CONTAINER_PICKUP_RADIUS = 14.0;
    private static final double SHARE_REACH = 4.5;

    /**
     * Pruned scan: targetPriority is at most 30 below distance (20 for eating, 10 for low health),
     * so a player farther than best plus 30 cannot win, and one farther than best who is not using
     * an item and has over 6 health cannot either.
     */
    private LivingEntity findFfaTarget(String botName, EffectiveSettings es, boolean prune) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
        boolean ignoreCreative = es.ignoreCreative();

        double bx = bot.getX(), by = bot.getY(), bz = bot.getZ();
        // Squared distance limits derived from the current best score: beyond
        // out2 a player is skipped, beyond near2 only eating or low-health
        // players are still evaluated.
        double out2 = Double.MAX_VALUE;
        double near2 = Double.MAX_VALUE;
        List<ServerPlayer> list = server.getPlayerList().getPlayers();
        // The pruned pass reads positions from a snapshot when one is available.
        MaceDiveForecast.OffGround snapshot = prune ? MaceDiveForecast.OffGround.of(list) : null;
        int n = snapshot != null ? snapshot.players.length : list.size();
        for (int i = 0; i < n; i++) {
            ServerPlayer p;
            if (snapshot != null) {
                double dx = snapshot.x[i] - bx;
                double dy = snapshot.y[i] - by;
                double dz = snapshot.z[i] - bz;
                double d2 = dx * dx + dy * dy + dz * dz;
                if (d2 > out2) continue;
                p = (ServerPlayer) snapshot.players[i];
                if (d2 > near2 && !p.isUsingItem() && p.getHealth() > 6.0f) continue;
            } else {
                p = list.get(i);
                if (prune) {
                    double dx = p.getX() - bx;
                    double dy = p.getY() - by;
                    double dz = p.getZ() - bz;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > out2 || (d2 > near2 && !p.isUsingItem() && p.getHealth() > 6.0f)) continue;
                }
            }
            if (p.isAlive() && !p.isSpectator() && (!ignoreCreative || !p.isCreative()) && p != bot
                    && !p.getScoreboardName().equals(botName)
                    && (myTeam == null || !TeamManager.isAlliedWithBot(botName, p.getScoreboardName()))) {
                double score = targetPriority(p);
                // Lower score wins; ties keep the earlier candidate.
                if (score < bestScore) { bestScore = score; best = p;
                    // Example: a best score of 5 sets out to 35.05 and near to 5.05; the 0.05
                    // margin keeps boundary cases. A best of 0 or below gives near2 = -1, so only
                    // players using an item or at low health are still scored.
                    double out = bestScore + PRIORITY_MAX_BONUS + 0.05;
                    out2 = out * out;
                    double near = bestScore + 0.05;
                    near2 = near > 0 ? near * near : -1.0;
                }
            }
        }
        return best;
    }

    /**
     * Geared means a sword, axe or mace in the main inventory and at least two armour pieces worn
     * or carried. Example: helmet worn, chestplate in the bag and a sword count as geared.
     */
    private boolean ffaGeared() {
        Inventory inv = bot.getInventory();
        boolean weapon = false;
        int armor = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!bot.getItemBySlot(s).isEmpty()) armor++;
        }
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            WeaponSelector.WeaponType type = WeaponSelector.getType(stack);
            if (type == WeaponSelector.WeaponType.SWORD
                    || type == WeaponSelector.WeaponType.AXE
                    || type == WeaponSelector.WeaponType.MACE) weapon = true;
            else if (ArmorEvaluator.isArmor(stack)) armor++;
        }
        return weapon && armor >= 2;
    }

    // Picks the nearest unlooted container (rescanning every 10 ticks), walks to it,
    // opens its lid and claims it. When in reach it chops the chest if an axe is
    // carried, otherwise takes an axe or one stack every few ticks; an emptied chest
    // is released and marked looted.
    private boolean tickFfaLoot() {
        // A chest that was emptied, broken or marked is released and marked looted.
        if (ffaChestTarget != null && !isLootableChest(ffaChestTarget)) releaseChest(true);

        if (ffaChestTarget == null) {
            if (ffaRescanCooldown > 0) ffaRescanCooldown--;
            else { ffaChestTarget = findNearestLootChest(); ffaRescanCooldown = 10; }
        }
        if (ffaChestTarget == null) return false;

        String myName = botName;
        long now = bot.level().getGameTime();
        // Claims are refreshed every tick while the chest is targeted and expire 40 game ticks
        // after the last refresh.
        ffaChestClaims.computeIfAbsent(ffaChestTarget.asLong(),
                k -> new ConcurrentHashMap<>()).put(myName, now + 40L);

        Vec3 c = Vec3.atCenterOf(ffaChestTarget);
        // Walks until within 2.6 blocks of the chest centre.
        if (bot.position().distanceTo(c) > 2.6) {
            pathFollower.chase(c);
            bot.setSprinting(true);
            bunnyHopController.tick(true);
            return true;
        }

        pathFollower.reset();
        lookAtChest(ffaChestTarget);
        if (!ffaChestOpened) { setChestOpen(ffaChestTarget, true); ffaChestOpened = true; }
        maybeDeclutter();
        // With an axe, the chest is chopped to spill its contents.
        int invAxe = findInvAxeSlot();
        if (invAxe >= 0) {
            Inventory axInv = bot.getInventory();
            InventoryUtils.select(axInv, InventoryUtils.moveToHotbarSafe(axInv, invAxe));
            ServerLevel chopLevel = bot.level();
            float perTick = chopLevel.getBlockState(ffaChestTarget)
                    .getDestroyProgress(bot, chopLevel, ffaChestTarget);
            // At 0.025 per tick or more, the chop takes 40 ticks or fewer; slower chops fall back
            // to taking stacks.
            if (perTick >= 0.025f) {
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
                ffaChopProgress += perTick;
                if (ffaChopProgress >= 1f) {
                    BlockPos pos = ffaChestTarget;
                    // The chest is released before it is destroyed.
                    releaseChest(true);
                    if (chopLevel.destroyBlock(pos, true, bot)) Stats.inc("blocks_mined");
                    ffaChopProgress = 0f;
                }
                return true;
            }
            ffaChopProgress = 0f;
        }

        if (ffaLootCooldown > 0) {
            ffaLootCooldown--;
            return true;
        }

        // An axe is taken first so the next chest can be chopped.
        if (lootAxeFromChest(ffaChestTarget)) {
            ffaLootCooldown = 2;
            return true;
        }

        if (lootOneStack(ffaChestTarget)) {
            ffaLootCooldown = 2;
            return true;
        }

        // Nothing left to take: release and mark.
        releaseChest(true);
        return true;
    }

    private int findInvAxeSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++)
            if (WeaponSelector.getType(inv.getItem(i)) == WeaponSelector.WeaponType.AXE) return i;
        return -1;
    }

    /**
     * Inventory.add shrinks the copy by what it took, so a count change means part or all moved;
     * the remainder is written back to the chest.
     */
    private boolean lootAxeFromChest(BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof net.minecraft.world.Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty() || WeaponSelector.getType(st) != WeaponSelector.WeaponType.AXE) continue;
            int before = st.getCount();
            ItemStack moving = st.copy();
            inv.add(moving);
            if (moving.getCount() != before) {
                c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
                c.setChanged();
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
                return true;
            }
        }
        return false;
    }

    // Closes the target chest's lid, drops this bot's claim on it and clears the target;
    // markLooted=true also remembers the chest so it isn't picked again.
    private void releaseChest(boolean markLooted) {
        if (ffaChestTarget == null) return;
        if (ffaChestOpened) { setChestOpen(ffaChestTarget, false); ffaChestOpened = false; }
        long key = ffaChestTarget.asLong();
        Map<String, Long> claim = ffaChestClaims.get(key);
        if (claim != null) {
            claim.remove(botName);
            if (claim.isEmpty()) ffaChestClaims.remove(key);
        }
        if (markLooted) ffaLooted.add(key);
        ffaChestTarget = null;
        ffaLootCooldown = 0;
        ffaChopProgress = 0f;
    }

    // Frees the claimed chest (closing its lid) without marking it looted and
    // resets the restock and shulker-raid controllers.
    public void shutdown() {
        releaseChest(false);
        restockController.reset();
        shulkerRaidController.reset();
    }

    /** Toggle a chest container's "opened" state so the lid animates server-side. */
    private void setChestOpen(BlockPos pos, boolean open) {
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        if (be instanceof net.minecraft.world.Container container) {
            // Lid animation failures are ignored; looting continues without them.
            try {
                if (open) container.startOpen(bot);
                else container.stopOpen(bot);
            } catch (Throwable ignored) {
            }
        }
    }

    private boolean isChestLike(net.minecraft.world.level.block.entity.BlockEntity be) {
        return be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity
                || be instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity
                || be instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
    }

    private boolean isEmptyContainer(net.minecraft.world.Container c) {
        for (int i = 0; i < c.getContainerSize(); i++)
            if (!c.getItem(i).isEmpty()) return false;
        return true;
    }

    private boolean isLootableChest(BlockPos pos) {
        if (ffaLooted.contains(pos.asLong())) return false;
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        // Lootable means not marked, a chest, barrel or shulker box, and not empty.
        return isChestLike(be) && be instanceof net.minecraft.world.Container c && !isEmptyContainer(c);
    }

    /**
     * Scans loaded chunks within 3 chunks of the bot (a 7x7 area), skipping marked chests, chests
     * claimed by 3 or more others and empty ones; the nearest within 48 blocks wins.
     */
    private BlockPos findNearestLootChest() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        int cx = bot.blockPosition().getX() >> 4, cz = bot.blockPosition().getZ() >> 4;
        BlockPos botPos = bot.blockPosition();
        String myName = botName;
        long now = sl.getGameTime();
        BlockPos best = null;
        double bestD = 48.0 * 48.0;
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = sl.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (java.util.Map.Entry<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> e
                        : chunk.getBlockEntities().entrySet()) {
                    BlockPos p = e.getKey();
                    long key = p.asLong();
                    if (ffaLooted.contains(key)) continue;
                    if (ffaOtherClaimants(key, now, myName) >= 3) continue;
                    net.minecraft.world.level.block.entity.BlockEntity be = e.getValue();
                    if (!isChestLike(be) || !(be instanceof net.minecraft.world.Container c) || isEmptyContainer(c))
                        continue;
                    double d = botPos.distSqr(p);
                    if (d < bestD) {
                        bestD = d;
                        best = p.immutable();
                    }
                }
            }
        return best;
    }

    /**
     * Takes one non-empty stack with the same copy-and-write-back move, then re-equips armour in
     * case the stack was gear.
     */
    private boolean lootOneStack(BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity be = bot.level().getBlockEntity(pos);
        if (!(be instanceof net.minecraft.world.Container c)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty()) continue;
            int before = st.getCount();
            ItemStack moving = st.copy();
            inv.add(moving);
            if (moving.getCount() != before) {
                c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
                c.setChanged();
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
                armorManager.equipFromInventory();
                return true;
            }
        }
        return false;
    }

    /**
     * Aims at the block centre from the eye: yaw = atan2(-dx, dz), pitch from the vertical over
     * horizontal offset.
     */
    private void lookAtChest(BlockPos pos) {
        Vec3 eye = bot.getEyePosition();
        double dx = pos.getX() + 0.5 - eye.x, dy = pos.getY() + 0.5 - eye.y, dz = pos.getZ() + 0.5 - eye.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    /**
     * Walks to the nearest pickable drop within 16 blocks; within 1.2 blocks it frees space and
     * re-equips while the game picks the item up.
     */
    private boolean tickFfaPickup(boolean geared) {
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        ItemEntity drop = findNearbyDrop();
        if (drop == null) return false;
        // When geared, don't walk in for an item while an enemy is within 8 blocks.
        if (geared && enemyWithin(8.0)) return false;
        if (!drop.getUUID().equals(ffaPickupDropId)) { ffaPickupDropId = drop.getUUID(); ffaPickupTicks = 0; }
        // Gives up after 200 ticks on one drop and marks it skipped.
        if (++ffaPickupTicks > 200) {
            skipDrop(drop); // don't chase an unreachable drop forever
            ffaPickupDropId = null; ffaPickupTicks = 0;
            pathFollower.reset();
            return false;
        }
        Vec3 dpos = drop.position();
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            return true;
        }
        pathFollower.reset();
        maybeDeclutter();
        armorManager.equipFromInventory();
        return true;
    }

    // Drops junk to make room once the inventory is full, throttled by ffaDropCooldown.
    private void maybeDeclutter() {
        // Only acts once every slot is full.
        if (ffaDropCooldown > 0) { ffaDropCooldown--; return; }
        if (bot.getInventory().getFreeSlot() >= 0) return; // room left, nothing to free
        ffaDropCooldown = ffaDropJunk() ? 20 : 100;        // dropped -> retry soon; nothing -> back off
    }

    // Drops:
    //   1. Every weapon that isn't the best of its type;
    //   2. Armor that isn't better than what's WORN in that slot;
    //   3. If nothing was dropped above, the first item that isn't restock-worthy.
    private boolean ffaDropJunk() {
        // Pass 1 uses strict > so ties keep the earliest slot.
        Inventory inv = bot.getInventory();
        boolean dropped = false;

        // PASS 1: find best weapon per type (maces scored as maces), then toss the others of that type.
        java.util.EnumMap<WeaponSelector.WeaponType, Integer> bestSlot
                = new java.util.EnumMap<>(WeaponSelector.WeaponType.class);
        java.util.EnumMap<WeaponSelector.WeaponType, Double> bestScore
                = new java.util.EnumMap<>(WeaponSelector.WeaponType.class);
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            double sc = (t == WeaponSelector.WeaponType.MACE)
                    ? ItemEvaluator.scoreMace(st) : ItemEvaluator.scoreWeapon(st);
            Double prev = bestScore.get(t);
            if (prev == null || sc > prev) {
                bestScore.put(t, sc);
                bestSlot.put(t, i);
            }
        }
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            WeaponSelector.WeaponType t = WeaponSelector.getType(st);
            if (t == WeaponSelector.WeaponType.OTHER || t == WeaponSelector.WeaponType.EMPTY) continue;
            Integer keep = bestSlot.get(t);
            if (keep != null && keep != i) {
                tossSlot(i);
                dropped = true;
            }
        }

        // PASS 2: toss armor not an upgrade over what's WORN in that slot.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !ArmorEvaluator.isArmor(st)) continue;
            EquipmentSlot slot = ArmorEvaluator.getSlot(st);
            if (slot == null) continue;
            ItemStack worn = bot.getItemBySlot(slot);
            // Armour is only tossed when its slot is worn and the carried piece scores no higher.
            if (!worn.isEmpty() && ArmorEvaluator.score(st) <= ArmorEvaluator.score(worn)) {
                tossSlot(i);
                dropped = true;
            }
        }

        // PASS 3: nothing else dropped → ditch one item that isn't restock-worthy.
        if (!dropped) {
            for (int i = 0; i < 36; i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty()) continue;
                if (!RestockController.isRestockWorthy(st)) {
                    tossSlot(i);
                    dropped = true;
                    break;
                }
            }
        }
        return dropped;
    }

    // Remembers a drop so the pickup scans ignore it.
    private void skipDrop(ItemEntity drop) {
        // Same 64-entry reset as tossSlot.
        if (ownJunkDrops.size() > 64) ownJunkDrops.clear();
        ownJunkDrops.add(drop.getUUID());
    }

    // Throws a slot's whole stack on the ground and remembers the drop so the
    // pickup scans ignore it.
    private void tossSlot(int slot) {
        Inventory inv = bot.getInventory();
        ItemStack st = inv.getItem(slot);
        if (st.isEmpty()) return;
        // The slot is cleared before dropping so the stack never exists in two places.
        inv.setItem(slot, ItemStack.EMPTY);  // clear the slot first
        ItemEntity ent = McCompat.drop(bot, st, true, false);  // toss on ground
        if (ent != null) {
            if (ownJunkDrops.size() > 64) ownJunkDrops.clear();
            ownJunkDrops.add(ent.getUUID());  // mark so pickup loop ignores own drops
        }
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
    }

    // Whether the bot carries a TNT minecart or rails.
    private boolean carriesCartKit() {
        // Scans the 36 main slots and the offhand.
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(Items.TNT_MINECART) || st.is(Items.RAIL) || st.is(Items.POWERED_RAIL)
                    || st.is(Items.DETECTOR_RAIL) || st.is(Items.ACTIVATOR_RAIL)) return true;
        }
        ItemStack off = bot.getOffhandItem();
        return off.is(Items.TNT_MINECART) || off.is(Items.RAIL);
    }

    private boolean tickLootThenRestock() {
        // A running restock keeps its tick; otherwise kill loot goes first, then restock may
        // start.
        if (restockController.isExecuting()) return restockController.tick(null);
        if (idleNav(tickKillLoot())) return true;
        return restockController.tick(null);
    }

    // After the last combat target dies (in FFA loot mode, or when carting with a cart kit),
    // spends up to 200 ticks collecting its drops.
    private boolean tickKillLoot() {
        if (lastCombatTarget != null) {
            // Kill looting starts only in FFA loot mode or when carting with a cart kit.
            if (!lastCombatTarget.isAlive() && (BotManager.isInFfaLootMode(botName)
                    || EffectiveSettings.of(botName).useCarting() && carriesCartKit())) {
                killLootPos = lastCombatTarget.position();
                killLootTicks = 200;
                killLootDropId = null;
                killLootDropTicks = 0;
            }
            // Each check consumes the last target, so a kill is noticed once.
            lastCombatTarget = null;
        }
        if (killLootTicks <= 0) return false;
        killLootTicks--;
        return tickKillLootPickup();
    }

    private boolean tickKillLootPickup() {
        if (killLootPos == null) { killLootTicks = 0; return false; }
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        // Looting waits while an enemy is within 8 blocks.
        if (enemyWithin(8.0)) return false;
        ItemEntity drop = bestKillDrop(killLootPos, 10.0);
        // No more wanted drops ends kill looting.
        if (drop == null) {
            killLootTicks = 0;
            killLootPos = null;
            return false;
        }
        if (!drop.getUUID().equals(killLootDropId)) { killLootDropId = drop.getUUID(); killLootDropTicks = 0; }
        // Give up on a collectable drop that still isn't picked up after 60 ticks.
        if (!drop.hasPickUpDelay() && ++killLootDropTicks > 60) {
            skipDrop(drop);
            killLootDropId = null;
            pathFollower.reset();
            return true;
        }
        Vec3 dpos = drop.position();
        if (bot.position().distanceTo(dpos) > 1.0) {
            pathFollower.chase(dpos, dpos);
            bot.setSprinting(true);
            return true;
        }
        pathFollower.reset();
        // Space is only freed once the drop is pickable.
        if (!drop.hasPickUpDelay()) maybeDeclutter();
        armorManager.equipFromInventory();
        return true;
    }

    // Best drop around the kill: lowest rank first, nearest within the same rank.
    private ItemEntity bestKillDrop(Vec3 center, double r) {
        // Scans a cube of half-size r around the kill spot; lower rank wins, distance breaks ties.
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class,
                new AABB(center.subtract(r, r, r), center.add(r, r, r)),
                e -> e.isAlive() && !ownJunkDrops.contains(e.getUUID()));
        ItemEntity best = null;
        int bestRank = Integer.MAX_VALUE;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            int rank = killDropRank(it.getItem());
            if (rank < 0) continue;
            double d = bot.distanceToSqr(it);
            if (rank < bestRank || (rank == bestRank && d < bestD)) {
                bestRank = rank;
                bestD = d;
                best = it;
            }
        }
        return best;
    }

    // 0 = regear container, 1 = cart kit / ranged gear, 2 = other restock-worthy item, -1 = ignore.
    private static int killDropRank(ItemStack st) {
        // Ranks: 0 shulker boxes and ender chests, 1 cart kit, arrows, flint and steel and ranged
        // weapons, 2 other restock-worthy items, -1 ignored.
        if (st.isEmpty()) return -1;
        if (isRegearContainer(st)) return 0;
        Item item = st.getItem();
        if (item == Items.TNT_MINECART || item == Items.RAIL || item == Items.POWERED_RAIL
                || item == Items.DETECTOR_RAIL || item == Items.ACTIVATOR_RAIL || st.is(ItemTags.ARROWS)
                || item == Items.FLINT_AND_STEEL || item == Items.BOW || item == Items.CROSSBOW) return 1;
        return RestockController.isRestockWorthy(st) ? 2 : -1;
    }

    /**
     * Walks to the nearest pickable container drop within 14 blocks unless an enemy is within 8.
     */
    private boolean tickContainerPickup() {
        if (!EffectiveSettings.of(botName).pickupLoot()) return false;
        ItemEntity box = findNearbyContainerDrop();
        if (box == null) return false;
        if (enemyWithin(8.0)) return false;
        if (!box.getUUID().equals(containerPickupId)) { containerPickupId = box.getUUID(); containerPickupTicks = 0; }
        if (++containerPickupTicks > 200) {
            skipDrop(box);
            containerPickupId = null; containerPickupTicks = 0;
            pathFollower.reset();
            return false;
        }
        Vec3 dpos = box.position();
        if (bot.position().distanceTo(dpos) > 1.2) {
            pathFollower.chase(dpos, dpos);
            bot.setSprinting(true);
            return true;
        }
        pathFollower.reset();
        maybeDeclutter();
        return true;
    }

    private ItemEntity findNearbyContainerDrop() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(14.0),
                e -> e.isAlive() && !e.hasPickUpDelay() && !ownJunkDrops.contains(e.getUUID())
                        && isRegearContainer(e.getItem()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    // Ender chests and shulker boxes.
    private static boolean isRegearContainer(ItemStack st) {
        if (st.isEmpty()) return false;
        if (st.is(Items.ENDER_CHEST)) return true;
        // Shulker boxes are recognised through the block the item places.
        return st.getItem() instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock;
    }

    private ItemEntity findNearbyDrop() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(16.0),
                e -> e.isAlive() && !e.hasPickUpDelay() && !ownJunkDrops.contains(e.getUUID()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    /**
     * Verify-mode comparison and mismatch counters shared by all bots.
     */
    static final AtomicLong FFA_VERIFY_RUNS = new AtomicLong();
    static final AtomicLong FFA_VERIFY_BAD = new AtomicLong();

    /**
     * True if any living, non-spectating, non-allied other player is within r blocks; creative
     * players are ignored under the setting.
     */
    private boolean enemyWithin(double r) {
        String name = botName;
        EffectiveSettings es = EffectiveSettings.of(name);
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(name);
        for (ServerPlayer p : this.server.getPlayerList().getPlayers()) {
            if (this.bot.distanceTo(p) > r || !p.isAlive() || p.isSpectator()) {
                continue;
            }
            if (es.ignoreCreative() && p.isCreative()) {
                continue;
            }
            if (p == this.bot) {
                continue;
            }
            if (p.getScoreboardName().equals(name)) {
                continue;
            }
            if (myTeam != null && TeamManager.isAlliedWithBot(name, p.getScoreboardName())) {
                continue;
            }
            return true;
        }
        return false;
    }

    // Non-player revenge target (mob/animal); cleared once it dies.
    private LivingEntity resolveMobRevenge() {
        if (this.revengeMobTarget == null) {
            return null;
        }
        if (!this.revengeMobTarget.isAlive()) {
            this.revengeMobTarget = null;
            return null;
        }
        return this.revengeMobTarget;
    }

    /**
     * A recent hitter replaces the ordered target only in revenge mode, within 100 ticks of the
     * hit, within 8 blocks, and when it is neither the ordered target nor an ally.
     */
    private ServerPlayer recentHitter(EffectiveSettings es, ServerPlayer ordered) {
        String name = this.botName;
        TeamManager.BotTeam team = TeamManager.getTeamForBot(name);
        boolean rev = team != null ? team.isRevengeMode() : es.revengeMode();
        if (!rev) {
            return null;
        }
        if (!(this.bot.getLastHurtByMob() instanceof ServerPlayer)) {
            return null;
        }
        ServerPlayer hitter = (ServerPlayer) this.bot.getLastHurtByMob();
        if (hitter == ordered || hitter == this.bot) {
            return null;
        }
        if (this.bot.tickCount - this.bot.getLastHurtByMobTimestamp() > 100) {
            return null;
        }
        if (!hitter.isAlive() || hitter.isSpectator()) {
            return null;
        }
        if (es.ignoreCreative() && hitter.isCreative()) {
            return null;
        }
        if (hitter.distanceToSqr(this.bot) > 64.0) {
            return null;
        }
        if (TeamManager.isAlliedWithBot(name, hitter.getScoreboardName())) {
            return null;
        }
        return hitter;
    }

    private ServerPlayer resolveRevenge(EffectiveSettings es) {
        if (this.revengeTargetName == null) {
            return null;
        }
        // A player who is not alive returns null but keeps the stored name; the spectator,
        // creative and ally cases clear it.
        ServerPlayer sp = BotManager.resolveOtherPlayerByName(this.server, this.bot, this.revengeTargetName);
        if (sp == null || sp.isSpectator()) {
            this.revengeTargetName = null;
            return null;
        }
        if (es.ignoreCreative() && sp.isCreative()) {
            this.revengeTargetName = null;
            return null;
        }
        if (!sp.isAlive()) {
            return null;
        }
        if (TeamManager.isAlliedWithBot(this.botName, sp.getScoreboardName())) {
            this.revengeTargetName = null;
            return null;
        }
        return sp;
    }

    /**
     * The pinned target, unless a named player is clearly closer.
     */
    private ServerPlayer resolveSpecificTeamTarget(TeamManager.BotTeam team, EffectiveSettings es, String botName) {
        return this.shareOrCloser(this.pinnedTarget(es, botName), this.nearestPlayer(team.getTargetNames(), es, botName));
    }

    /**
     * Team-mode nearest candidate weighed against a revenge target; other modes give none.
     */
    private ServerPlayer nearestTeamTarget(TeamManager.BotTeam team, EffectiveSettings es, String name) {
        return switch (team.getMode()) {
            case SPECIFIC -> this.nearestPlayer(team.getTargetNames(), es, name);
            case SPECIFIC_TEAMS -> this.nearestFromTargetTeams(team.getName(), team.getTargetTeamNames(), es);
            default -> null;
        };
    }

    /**
     * Assigned target by name, trying non-bot players first, returned only if alive, not
     * spectating and not allied.
     */
    private ServerPlayer pinnedTarget(EffectiveSettings es, String name) {
        String pinned = TeamManager.getAssignedTarget(name);
        if (pinned == null) {
            return null;
        }
        ServerPlayer sp = BotManager.resolveNonBotPlayerByName(this.server, pinned);
        if (sp == null) {
            sp = BotManager.resolveOtherPlayerByName(this.server, this.bot, pinned);
        }
        if (sp == null || !sp.isAlive() || sp.isSpectator()) {
            return null;
        }
        if (es.ignoreCreative() && sp.isCreative()) {
            return null;
        }
        if (!TeamManager.isAlliedWithBot(name, sp.getScoreboardName())) {
            return sp;
        }
        return null;
    }

    // Name of the nearest player that last won over the shared/revenge target (for hysteresis).
    private String closerThanShare;
    private String closerThanRevenge;

    /**
     * Without both a share and a different nearest player, whichever exists wins and the
     * hysteresis name clears.
     */
    private ServerPlayer shareOrCloser(ServerPlayer share, ServerPlayer nearest) {
        if (share == null || nearest == null || nearest == share) {
            this.closerThanShare = null;
            return share != null ? share : nearest;
        }
        return this.closerWins(share, nearest, false) ? nearest : share;
    }

    /**
     * The nearest player wins if within 4.5 blocks and 3 blocks closer, or 12 blocks closer
     * anywhere; after winning, the margins drop to 1 and 6. Example: preferred at 10, nearest at 4
     * wins because 10 > 7.
     */
    private boolean closerWins(ServerPlayer preferred, ServerPlayer nearest, boolean revenge) {
        double dPref = this.bot.distanceTo(preferred);
        double dNear = this.bot.distanceTo(nearest);
        String name = nearest.getScoreboardName();
        boolean was = name.equals(revenge ? this.closerThanRevenge : this.closerThanShare);
        // A player that already won needs a smaller margin to keep winning.
        boolean closer = (dNear <= 4.5 && dPref > dNear + (was ? 1.0 : 3.0))
                || dPref > dNear + (was ? 6.0 : 12.0);
        if (revenge) {
            this.closerThanRevenge = closer ? name : null;
        } else {
            this.closerThanShare = closer ? name : null;
        }
        return closer;
    }

    /**
     * Per-tick cache of the online players that match a target-name set.
     */
    private static final class NameMatches {
        /**
         * Cache keyed by the allowed set or ALL, cleared when the server tick or the online count
         * changes.
         */
        private static final HashMap<Object, List<ServerPlayer>> BY_LIST = new HashMap<>();
        private static final Object ALL = new Object();
        private static long tick = Long.MIN_VALUE;
        private static int players = -1;

        static List<ServerPlayer> of(MinecraftServer server, Set<String> allowed) {
            List<ServerPlayer> online = server.getPlayerList().getPlayers();
            long now = server.getTickCount();
            if (now != tick || online.size() != players) {
                BY_LIST.clear();
                tick = now;
                players = online.size();
            }
            Object key = allowed == null ? ALL : allowed;
            List<ServerPlayer> hit = BY_LIST.get(key);
            if (hit == null) {
                hit = new ArrayList<>();
                for (ServerPlayer p : online) {
                    String pName = p.getScoreboardName();
                    // Skip a player tagged "tellarix" unless the allowed set names it, and skip
                    // anyone not named when a set is given. With no set, every untagged player
                    // matches.
                    if (McCompat.tags(p).contains("tellarix")
                            && (allowed == null || !TeamManager.targetNamesContains(allowed, pName))
                            || allowed != null && !TeamManager.targetNamesContains(allowed, pName)) {
                        continue;
                    }
                    hit.add(p);
                }
                // Keyed by a copy so later changes to the caller's set do not alter the key;
                // lookups with an equal set still match.
                BY_LIST.put(allowed == null ? ALL : new HashSet<>(allowed), hit);
            }
            return hit;
        }
    }

    /**
     * Verify mode compares the cached and direct scans, logs at most 50 mismatches and trusts the
     * direct one.
     */
    private ServerPlayer nearestPlayer(Set<String> allowed, EffectiveSettings es, String botName) {
        ServerPlayer shortWay = nearestPlayer(allowed, es, botName, true);
        if (MaceDiveForecast.VERIFY) {
            ServerPlayer longWay = nearestPlayer(allowed, es, botName, false);
            FFA_VERIFY_RUNS.incrementAndGet();
            if (shortWay != longWay && FFA_VERIFY_BAD.incrementAndGet() <= 50L) {
                TellaRix.LOGGER.warn("[PassVerify] MISMATCH team target of {}: "
                        + "short way {}, long way {}", botName,
                        shortWay == null ? null : shortWay.getScoreboardName(),
                        longWay == null ? null : longWay.getScoreboardName());
            }
            return longWay;
        }
        return shortWay;
    }

    private ServerPlayer nearestPlayer(Set<String> allowed, EffectiveSettings es, String botName, boolean shared) {
        ServerPlayer best = null;
        double bestPriority = Double.MAX_VALUE;
        boolean ignoreCreative = es.ignoreCreative();
        TeamManager.BotTeam myTeam = TeamManager.getTeamForBot(botName);
        for (ServerPlayer p : shared ? NameMatches.of(this.server, allowed) : this.server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) {
                continue;
            }
            if (ignoreCreative && p.isCreative()) {
                continue;
            }
            String pName = p.getScoreboardName();
            // The cached list already applied the name and tag filters.
            if (!shared) {
                if (McCompat.tags(p).contains("tellarix")
                        && (allowed == null || !TeamManager.targetNamesContains(allowed, pName))) {
                    continue;
                }
                if (allowed != null && !TeamManager.targetNamesContains(allowed, pName)) {
                    continue;
                }
            }
            if (myTeam != null && TeamManager.isAlliedWithBot(botName, pName)) {
                continue;
            }
            double priority = targetPriority(p);
            if (!(priority < bestPriority)) {
                continue;
            }
            bestPriority = priority;
            best = p;
        }
        return best;
    }

    private ServerPlayer nearestFromTargetTeams(String ownTeamName, Set<String> targetTeamNames, EffectiveSettings es) {
        if (targetTeamNames == null || targetTeamNames.isEmpty()) {
            return null;
        }
        String selfName = this.botName;
        // Nearest by priority among living players of the target teams, excluding the own team and
        // allies.
        return this.server.getPlayerList().getPlayers().stream().filter(p -> p.isAlive() && !p.isSpectator()).filter(p -> !p.getScoreboardName().equals(selfName)).filter(p -> !es.ignoreCreative() || !p.isCreative()).filter(p -> {
            TeamManager.BotTeam targetTeam = TeamManager.getTeamForMember(p.getScoreboardName());
            if (targetTeam == null) {
                return false;
            }
            if (targetTeam.getName().equals(ownTeamName)) {
                return false;
            }
            if (TeamManager.isAlliedWithBot(selfName, p.getScoreboardName())) {
                return false;
            }
            return targetTeamNames.contains(targetTeam.getName());
        }).min(Comparator.comparingDouble(p -> this.targetPriority(p))).orElse(null);
    }

    /**
     * Lower is better: distance minus 20 for eating or drinking, minus 10 at 6 health or below.
     * Example: an eating player 12 blocks away scores -8 and beats a low-health one 5 blocks away
     * at -5.
     */
    private double targetPriority(ServerPlayer p) {
        double score = this.bot.distanceTo(p);
        if (p.isUsingItem()) {
            ItemStack used = p.getUseItem();
            boolean isConsuming = used.get(DataComponents.FOOD) != null || used.is(Items.POTION);
            if (isConsuming) {
                score -= 20.0;
            }
        }
        if (p.getHealth() <= 6.0f) {
            score -= 10.0;
        }
        return score;
    }

    // Straight-line aim angles from the last aim update
    private float straightYaw = 0.0f;
    private float straightPitch = 0.0f;

    // Feint state machine
    private int feintTimer = 0;
    private int feintCooldown = 0;
    private int feintDir = 0;

    /**
     * Turns only head yaw, at most 32 degrees per tick, and sets pitch directly; body yaw is left
     * alone.
     */
    private void lookAtTarget() {
        if (this.target == null) {
            return;
        }
        float[] angles = BotMath.overheadSafeAngles(this.bot.getYHeadRot(),
                this.target.getX() - this.bot.getEyePosition().x, this.target.getEyeY() - this.bot.getEyeY(),
                this.target.getZ() - this.bot.getEyePosition().z);
        this.bot.setXRot(angles[1]);
        float headYaw = BotMath.smoothYawToward(this.bot.getYHeadRot(), angles[0], 32.0f);
        this.bot.setYHeadRot(BotMath.wrapDegrees(headYaw));
    }

    /**
     * Stores straight angles for pickSwingRotation, then either snaps onto the target after a
     * swing or turns smoothly while setting strafe impulses.
     */
    private void aimAtTarget() {
        float[] angles = BotMath.getAngles(this.bot.getEyePosition().x, this.bot.getEyePosition().y, this.bot.getEyePosition().z, this.target.getX(), this.target.getEyeY(), this.target.getZ());
        float yaw = angles[0];
        float pitch = angles[1];

        this.straightYaw = yaw;
        this.straightPitch = pitch;

        if (this.pendingAttack) {
            // Snap directly to the target on the attack tick so the swing hits
            this.bot.setYRot(yaw);
            this.bot.setXRot(pitch);
            this.bot.setYHeadRot(yaw);
            this.bot.setYBodyRot(yaw);
            // On the tick after a swing, forward impulse is full with optional combo strafe.
            this.meleeForwardImpulse = 1.0f;
            // strafeInCombo: nudge laterally on the attack tick; otherwise pure forward.
            this.meleeStrafeImpulse = EffectiveSettings.of(this.botName).strafeInCombo() ? this.strafeController.attackTickStrafe() : 0.0f;
            this.pendingAttack = false;
        } else {
            EffectiveSettings es = EffectiveSettings.of(this.botName);
            // Between swings, the strafe controller's yaw offset splits movement into forward and
            // strafe parts.
            float baseAngle = (float) es.difficultyParams().strafeAngle;
            float strafeAngleDeg = this.strafeController.getYawOffset(this.tickCount, baseAngle);
            float rad = (float) Math.toRadians(strafeAngleDeg);
            this.meleeForwardImpulse = (float) Math.cos(rad);
            this.meleeStrafeImpulse = (float) Math.sin(rad);
            float[] held = BotMath.overheadSafeAngles(this.bot.getYHeadRot(),
                    this.target.getX() - this.bot.getEyePosition().x, this.target.getEyeY() - this.bot.getEyeY(),
                    this.target.getZ() - this.bot.getEyePosition().z);
            float lookYaw = BotMath.smoothYawToward(this.bot.getYHeadRot(), held[0], 32.0f);
            lookYaw = BotMath.wrapDegrees(lookYaw);
            this.bot.setYRot(lookYaw);
            this.bot.setYHeadRot(lookYaw);
            this.bot.setYBodyRot(lookYaw);
            this.bot.setXRot(held[1]);
        }
    }

    private static final int FEINT_DURATION_MIN = 3;
    private static final int FEINT_DURATION_MAX = 6;
    private static final int FEINT_COOLDOWN = 25;

    private static final int CART_SPACE_TICKS = 30;
    private static final double CART_SPACE_DIST = 5.0;

    // Movement through the wall guard; a broken shield slows the forward push.
    private void meleeMove(String name, float forward, float strafe) {
        float[] m = MeleeWallGuard.deflect(this.bot, forward, strafe);
        // Example: forward 1.0 becomes 0.45 with a broken shield; backward input is not scaled.
        if (this.shieldBrokenNow && m[0] > 0.0f) {
            m[0] *= 0.45f;
        }
        BotCommands.setMovement(this.server, name, m[0], m[1]);
    }

    // Backs off unless a wall or lava is behind; returns whether it moved.
    private boolean meleeBack(String name) {
        // A zeroed backward input means a wall behind.
        if (MeleeWallGuard.deflect(this.bot, -1.0f, 0.0f)[0] == 0.0f) {
            return false;
        }
        if (this.lavaBehind() < LAVA_KB_REACH) {
            return false;
        }
        BotCommands.moveBackward(this.server, name);
        return true;
    }

    /**
     * Lava guard tuning: 4-block knockback reach, push strengths, a 6-block guard range (36
     * squared) and a 2-block crit clearance.
     */
    private static final double LAVA_KB_REACH = 4.0;
    private static final double LAVA_AWAY_PUSH = 1.5;
    private static final double LAVA_CIRCLE_PUSH = 2.0;
    private static final double LAVA_GUARD_RANGE_SQR = 36.0;
    private static final double LAVA_CRIT_CLEAR = 2.0;
    private final LavaRisk lavaRisk = new LavaRisk();

    /**
     * Final movement adjustment that keeps the bot from being knocked or walking into lava.
     */
    private void lavaFinal() {
        // Skips whenever other controllers own movement or the bot cannot be knocked into lava.
        if (this.target == null
                || BotSettings.movementFrozen
                || this.bot.isInWater() || this.bot.isInLava()
                || this.bot.isPassenger() || this.bot.isFallFlying()
                || this.bot.isBlocking()
                || this.spearBrace.active()
                || this.specialExecuting || this.cpvpMode) {
            return;
        }
        if (this.bot.distanceToSqr(this.target) > LAVA_GUARD_RANGE_SQR) {
            return;
        }
        this.lavaRisk.update(this.bot);
        if (!this.lavaRisk.any()) {
            return;
        }
        BotPlayerActionPack ap = Internals.get().actionPack(this.bot);
        if (ap == null) {
            return;
        }
        // In the air the input can only lean toward the target, done only with lava on the
        // knockback line.
        if (!this.bot.onGround()) {
            // Airborne with lava on the knockback line: push the input toward the target.
            if (this.lavaBehind() >= LAVA_KB_REACH) {
                return;
            }
            double dxAir = this.target.getX() - this.bot.getX();
            double dzAir = this.target.getZ() - this.bot.getZ();
            double lenAir = Math.sqrt(dxAir * dxAir + dzAir * dzAir);
            if (lenAir < 0.001) {
                return;
            }
            double yawAir = Math.toRadians(this.bot.getYRot());
            double sinAir = Math.sin(yawAir);
            double cosAir = Math.cos(yawAir);
            // Projects the unit direction to the target onto the bot's facing: forward (-sin yaw,
            // cos yaw), strafe axis (cos yaw, sin yaw). Example: yaw 0 with the target due +z
            // gives forward 1, strafe 0.
            ap.setForward((float) ((-sinAir * dxAir + cosAir * dzAir) / lenAir));
            ap.setStrafing((float) ((cosAir * dxAir + sinAir * dzAir) / lenAir));
            return;
        }
        float f = ap.getForward();
        float s = ap.getStrafing();
        // With no input and no lava behind, nothing needs steering.
        if (f == 0f && s == 0f && this.lavaBehind() >= LAVA_KB_REACH) {
            return;
        }
        float[] l = this.lavaSteer(f, s);
        if (l[0] == f && l[1] == s) {
            return;
        }
        // Steered input still passes the wall guard.
        float[] m = MeleeWallGuard.deflect(this.bot, l[0], l[1]);
        ap.setForward(m[0]);
        ap.setStrafing(m[1]);
    }

    /**
     * Distance to lava along the knockback line (away from the target), or infinity when there is none.
     */
    private double lavaBehind() {
        if (this.target == null) {
            return Double.POSITIVE_INFINITY;
        }
        this.lavaRisk.update(this.bot);
        if (!this.lavaRisk.any()) {
            return Double.POSITIVE_INFINITY;
        }
        // The knockback line points from the target through the bot.
        double kx = this.bot.getX() - this.target.getX();
        double kz = this.bot.getZ() - this.target.getZ();
        double kl = Math.sqrt(kx * kx + kz * kz);
        if (kl < 0.001) {
            return Double.POSITIVE_INFINITY;
        }
        return this.lavaRisk.alongLine(this.bot, kx / kl, kz / kl, LAVA_KB_REACH);
    }

    /**
     * Bends the movement input away from nearby lava. Returns {forward, strafe};
     * input unchanged means no steering.
     */
    private float[] lavaSteer(float forward, float strafe) {
        float[] same = {forward, strafe};
        if (this.target == null) {
            return same;
        }
        this.lavaRisk.update(this.bot);
        if (!this.lavaRisk.any()) {
            return same;
        }
        // Starts from a push away from nearby lava, in world space.
        double[] away = this.lavaRisk.away(this.bot);
        double sx = away[0] * LAVA_AWAY_PUSH;
        double sz = away[1] * LAVA_AWAY_PUSH;
        double yaw = Math.toRadians(this.bot.getYRot());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double lx = Math.cos(yaw);
        double lz = Math.sin(yaw);
        // Current input rotated into world space.
        double mx = fx * forward + lx * strafe;
        double mz = fz * forward + lz * strafe;
        double kx = this.bot.getX() - this.target.getX();
        double kz = this.bot.getZ() - this.target.getZ();
        double kl = Math.sqrt(kx * kx + kz * kz);
        if (kl > 0.001) {
            kx /= kl;
            kz /= kl;
            // Lava on the knockback line: circle sideways, slightly toward the target.
            // Side: away from the lava, else the way the input already leans.
            double behind = this.lavaRisk.alongLine(this.bot, kx, kz, LAVA_KB_REACH);
            if (behind < LAVA_KB_REACH) {
                // Perpendicular to the knockback line; its sign is chosen away from lava, or along
                // the current input when lava lies nearly straight behind.
                double px = -kz;
                double pz = kx;
                double side = away[0] * px + away[1] * pz;
                if (Math.abs(side) < 0.05) {
                    side = mx * px + mz * pz;
                }
                if (side < 0) {
                    px = -px;
                    pz = -pz;
                }
                // Example: lava 1 block behind gives urgency 0.75, so the sideways push is scaled
                // by 0.75 × 2.0 = 1.5, bent slightly toward the target.
                double urgency = 1.0 - behind / LAVA_KB_REACH;
                sx += (px - kx * 0.5) * urgency * LAVA_CIRCLE_PUSH;
                sz += (pz - kz * 0.5) * urgency * LAVA_CIRCLE_PUSH;
            }
        }
        if (sx * sx + sz * sz < 0.0001) {
            return same;
        }
        double nx = mx + sx;
        double nz = mz + sz;
        double f = nx * fx + nz * fz;
        double s = nx * lx + nz * lz;
        // Rescales so the larger component is at most 1, keeping direction.
        double big = Math.max(Math.abs(f), Math.abs(s));
        if (big > 1.0) {
            f /= big;
            s /= big;
        }
        return new float[]{(float) f, (float) s};
    }

    /**
     * Close-range movement: feints, combo spacing and strafing, and w-tap sprint control.
     */
    private void updateCombatMovement(boolean blocking) {
        double dist = this.bot.distanceTo(this.target);
        float charge = this.bot.getAttackStrengthScale(0.0f);
        boolean wtapping = this.wTap.shouldStopSprint(charge);
        String name = this.botName;
        if (this.feintCooldown > 0) {
            --this.feintCooldown;
        }

        float targCharge = this.target instanceof Player tp ? tp.getAttackStrengthScale(0.0f) : 0.0f;
        // Lava behind within 4 blocks or any lava within 2 blocks cancels feints.
        boolean lavaClose = this.lavaBehind() < LAVA_KB_REACH
                || this.lavaRisk.nearest(this.bot) < LAVA_CRIT_CLEAR;

        // Feint: briefly drop out of sprint to bait the target into swinging early.
        // Lava close cancels any feint in progress.
        if (lavaClose) {
            this.feintTimer = 0;
        }
        if (this.feintTimer > 0) {
            --this.feintTimer;
            switch (this.feintDir) {
                case -1:
                    BotCommands.moveLeft(this.server, name);
                    break;
                case 1:
                    BotCommands.moveRight(this.server, name);
                    break;
                default:
                    BotCommands.moveBackward(this.server, name);
                    break;
            }
            this.bot.setSprinting(false);
            return;
        }

        // Start a new feint: mid-charge, target not already charging, random chance
        if (!lavaClose && this.feintCooldown <= 0 && dist <= this.attackRange && charge >= 0.3f && charge <= 0.6f && targCharge < 0.5f) {
            // Feints only within reach, at mid charge (0.3 to 0.6) and with the target's charge
            // under 0.5; the roll decides.
            if (EffectiveSettings.of(this.botName).roll()) {
                this.feintTimer = 3 + RNG.nextInt(4); // 3-6 ticks
                this.feintCooldown = 25;
                this.feintDir = RNG.nextInt(3) - 1; // -1=left, 0=back, 1=right
                return;
            }
        }

        if (this.inCombo) {
            // A w-tap during a combo backs off from an aggressive opponent, otherwise stands.
            if (wtapping) {
                // Back off from an aggressive opponent, otherwise hold ground.
                if (this.opponentAggressive()) {
                    this.meleeBack(name);
                } else {
                    BotCommands.setMovement(this.server, name, 0.0f, 0.0f);
                }
                this.bot.setSprinting(false);
            } else {
                // forward W only when out of close range
                float fwd = dist > 2.7 ? 1.0f : 0.0f;
                float side = 0.0f;
                // Combo strafe uses a 34-degree oscillation scaled by 0.55; inside 2.7 blocks a
                // little forward keeps contact.
                if (EffectiveSettings.of(this.botName).strafeInCombo()) {
                    float rad = (float) Math.toRadians(this.strafeController.getYawOffset(this.tickCount, 34.0f));
                    side = (float) Math.sin(rad) * 0.55f;
                    if (fwd == 0.0f) {
                        fwd = Math.abs((float) Math.cos(rad)) * 0.25f;
                    }
                }
                this.meleeMove(name, fwd, side);
                this.bot.setSprinting(!blocking);
            }
        } else {
            this.meleeMove(name, this.meleeForwardImpulse, this.meleeStrafeImpulse);
            // Sprint unless w-tapping or blocking.
            this.bot.setSprinting(!wtapping && !blocking);
        }
    }

    private final BrainLanes.Slot pureKitSlot = new BrainLanes.Slot();

    /** records the tick when driving; returns the flag unchanged */
    private boolean idleNav(boolean driving) {
        // Marks this tick as navigation-driven for the next tick's reset checks.
        if (driving) idleNavTick = tickCount;
        return driving;
    }
    /** stop using a shield held in the main hand and clear the hold counter */
    private void releaseHotbarShield() {
        // Only lowers a shield that this hold raised in the main hand.
        if (shieldHoldTicks > 0 && bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        shieldHoldTicks = 0;
    }

    private static final int WIND_CHARGE_RESERVE = 32;
    private static final int WIND_CHARGE_RODS_PER_CHECK = 4;
    private static final double CRIT_JUMP_REACH = 2.5;

    /** pure-sword kit: no mace/elytra/ender crystal/anchor/TNT-cart; re-checked every 10 ticks */
    private boolean pureSwordKit() {
        if (pureKitSlot.due(bot, 10)) pureSwordKit = isPureSwordKit();
        return pureSwordKit;
    }

    /**
     * Any elytra, mace, crystal, anchor or TNT cart disqualifies.
     */
    private boolean isPureSwordKit() {
        if (bot.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return false;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.is(Items.MACE) || s.is(Items.ELYTRA) || s.is(Items.END_CRYSTAL)
                    || s.is(Items.RESPAWN_ANCHOR) || s.is(Items.TNT_MINECART)) return false;
        }
        return true;
    }

    /** target is actively consuming food or a potion */
    private boolean targetIsEating() {
        if (target != null && target.isUsingItem()) {
            ItemStack used = target.getUseItem();
            return used.get(DataComponents.FOOD) != null || used.is(Items.POTION);
        }
        return false;
    }

    /**
     * run an approach with nav preferred; build lets the path follower build while it runs. Sprint is dropped
     * afterwards if the path follower is in careful mode.
     */
    private boolean viaNav(BooleanSupplier walk) { return viaNav(walk, false); }
    /**
     * Navigation is preferred and building allowed only for the call; the finally block restores
     * both even on exception.
     */
    private boolean viaNav(BooleanSupplier walk, boolean build) {
        pathFollower.preferNav(true);
        pathFollower.mayBuild(build);
        try {
            return walk.getAsBoolean();
        } finally {
            pathFollower.preferNav(false);
            pathFollower.mayBuild(false);
            if (pathFollower.careful()) {
                bot.setSprinting(false);
                BotCommands.setSprinting(server, bot.getScoreboardName(), false);
            }
        }
    }

    private boolean hasFoodInInventory() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && st.get(DataComponents.FOOD) != null) return true;
        }
        // The offhand counts too.
        return bot.getOffhandItem().get(DataComponents.FOOD) != null;
    }

    /** target is a player with at least two empty armor slots */
    private boolean targetArmorMissing(LivingEntity e) {
        if (!(e instanceof Player)) return false;
        int empty = 0;
        if (e.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) empty++;
        if (e.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) empty++;
        if (e.getItemBySlot(EquipmentSlot.LEGS).isEmpty()) empty++;
        if (e.getItemBySlot(EquipmentSlot.FEET).isEmpty()) empty++;
        return empty >= 2;
    }

    /** low target, low bot with an offhand totem, target close: trade HP for the kill */
    private boolean totemSacrificeActive(LivingEntity t) {
        // Example: target at 5 health, bot at retreat health with a totem, within reach plus 3:
        // healing and pearling stop to go for the kill.
        return t != null && t.isAlive() && t.getHealth() <= 6.0F
                && bot.getHealth() <= effectiveSettings.retreatHp(bot)
                && offhandManager.hasTotemInOffhand()
                && bot.distanceTo(t) <= attackRange + 3.0;
    }

    /** charge at which a combo hit fires; later against high-ping targets, capped at 1.0 */
    private float comboFireAt() {
        // Example: boost 0.05 and a high-ping target give 1.03, capped to 1.0.
        float at = 0.9F + comboCadenceBoost + (targetHighPing ? 0.08F : 0.0F);
        return Math.min(at, 1.0F);
    }

    /** hit-select: hold the swing for a few ticks while the opponent's own swing is about to land */
    private boolean shouldHoldSwing() {
        if (!hitSelectThisCycle) return false;
        // Holding is capped at 4 ticks plus jitter per cycle.
        if (hitSelectHold >= 4 + jrJitter) return false;
        if (target instanceof Player tp) {
            boolean imminent = tp.getAttackStrengthScale(0) >= 0.85F;
            // Holds while the target's swing is nearly ready, or always against a jump resetter,
            // within reach plus 0.2.
            return (imminent || oppJumpResets >= 2) && bot.distanceTo(target) <= attackRange + 0.2;
        }
        return false;
    }

    /** per-tick target velocity from position deltas, smoothed; cached for the current tick */
    private Vec3 targetVelocity() {
        if (fleeLastTick == tickCount && fleeLastTarget == target) return fleeVel;
        Vec3 now = target.position();
        if (fleeLastPos != null && fleeLastTarget == target && tickCount > fleeLastTick) {
            // Divides by elapsed ticks so a skipped tick does not double the step.
            Vec3 step = now.subtract(fleeLastPos).scale(1.0 / (tickCount - fleeLastTick));
            // ignore teleport-sized jumps
            if (step.horizontalDistanceSqr() > 4.0) step = Vec3.ZERO;
            // Half old estimate, half new step. Example: old 0.2 and new 0.4 give 0.3.
            fleeVel = fleeVel.scale(0.5).add(step.scale(0.5));
        } else {
            // A new target starts from zero.
            fleeVel = Vec3.ZERO;
        }
        fleeLastPos = now;
        fleeLastTarget = target;
        fleeLastTick = tickCount;
        return fleeVel;
    }

    /** target moves horizontally away from the bot */
    private boolean targetFleeing() {
        if (target == null) return false;
        Vec3 tv = targetVelocity();
        double sp = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        // Fleeing needs at least 0.12 horizontal speed within 60 degrees of straight away (cosine
        // over 0.5).
        if (sp < 0.12) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.01) return false;
        return (tv.x * dx + tv.z * dz) / (sp * len) > 0.5;
    }

    private boolean targetFinishable() {
        // Finishable means at most 10 health plus absorption and fleeing.
        return target != null && target.getHealth() + target.getAbsorptionAmount() <= 10.0F && targetFleeing();
    }

    /** cobweb in the block at the target's feet */
    private boolean targetIsInWeb() {
        if (target == null) return false;
        // Only the block at the target's feet is checked.
        BlockPos pos = BlockPos.containing(target.getX(), target.getY(), target.getZ());
        return bot.level().getBlockState(pos).is(Blocks.COBWEB);
    }

    private boolean botIsInWeb() {
        return WebDetect.touchingWeb(bot);
    }

    /** scaled reaction delay for the current cycle */
    private int rollReactionDelay() {
        return EffectiveSettings.of(botName).difficultyParams().rollReactionTicks(RNG);
    }

    /** charge reached the threshold and the rolled reaction delay has elapsed */
    private boolean readyToFire(float charge, float threshold) {
        // The delay is rolled once when charge first reaches the threshold. Example: a roll of 2
        // fires on the third ready tick.
        if (charge < threshold) {
            return false;
        }
        if (reactionCountdown == -1) {
            reactionCountdown = rollReactionDelay();
        }
        if (reactionCountdown > 0) {
            reactionCountdown--;
            return false;
        }
        reactionCountdown = -1;
        return true;
    }

    /** straight aim, or a jittered miss rotation by the difficulty's miss chance */
    private float[] pickSwingRotation(EffectiveSettings es) {
        float yaw = straightYaw;
        float pitch = straightPitch;
        // Miss chance from difficulty; a miss jitters yaw by up to 8 and pitch by up to 6 degrees,
        // pitch clamped to ±90.
        float p = (float) es.difficultyParams().missChance;
        swingIsMiss = false;
        if (p <= 0 || RNG.nextFloat() >= p) return new float[]{yaw, pitch};
        swingIsMiss = true;
        float yawOff = (RNG.nextFloat() - 0.5f) * 16f;
        float pitOff = (RNG.nextFloat() - 0.5f) * 12f;
        return new float[]{BotMath.wrapDegrees(yaw + yawOff), Math.max(-90, Math.min(90, pitch + pitOff))};
    }

    /** sprint off before a crit, both locally and through the command path */
    private void sprintOffForCrit() {
        bot.setSprinting(false);
        BotCommands.setSprinting(server, botName, false);
    }

    private double adaptiveScore = 0.0;

    /** ADAPTIVE play style: resolve a concrete style from the target's movement and the fight state */
    private void updateAdaptiveStyle(LivingEntity target) {
        String name = botName;
        // Only for bots whose configured style is ADAPTIVE.
        if (BotSettings.playStyleFor(name) != BotSettings.PlayStyle.ADAPTIVE) return;
        if (target == null) return;
        double signal = 0.0;
        double dx = bot.getX() - target.getX(), dz = bot.getZ() - target.getZ();
        double len = Math.hypot(dx, dz);
        if (len > 0.01) {
            Vec3 v = target.getDeltaMovement();
            // Closing speed toward the bot; more than 0.1 raises the signal, less than -0.1 lowers
            // it.
            double closing = (v.x * dx + v.z * dz) / len;
            if (closing > 0.1) signal += 1; else if (closing < -0.1) signal -= 1;
        }
        if (comboLockHits > 0) signal += 0.8;
        if (targetIsEating()) signal -= 1.2;

        // Slow moving average keeping 97 percent of the old score each tick.
        adaptiveScore = adaptiveScore * 0.97 + signal * 0.03;

        // falling behind on HP or locked in a combo: play SAFE
        float botHp = bot.getHealth();
        float targetHp = target.getHealth();
        BotSettings.PlayStyle resolved;
        // Losing means 12 health or less, 6 behind the target, or combo-locked.
        boolean losing = botHp <= 12f || botHp + 6f < targetHp || comboLockHits >= 3;
        if (losing) resolved = BotSettings.PlayStyle.SAFE;
        else if (adaptiveScore > 0.2) resolved = BotSettings.PlayStyle.AGGRESSIVE;
        else if (adaptiveScore < -0.2) resolved = BotSettings.PlayStyle.AGGRESSIVE;
        else resolved = BotSettings.PlayStyle.DEFAULT;

        BotSettings.setAdaptiveResolved(name, resolved);
    }

    /** crit swing: aim, drop sprint, hit directly with crit particles when in reach */
    private void critSwingNow(EffectiveSettings es, LivingEntity target) {
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);
        bot.setYBodyRot(rot[0]);
        sprintOffForCrit();
        if (swingIsMiss) {
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
        } else {
            // The crit needs reach plus 1.0 and line of sight; a miss still animates.
            boolean inReach = bot.distanceTo(target) <= attackRange + 1.0 && bot.hasLineOfSight(target);
            if (inReach) {
                bot.attack(target);
                if (bot.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.5), target.getZ(), 14,
                            target.getBbWidth() * 0.4, target.getBbHeight() * 0.3, target.getBbWidth() * 0.4, 0.15);
                }
                bot.crit(target);
            }
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
        }
        // pendingAttack makes the next aim snap; w-tap, strafe and blockhit follow every swing.
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    /** normal swing: aim, then attack through the command path (a miss only swings) */
    private void orientAndSwing(EffectiveSettings es) {
        EquipmentSync.syncNow(bot);
        float[] rot = pickSwingRotation(es);
        bot.setYRot(rot[0]);
        bot.setXRot(rot[1]);
        bot.setYHeadRot(rot[0]);
        bot.setYBodyRot(rot[0]);
        if (swingIsMiss) {
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
        } else {
            // Normal hits go through the attack command path rather than attacking directly.
            BotCommands.attackOnce(server, botName);
        }
        pendingAttack = true;
        wTap.onAttack();
        strafeController.onAttack();
        afterAttackBlockhit();
    }

    /** gate on held item, facing, sight and reach, then run the chosen move */
    private void tryAttack(WeaponSelector.WeaponType weapon) {
        if (target == null) return;
        ItemStack heldItem = bot.getMainHandItem();
        WeaponSelector.WeaponType heldType = WeaponSelector.getType(heldItem);
        // Swords, axes, maces, tridents and an empty hand can swing.
        boolean meleeCapable = heldType == WeaponSelector.WeaponType.SWORD || heldType == WeaponSelector.WeaponType.AXE
                || heldType == WeaponSelector.WeaponType.MACE || heldType == WeaponSelector.WeaponType.EMPTY
                || heldItem.is(Items.TRIDENT);
        if (!meleeCapable) return;
        if (!isFacingTarget()) return;
        if (!bot.hasLineOfSight(target)) return;
        // Maces swing only when the smash bonus is allowed.
        if (weapon == WeaponSelector.WeaponType.MACE && !MaceSmashGates.botMayUseSmashFallBonus(bot)) return;
        EffectiveSettings esForAim = EffectiveSettings.of(botName);
        float charge = bot.getAttackStrengthScale(0.0F);
        swingReach.tick(charge, attackRange, esForAim.difficultyParams().reachFlips);
        // Out of reach cancels a pending crit jump.
        if (bot.distanceTo(target) > swingReach.get(attackRange)) {
            jumpedForCrit = false;
            return;
        }
        String name = botName;
        boolean targetInWeb = targetIsInWeb();
        Move move = decideMove(weapon, charge, esForAim);
        switch (move) {
            case AXE_FLICK:
                doAxeFlick(weapon, charge, name, esForAim, targetInWeb);
                break;
            case AXE_DISABLE:
                doAxeDisable(weapon, charge, name, esForAim, targetInWeb);
                break;
            case AUTO_CRIT:
                doAutoCrit(weapon, charge, name, esForAim, targetInWeb);
                break;
            case MIRROR_PUNISH:
                doMirrorPunish(weapon, charge, name, esForAim, targetInWeb);
                break;
            case ANSWER_SWING:
                doAnswerSwing(weapon, charge, name, esForAim, targetInWeb);
                break;
            case COMBO:
                doCombo(weapon, charge, name, esForAim, targetInWeb);
                break;
            case CRIT_PHASE2:
                doCritPhase2(weapon, charge, name, esForAim, targetInWeb);
                break;
            case SWEEP:
                doSweep(weapon, charge, name, esForAim, targetInWeb);
                break;
            case PIN_FLEEING:
                doPinFleeing(weapon, charge, name, esForAim, targetInWeb);
                break;
            case CRIT_JUMP:
                doCritJump(weapon, charge, name, esForAim, targetInWeb);
                break;
            case FALLBACK:
                doFallback(weapon, charge, name, esForAim, targetInWeb);
                break;
            default:
                break;
        }
    }

    private enum Move {
        AXE_FLICK,
        AXE_DISABLE,
        AUTO_CRIT,
        MIRROR_PUNISH,
        ANSWER_SWING,
        COMBO,
        CRIT_PHASE2,
        SWEEP,
        PIN_FLEEING,
        CRIT_JUMP,
        FALLBACK,
        /**
         * HOLD falls into the switch default and does nothing this tick.
         */
        HOLD
    }

    /** first hotbar slot holding an axe, or -1 */
    private int flickAxeSlot() {
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i)) == WeaponSelector.WeaponType.AXE) return i;
        }
        return -1;
    }

    /** pick this swing's move; checks run in priority order */
    private Move decideMove(WeaponSelector.WeaponType weapon, float charge, EffectiveSettings esForAim) {
        // Checks run from shield breaking through reactive windows and combo handling to crit
        // jumps, with FALLBACK when nothing else fits.
        if (weapon == WeaponSelector.WeaponType.SWORD && target.isBlocking() && axeController.seesShieldNow()
                && axeController.shouldDisableNow(charge, esForAim) && flickAxeSlot() >= 0) {
            return Move.AXE_FLICK;
        }
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()
                && axeController.shouldDisableNow(charge, esForAim)) {
            return Move.AXE_DISABLE;
        }
        // target stuck in a web while the bot is free: crit it
        if ((weapon == WeaponSelector.WeaponType.SWORD || weapon == WeaponSelector.WeaponType.AXE) && targetIsInWeb()
                && !botIsInWeb()) {
            inCombo = false;
            comboHitsLeft = 0;
            if (jumpedForCrit) return Move.CRIT_PHASE2;
            if (canAttemptCrit()) return Move.CRIT_JUMP;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && autoCritWindow > 0 && !inCombo && !jumpedForCrit
                && bot.onGround() && canAttemptCrit() && charge >= 0.95F) {
            return Move.AUTO_CRIT;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && mirrorPunishWindow > 0 && !inCombo && !jumpedForCrit
                && !target.isBlocking() && bot.onGround() && charge >= 0.95F) {
            return Move.MIRROR_PUNISH;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && answerSwingWindow > 0 && !inCombo && !jumpedForCrit
                && !target.isBlocking() && bot.onGround() && charge >= 0.95F) {
            return Move.ANSWER_SWING;
        }
        // being comboed: roll once per incoming chain whether to break it with a crit jump
        if (!jumpedForCrit && weapon == WeaponSelector.WeaponType.SWORD && fightState.beingCombod() && canAttemptCrit()) {
            // Rolled once per incoming combo count against accuracy.
            int chainNow = fightState.incomingComboHits();
            if (chainNow != uppercutRolledChain) {
                uppercutRolledChain = chainNow;
                uppercutThisChain = RNG.nextDouble() < effectiveSettings.difficultyParams().accuracy;
            }
            if (uppercutThisChain) {
                inCombo = false;
                comboHitsLeft = 0;
                return Move.CRIT_JUMP;
            }
        }
        if (!jumpedForCrit && targetFinishable()) {
            inCombo = false;
            comboHitsLeft = 0;
            if (canAttemptCrit()) return Move.CRIT_JUMP;
            if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && charge >= 0.95F) {
                return Move.PIN_FLEEING;
            }
        }
        if (inCombo && !jumpedForCrit) return Move.COMBO;
        if (jumpedForCrit) return Move.CRIT_PHASE2;
        // Called for its side effect: a started combo is chosen on the next decision.
        maybeStartCombo();
        // Two or more enemies within reach prefer a sweep.
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && countNearbyEnemies() >= 2) {
            return Move.SWEEP;
        }
        if (weapon == WeaponSelector.WeaponType.SWORD && bot.onGround() && charge >= 0.95F && targetFinishable()) {
            return Move.PIN_FLEEING;
        }
        // An axe against a blocker waits for the disable.
        if (weapon == WeaponSelector.WeaponType.AXE && target.isBlocking()) return Move.HOLD;
        if (canAttemptCrit()) return Move.CRIT_JUMP;
        return Move.FALLBACK;
    }

    /** sprint-hit that opens a combo; returns false when no opener fits */
    private boolean comboOpener(String name, EffectiveSettings esForAim) {
        // Cornered, at a ledge or rolled open: always sprint-hit into a combo. Otherwise no opener
        // when under 2 blocks unless very laggy, or at reach edge on high ping; a very laggy
        // target gets the hit without a combo.
        if (!targetCornered() && !targetAtLedge() && !openWithCombo()) {
            boolean veryLaggy = targetPingMs > 200;
            if (!(bot.distanceTo(target) >= 2.0) && !veryLaggy
                    || targetHighPing && bot.distanceTo(target) > attackRange - 0.3) {
                return false;
            }
            BotCommands.setMovement(server, name, 1.0F, 0.0F);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            if (!veryLaggy) {
                sprintHitHold = 2;
                releaseAfterHit = 3;
                inCombo = true;
                comboHitsLeft = 3 + RNG.nextInt(4);
            }
            return true;
        }
        BotCommands.setMovement(server, name, 1.0F, 0.0F);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        inCombo = true;
        comboHitsLeft = 3 + RNG.nextInt(4);
        return true;
    }

    /** consume this cycle's combo-open flag unless the target is lagging or nearly dead */
    private boolean openWithCombo() {
        if (comboOpenThisCycle && targetPingMs <= 200) {
            // Targets at 6 effective health or below keep the flag for a crit finish.
            if (target.getHealth() + target.getAbsorptionAmount() <= 6.0F) return false;
            comboOpenThisCycle = false;
            return true;
        }
        return false;
    }

    /**
     * Combos against targets over 200 ms ping are never started; lengths run 3 to 7 hits.
     */
    private boolean maybeStartCombo() {
        if (targetPingMs > 200) return false;
        if (shouldStartCombo()) {
            inCombo = true;
            comboHitsLeft = 3 + RNG.nextInt(5);
            return true;
        }
        return false;
    }
    private boolean comboShieldLock() {
        return inCombo && fightState.ticksSinceOurHit() <= 20;
    }
    /** Swaps to a hotbar axe for a single sprint hit, then swaps back. */
    private void doAxeFlick(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        int flickAxe = -1;
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i)) == WeaponSelector.WeaponType.AXE) {
                flickAxe = i; break;
            }
        }
        if (flickAxe >= 0) {
            // Don't swap into a live i-frame window; the hit would be wasted.
            if (tellarix.compat.McCompat.invulnerableTime(target) > 10) return;
            // The previous slot is restored right after the hit.
            int prevSlot = tellarix.util.InventoryUtils.selected(bot.getInventory());
            tellarix.util.InventoryUtils.select(bot.getInventory(), flickAxe);
            tellarix.util.EquipmentSync.syncNow(bot);
            bot.setSprinting(true);
            bot.attack(target);
            tellarix.compat.McCompat.swing(bot, net.minecraft.world.InteractionHand.MAIN_HAND);
            // Resets the ticker since the hit bypassed the command path.
            bot.resetAttackStrengthTicker();
            tellarix.util.InventoryUtils.select(bot.getInventory(), prevSlot);
            tellarix.util.EquipmentSync.syncNow(bot);
            axeController.onDisableSwung();
            return;
        }
    }
    /** Swings at the blocking target with the held weapon and reports the disable attempt. */
    private void doAxeDisable(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        axeController.onDisableSwung();
    }
    /**
     * Clears the window and launches the jump; doCritPhase2 swings while falling.
     */
    private void doAutoCrit(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        autoCritWindow = 0;
        BotCommands.jumpOnce(server, name);
        jumpedForCrit = true;
        critJumpTick = tickCount;
    }
    private void doMirrorPunish(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        mirrorPunishWindow = 0;
        shieldController.reset();
        BotCommands.setMovement(server, name, 1.0f, 0.0f);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
    }
    /**
     * Answer swing: sprint hit right after the target swung.
     */
    private void doAnswerSwing(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        answerSwingWindow = 0;
        hitSelectHold = 0;
        BotCommands.setMovement(server, name, 1.0f, 0.0f);
        bot.setSprinting(true);
        orientAndSwing(esForAim);
        sprintHitHold = 2;
        releaseAfterHit = 3;
        // The answering hit opens a combo.
        inCombo = true;
        comboHitsLeft = 3 + RNG.nextInt(4);
    }
    private void doCombo(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        if (charge >= comboFireAt()) {
            // Waits up to 6 ticks while the target descends.
            if (targetDescending() && swingHold < 6) { swingHold++; return; }
            swingHold = 0;
            BotCommands.setMovement(server, name, 1.0f, 0.0f);
            bot.setSprinting(true);
            orientAndSwing(esForAim);
            sprintHitHold = 2;
            releaseAfterHit = 3;
            jumpedForCrit = false;
            comboHitsLeft--;
            if (comboHitsLeft <= 0) {
                // Extend a live chain by a couple of hits, rolled against the difficulty's accuracy.
                int chain = fightState.comboHits();
                // Example: chain of 4, target not blocking, our last hit within 20 ticks, roll
                // under accuracy: 2 or 3 more hits.
                if (chain >= 2 && chain < 12 && !target.isBlocking() && fightState.ticksSinceOurHit() <= 20
                        && RNG.nextDouble() < effectiveSettings.difficultyParams().accuracy) {
                    comboHitsLeft = 2 + RNG.nextInt(2);
                } else {
                    inCombo = false;
                }
            }
        }
    }
    private void doCritPhase2(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        EffectiveSettings critEs = EffectiveSettings.of(name);
        double critVelThreshold = critEs.difficultyParams().critThreshold;
        // Falling means vertical speed under the difficulty's crit threshold, some fall distance
        // and not grounded.
        boolean falling = bot.getDeltaMovement().y < critVelThreshold && bot.fallDistance > 0 && !bot.onGround();
        // Give up on a crit jump that never reached the falling phase.
        if (tickCount - critJumpTick > 15) {
            jumpedForCrit = false;
            return;
        }
        if (falling && charge < 0.92f) return;
        // Holds while the target is invulnerable beyond 2 ticks or blocking.
        if (falling && (McCompat.invulnerableTime(target) > 2 || target.isBlocking())) return;
        if (falling) {
            critSwingHold = 2;
            critSwingNow(esForAim, target);
            // A crit may start the forward-through-knockback hold.
            if (!targetInWeb && esForAim.roll()) noKbHoldW = 5;
            jumpedForCrit = false;
            critFollowUpWindow = 12;
            critChainWindow = 30;
        }
    }
    private void doSweep(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        // Sweep waits for full charge and stands still with sprint off.
        if (charge >= 1.0f) {
            sprintOffForCrit();
            BotCommands.setMovement(server, name, 0.0f, 0.0f);
            critSwingHold = 2;
            orientAndSwing(esForAim);
            jumpedForCrit = false;
        }
    }
    private void doPinFleeing(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        // Pinning a fleeing target hits without sprint while walking forward.
        sprintOffForCrit();
        BotCommands.setMovement(server, name, 1.0f, 0.0f);
        critSwingHold = 2;
        orientAndSwing(esForAim);
        jumpedForCrit = false;
    }
    /** Crit-jump handling: swings when airborne and falling, otherwise decides whether to launch the jump. */
    private void doCritJump(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        // Follow-up crit: the target is still airborne after our last crit and within reach.
        boolean doubleCrit = critFollowUpWindow > 0
                && !target.onGround()
                && bot.distanceTo(target) <= 2.6;

        // In the air it only swings once charged to 0.95 and falling.
        if (!bot.onGround()) {
            // In-air branch: swing once charged and already falling.
            if (charge >= 0.95f && bot.fallDistance > 0) {
                critSwingHold = 2;
                critSwingNow(esForAim, target);
                if (esForAim.roll()) noKbHoldW = 5;
            }
            return;
        }

        // On the ground with a follow-up chance: jump for the second crit.
        if (doubleCrit && charge >= 0.95f) {
            {
                tellarix.util.BotCommands.jumpOnce(server, name);
                jumpedForCrit = true;
                critJumpTick = tickCount;
                critFollowUpWindow = 0;  // consumed this chain link
                return;
            }
        }

        if (!targetInWeb) {
            // Chapter: any window after a crit, landing or punish, within 3.4 blocks.
            boolean inChapter = (critChainWindow > 0
                    || targetLandWindow > 0
                    || healPunishWindow > 0
                    || armorPunishWindow > 0
                    || overextendWindow > 0
                    || axeController.punishActive())
                    && bot.distanceTo(target) <= 3.4;
            // Early crit: rolled this cycle, under 2 blocks, low ping, not cornered or at a ledge.
            boolean earlyLoot = !inChapter
                                  && earlyCritThisCycle
                                  && charge < 0.95f
                                  && bot.distanceTo(target) < 2.0
                                  && this.targetPingMs <= 200
                                  && !targetCornered() && !targetAtLedge();
            // Chapter and early jumps launch at a lower charge; everything else waits for full charge.
            if (charge < (!inChapter && !earlyLoot
                    ? 0.95f
                    : 0.55f)) return;
            if (!inChapter && targetDescending() && swingHold < 6) {
                swingHold++;
                return;
            }
            // Hit-select holds do not apply inside a chapter.
            if (!inChapter && shouldHoldSwing()) {
                hitSelectHold++;
                return;
            }
            if (inChapter ||
                readyToFire(charge, earlyLoot
                    ? 0.55f : 0.95f)) {
                hitSelectHold = 0;
                // Target still invulnerable: skip, and outside a chapter zero the reaction delay
                // so the next clear tick fires.
                if (tellarix.compat.McCompat.invulnerableTime(target) > 6) {
                    if (!inChapter) reactionCountdown = 0;
                    return;
                }
                swingHold = 0;
                // A combo opener may replace a plain crit jump.
                if (!inChapter && !earlyLoot && comboOpener(name, esForAim)) return;
                targetLandWindow = 0;
                tellarix.util.BotCommands.jumpOnce(server, name);
                jumpedForCrit = true;
                critJumpTick = tickCount;
            }
        } else if (!botIsInWeb() && charge >= 0.95f && bot.distanceTo(target) <= attackRange) {
            // Target in a web: stop and jump straight up for the crit.
            tellarix.util.BotCommands.stopMoving(server, name);
            sprintOffForCrit();
            // Force the jump press ONLY if stationary.
            if (bot.getDeltaMovement().horizontalDistanceSqr() < 0.0025) {
                // Jumps only when nearly still (horizontal speed under 0.05) so the jump goes
                // straight up.
                tellarix.util.BotCommands.jumpOnce(server, name);
                jumpedForCrit = true;
                critJumpTick = tickCount;
            }
        }
    }
    private void doFallback(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        jumpedForCrit = false;
        // Skipped against a webbed target while the bot is free.
        if (!targetInWeb || botIsInWeb()) {
            if (charge >= 0.95f) {
                // Target falling: hold the swing for up to 6 ticks.
                if (targetDescending() && swingHold < 6) { swingHold++; return; }
                if (readyToFire(charge, 0.95f)) {
                    swingHold = 0;
                    bot.setSprinting(true);
                    orientAndSwing(esForAim);
                }
            }
        }
    }
    /**
     * breeze rods&rarr;wind charges. Tops the bot's wind_charge stock up to 32.
     * One rod &rarr; 4 charges written directly into inventory
     */
    private void craftWindChargesFromBreezeRods() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        // Convert up to four rods per call.
        for (int crafted = 0; crafted < 4; crafted++) {
            int existing = 0;
            for (int i = 0; i < 36; i++) {
                net.minecraft.world.item.ItemStack s = inv.getItem(i);
                if (s.is(net.minecraft.world.item.Items.WIND_CHARGE)) existing += s.getCount();
            }
            if (bot.getOffhandItem().is(net.minecraft.world.item.Items.WIND_CHARGE)) {
                existing += bot.getOffhandItem().getCount();
            }
            // Stops at 32 charges, offhand included.
            if (existing >= 32) break;
            // Find a rod stack
            int rodSlot = -1;
            for (int i = 0; i < 36; i++) {
                if (inv.getItem(i).is(net.minecraft.world.item.Items.BREEZE_ROD)) {
                    rodSlot = i; break;
                }
            }
            if (rodSlot < 0) break;
            // Consume 1 rod. Find a slot for 4 charges — either a rod-slot or an existing
            // half-full wind charge stack. Abort if the bag is truly full.
            boolean roomExists = inv.getItem(rodSlot).getCount() == 1;
            if (!roomExists) {
                for (int i = 0; i < 36; i++) {
                    net.minecraft.world.item.ItemStack s = inv.getItem(i);
                    if (s.isEmpty() || (s.is(net.minecraft.world.item.Items.WIND_CHARGE) && s.getCount() <= 60)) {
                        roomExists = true; break;
                    }
                }
            }
            if (!roomExists) break;
            inv.getItem(rodSlot).shrink(1);
            net.minecraft.world.item.ItemStack charges = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.WIND_CHARGE, 4);
            if (inv.getItem(rodSlot).isEmpty()) {
                inv.setItem(rodSlot, charges);
            } else {
                boolean placed = false;
                for (int i = 0; i < 36 && !placed; i++) {
                    net.minecraft.world.item.ItemStack s = inv.getItem(i);
                    if (s.is(net.minecraft.world.item.Items.WIND_CHARGE) && s.getCount() <= 60) {
                        s.grow(4); placed = true;
                    }
                }
                for (int i = 0; i < 36 && !placed; i++) {
                    if (inv.getItem(i).isEmpty()) { inv.setItem(i, charges); placed = true; }
                }
                // Without space the charges are dropped and crafting stops.
                if (!placed) { tellarix.compat.McCompat.drop(bot, charges, false); break; }
            }
        }
    }
    /** Converts whatever log stacks the bot has into the matching planks (4 per log). */
    private void craftPlanksFromLogs() {
        net.minecraft.world.entity.player.Inventory inv = bot.getInventory();
        net.minecraft.core.Registry<net.minecraft.world.item.Item> items =
            server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ITEM);
        // Convert up to four logs per call
        for (int crafted = 0; crafted < 4; crafted++) {
            int logSlot = -1;
            for (int i = 0; i < 36; i++) {
                if (inv.getItem(i).is(net.minecraft.tags.ItemTags.LOGS)) { logSlot = i; break; }
            }
            if (logSlot < 0) break;
            net.minecraft.world.item.ItemStack log = inv.getItem(logSlot);
            // Maps the log to planks by name; an unknown log ends the loop.
            net.minecraft.world.item.Item planks = planksFor(items, log);
            if (planks == null) break;
            // Ensure we have room for 4 planks in another slot (or an existing plank stack)
            boolean roomExists = log.getCount() == 1;
            if (!roomExists) {
                for (int i = 0; i < 36; i++) {
                    net.minecraft.world.item.ItemStack s = inv.getItem(i);
                    if (s.isEmpty() || (s.is(planks) && s.getCount() <= 60)) { roomExists = true; break; }
                }
            }
            if (!roomExists) break;
            log.shrink(1);
            net.minecraft.world.item.ItemStack out = new net.minecraft.world.item.ItemStack(planks, 4);
            if (inv.getItem(logSlot).isEmpty()) {
                inv.setItem(logSlot, out);
            } else if (!inv.add(out) && !out.isEmpty()) {
                tellarix.compat.McCompat.drop(bot, out, false); break;
            }
        }
    }

    private static net.minecraft.world.item.Item planksFor(
            net.minecraft.core.Registry<net.minecraft.world.item.Item> items,
            net.minecraft.world.item.ItemStack log) {
        // Example: stripped_dark_oak_log becomes dark_oak_log, then dark_oak plus _planks; a name
        // without an underscore gives null.
        String id = items.getKey(log.getItem()).getPath();
        if (id.startsWith("stripped_")) id = id.substring("stripped_".length());
        int us = id.lastIndexOf('_');
        if (us <= 0) return null;
        net.minecraft.world.item.Item it = items.getValue(
            net.minecraft.resources.Identifier.withDefaultNamespace(id.substring(0, us) + "_planks"));
        // Missing ids resolve to air, treated as no planks.
        return (it == null || it == net.minecraft.world.item.Items.AIR) ? null : it;
    }

    /** Requests a post-attack blockhit, longer for cautious play styles and high-ping targets. */
    private void afterAttackBlockhit() {
        if (!offhandManager.hasShieldInOffhand()) return;
        // Example: AGGRESSIVE against a high-ping target gives 12 + 8 = 20 ticks.
        int window = switch (effectiveSettings.playStyle()) {
            case SAFE, DEFENSIVE -> 40;
            case AGGRESSIVE -> 12;
            default -> 30;
        };
        if (targetHighPing) window += 8;
        shieldController.requestBlockhit(window);
    }

    private boolean targetDescending() {
        if (target == null || target.onGround()) return false;
        // Descending means airborne and falling faster than 0.08 per tick.
        return target.getDeltaMovement().y < -0.08;
    }

    /** True if the opponent is a player moving horizontally toward the bot. */
    private boolean opponentAggressive() {
        if (!(target instanceof Player)) return false;
        Vec3 tv = target.getDeltaMovement();
        double hs = Math.sqrt(tv.x * tv.x + tv.z * tv.z);
        if (hs < 0.03) return false;
        Vec3 toBot = bot.position().subtract(target.position());
        double len = Math.sqrt(toBot.x * toBot.x + toBot.z * toBot.z);
        if (len < 0.001) return false;
        // Aggressive means horizontal speed at least 0.03 with more than 0.05 of it toward the
        // bot.
        double dot = (tv.x * toBot.x + tv.z * toBot.z) / len;
        return dot > 0.05;
    }

    private boolean shouldStartCombo() {
        if (target == null) return false;
        if (!comboThisCycle) return false;
        if (jumpedForCrit) return false;
        // A crit jump or crit chain blocks combos.
        if (critChainWindow > 0) return false;
        // Prefer a crit unless a hit chain is already running.
        boolean chainLive = fightState.comboHits() >= 1 && fightState.ticksSinceOurHit() <= 20;
        // Without a live chain, a crit is preferred whenever one is possible.
        if (!chainLive && canAttemptCrit()) return false;
        if (bot.distanceTo(target) > attackRange + 0.5) return false;
        if (bot.getHealth() <= 3.0f) return false;
        if (target.isBlocking()) return false;
        Vec3 vel = bot.getDeltaMovement();
        // No combo while the bot itself moves faster than 0.4 horizontally.
        if (Math.sqrt(vel.x * vel.x + vel.z * vel.z) > 0.4) return false;
        return true;
    }

    /** Counts living, non-bot players within attack range, skipping allies other than the current target. */
    private int countNearbyEnemies() {
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isAlive() && !p.isSpectator() && !(bot.distanceTo(p) > attackRange)
                    && !McCompat.tags(p).contains("tellarix")) {
                // Only untagged players within attack range count; the target skips the creative,
                // follow and ally checks.
                if (p != target) {
                    String pName = p.getScoreboardName();
                    if (effectiveSettings.ignoreCreative() && p.isCreative()
                            || pName.equalsIgnoreCase(BotManager.getFollowTarget(botName))
                            || TeamManager.isAlliedWithBot(botName, pName)) {
                        continue;
                    }
                }
                n++;
            }
        }
        return n;
    }

    private boolean canAttemptCrit() {
        if (bot.isInWater()) return false;
        if (bot.onClimbable()) return false;
        if (botIsInWeb()) return false;
        Vec3 vel = bot.getDeltaMovement();
        double horizVel = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        // Running faster than 0.65 horizontally cannot crit.
        if (horizVel > 0.65) return false;
        return critFootingSafe();
    }

    private int critFootingTick = -1;
    private boolean critFootingOk;
    private static final int REACT_NONE = 0;
    private static final int REACT_DEFLECT = 1;
    private static final int REACT_PUNISH = 2;
    private static final int DEFLECT_WINDOW = 4;
    private static final int PUNISH_WINDOW = 14;

    /** Whether the landing spot toward the target is safe; cached once per tick. */
    private boolean critFootingSafe() {
        // Cached per tick.
        if (critFootingTick == tickCount) return critFootingOk;
        critFootingTick = tickCount;
        critFootingOk = true;
        if (target == null) return true;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.05) return true;
        // Checks landing toward the target up to 2.5 blocks ahead and lava at least 2 blocks
        // behind.
        critFootingOk = BunnyHopController.landingSafe(bot, Math.min(2.5, len + 0.5), dx / len, dz / len, 0.5)
                && lavaBehind() >= 2.0;
        return critFootingOk;
    }

    /** True if a two-block-high wall stands right behind the target, seen from the bot. */
    private boolean targetCornered() {
        if (target == null) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        ServerLevel lvl = bot.level();
        // The block one step past the target along the bot's line; a wall means both the feet and
        // head blocks collide.
        BlockPos feet = BlockPos.containing(target.getX() + dx / len, target.getY(), target.getZ() + dz / len);
        return !lvl.getBlockState(feet).getCollisionShape(lvl, feet).isEmpty()
                && !lvl.getBlockState(feet.above()).getCollisionShape(lvl, feet.above()).isEmpty();
    }

    /** True if the grounded target has a drop of more than four blocks 1.5 blocks behind it. */
    private boolean targetAtLedge() {
        if (target == null || !target.onGround()) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.01) return false;
        ServerLevel lvl = bot.level();
        // Open 1.5 blocks past the target and open for the next 4 blocks down.
        BlockPos spot = BlockPos.containing(target.getX() + dx / len * 1.5, target.getY(),
                target.getZ() + dz / len * 1.5);
        if (!lvl.getBlockState(spot).getCollisionShape(lvl, spot).isEmpty()) return false;
        for (int down = 1; down <= 4; down++) {
            BlockPos below = spot.below(down);
            if (!lvl.getBlockState(below).getCollisionShape(lvl, below).isEmpty()) return false;
        }
        return true;
    }

    /** Jumps to reduce knockback when a charged player target is looking at the bot. */
    private void tryJumpReset() {
        if (jumpResetCooldown > 0) {
            jumpResetCooldown--;
            return;
        }
        if (target == null || !bot.onGround()) return;
        if (bot.isUsingItem()) return;
        if (bot.distanceTo(target) > 3.5) return;
        if (!(target instanceof ServerPlayer tp)) return;
        // Only when the bot's charge is under 0.7, the target's at 0.85 or more and the target
        // looks at the bot (dot 0.7 or more).
        if (bot.getAttackStrengthScale(0f) >= 0.7f) return;
        if (tp.getAttackStrengthScale(0f) < 0.85f) return;
        Vec3 look = tp.getLookAngle();
        Vec3 toBot = bot.position().subtract(tp.position()).normalize();
        double dot = look.x * toBot.x + look.z * toBot.z;
        if (dot < 0.7) return;
        // A failed roll still starts the cooldown.
        if (!EffectiveSettings.of(botName).rollJumpReset()) {
            jumpResetCooldown = 15;
            return;
        }
        BotCommands.jumpOnce(server, botName);
        jumpResetCooldown = 15;
    }

    /** True if the bot is moving fast horizontally away from the target. */
    private boolean isKnockedBack() {
        if (target == null) return false;
        Vec3 delta = bot.getDeltaMovement();
        double hv = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Knocked back means over 0.15 horizontal speed moving away from the target.
        if (hv <= 0.15) return false;
        Vec3 toMe = target.position().subtract(bot.position()).normalize();
        double dot = delta.x * toMe.x + delta.z * toMe.z;
        return dot < 0.0;
    }

    /**
     * hitReact 0 none, 1 brace, 2 anticipate; hitReactTicks is the window length and hitReactDelay
     * the wait before a brace swing.
     */
    private int hitReact = 0;
    private int hitReactTicks = 0;
    private int hitReactDelay = 0;

    // Hit reaction after being hit by the target: either BRACE (1) — swing back the
    // moment the attack is strong again — or ANTICIPATE (2) — close in and fall into
    // a crit.
    private boolean earlyCritThisCycle = false;
    private static final float SPEAR_BRACE_MIN_HP = 8.0F;
    /**
     * Whether breatheWhileIdle is holding jump to surface.
     */
    private boolean idleSurfacing;
    private static final float CHAIN_HP_FRACTION = 0.8F;
    private static final int CRYSTAL_AFTER_CHAIN_TICKS = 60;
    private static final int MIRROR_TICKS = 60;

    /** Compute the hit-reaction decision after the bot was hit by its target. */
    private void chooseHitReaction(boolean cpvpMode, boolean specialExecuting) {
        hitReact = 0;
        if (target == null || !target.isAlive()) return;
        if (bot.getLastHurtByMob() != target) return;
        // No reaction during crystal play, specials, healing or item use.
        if (cpvpMode || specialExecuting || healingController.isHealing() || bot.isUsingItem()) return;
        if (WeaponSelector.getType(bot.getMainHandItem()) != WeaponSelector.WeaponType.SWORD) return;

        EffectiveSettings s = EffectiveSettings.of(botName);
        // Mid crit jump, only anticipate if charge reaches 0.92 within 8 ticks.
        if (jumpedForCrit || critSwingHold > 0) {
            if (ticksUntilCharge(0.92f) <= 8 && s.roll()) {
                hitReact = 2;
                hitReactTicks = 14;
                hitReactDelay = 0;
            }
            return;
        }

        int windupTicks = rollReactionDelay();
        // Brace when a strong attack is at most 2 ticks past the rolled windup. Example: windup 2,
        // strong in 3: brace with a 6-tick window after a 2-tick wait.
        if (ticksUntilStrong() <= 2 + windupTicks && s.roll()) {
            hitReact = 1;
            hitReactTicks = 4 + windupTicks;
            hitReactDelay = windupTicks;
        } else if (!isHardIncomingHit() && ticksUntilCharge(0.92f) <= 8 && s.roll()) {
            hitReact = 2;
            hitReactTicks = 14;
            hitReactDelay = 0;
        }
    }

    /**
     * Execute the chosen hit reaction. Returns true if the reaction handled this tick.
     */
    private boolean runHitReaction() {
        // Window gone, target gone or sword lost ends the reaction.
        if (hitReactTicks <= 0 || target == null || !target.isAlive()) {
            hitReact = 0;
            return false;
        }
        if (WeaponSelector.getType(bot.getMainHandItem()) != WeaponSelector.WeaponType.SWORD) {
            hitReact = 0;
            return false;
        }
        EffectiveSettings s = EffectiveSettings.of(botName);

        if (hitReact == 1) {
            // BRACE: wait out the reaction delay, then sprint-swing as soon as the
            // attack is strong and the target can be hit.
            if (hitReactDelay > 0) {
                hitReactDelay--;
                return false;
            }
            // Brace swings once strong, in reach and with the target's invulnerability at most 10.
            if (strongReady() && canSwingAt(target) && McCompat.invulnerableTime(target) <= 10) {
                knockbackTicks++;
                inCombo = false;
                aimAtTarget();
                BotCommands.setMovement(server, this.botName, 1.0f, 0.0f);
                bot.setSprinting(true);
                BotCommands.setSprinting(server, this.botName, true);
                orientAndSwing(s);
                sprintHitHold = 2;
                reactionCountdown = -1;
                hitReact = 0;
                hitReactTicks = 0;
                return true;
            }
            return false;
        }

        // hitReact == 2 (ANTICIPATE): sprint in, then crit while falling.
        knockbackTicks++;
        inCombo = false;
        aimAtTarget();
        BotCommands.setMovement(server, this.botName, 1.0f, 0.0f);
        // Anticipate sprints in until falling, then crits.
        boolean falling = !bot.onGround() && bot.fallDistance > 0.0 && bot.getDeltaMovement().y < 0;
        if (!falling) {
            // Grounded once the window is down to 11 ticks or fewer ends it.
            if (bot.onGround() && hitReactTicks < 12) {
                hitReact = 0;
                hitReactTicks = 0;
                return false;
            }
            bot.setSprinting(true);
            BotCommands.setSprinting(server, this.botName, true);
            return true;
        }
        sprintOffForCrit();
        if (bot.getAttackStrengthScale(0f) >= 0.92f && canSwingAt(target) && McCompat.invulnerableTime(target) <= 10) {
            critSwingHold = 2;
            critSwingNow(s, target);
            jumpedForCrit = false;
            hitReact = 0;
            hitReactTicks = 0;
        }
        return true;
    }

    private boolean canSwingAt(LivingEntity opp) {
        // Facing, sight and swing reach.
        return isFacingTarget() && bot.hasLineOfSight(opp) && bot.distanceTo(opp) <= swingReach.get(attackRange);
    }

    /**
     * Uses partial tick 0.5, reading half a tick ahead.
     */
    private boolean strongReady() { return bot.getAttackStrengthScale(0.5f) > 0.9f; }

    private int ticksUntilStrong() {
        // Reconstructs the attack-strength ticker from the scale and returns the ticks
        // until the first tick at which strongReady() holds.
        float delay = bot.getCurrentItemAttackStrengthDelay();
        // Example: delay 10 and scale 0.5 give t = 5 and needed = floor(8.5) + 1 = 9, so 4 ticks.
        int t = Math.round(bot.getAttackStrengthScale(0f) * delay);
        int needed = (int) Math.floor(0.9f * delay - 0.5f) + 1;
        return Math.max(0, needed - t);
    }

    private int ticksUntilCharge(float threshold) {
        float cur = bot.getAttackStrengthScale(0f);
        // Example: charge 0.5, threshold 0.92, delay 10: ceil(4.2) = 5 ticks.
        return cur >= threshold ? 0 : (int) Math.ceil((threshold - cur) * bot.getCurrentItemAttackStrengthDelay());
    }

    /** True if the bot is being knocked back away from the target at high speed. */
    private boolean isHardIncomingHit() {
        if (!isKnockedBack()) return false;
        Vec3 d = bot.getDeltaMovement();
        // Hard means over 0.38 horizontal speed.
        return Math.sqrt(d.x * d.x + d.z * d.z) > 0.38;
    }

    /** True if the current target looks like a mid-air player diving at us for a crit. */
    private boolean incomingCritDive() {
        if (!(target instanceof Player p)) return false;
        if (p.onGround()) return false;
        if (p.getDeltaMovement().y > -0.05) return false; // not really falling
        if (p.getY() < bot.getY() - 0.1) return false; // not above us
        // high attack-strength scale tends to mean a fully charged crit-click
        return p.getAttackStrengthScale(0f) >= 0.85f;
    }

    /** An airborne player at least 1.5 blocks above us, within 6 blocks horizontally, carrying a mace or spear. */
    private Player smashOverhead(LivingEntity e) {
        // Needs at least 1.5 blocks above and within 6 blocks horizontally (36 squared).
        if (e instanceof Player p && !p.onGround() && p.getY() - bot.getY() >= 1.5) {
            double dx = p.getX() - bot.getX(), dz = p.getZ() - bot.getZ();
            return (dx * dx + dz * dz <= 36 && carriesSmashWeapon(p)) ? p : null;
        }
        return null;
    }

    /** True if the bot can launch itself upward: on ground, full AI, with a mace and a ready wind charge. */
    private boolean canGoUpNow() {
        // Launching up needs the ground, FULL tier, no crystal play or healing, no liquid or
        // riding, and a mace plus a wind charge off cooldown.
        if (!bot.onGround() || cpvpMode || aiTier != BotAiTier.FULL || healingController.isHealing()) return false;
        if (bot.isInWater() || bot.isInLava() || bot.isPassenger()) return false;
        Inventory inv = bot.getInventory();
        int mace = -1;
        int charge = -1;
        for (int i = 0; i < 36 && (mace < 0 || charge < 0); i++) {
            ItemStack st = inv.getItem(i);
            if (mace < 0 && st.is(Items.MACE)) mace = i;
            if (charge < 0 && st.is(Items.WIND_CHARGE)) charge = i;
        }
        return mace >= 0 && charge >= 0 && !bot.getCooldowns().isOnCooldown(inv.getItem(charge));
    }

    private boolean hasShieldForDive() {
        ItemStack off = bot.getOffhandItem();
        // An offhand shield decides; otherwise the first shield in the main inventory does.
        if (off.is(Items.SHIELD)) {
            return !bot.getCooldowns().isOnCooldown(off);
        }
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(Items.SHIELD)) {
                return !bot.getCooldowns().isOnCooldown(st);
            }
        }
        return false;
    }

    /** A smash-weapon carrier at least 3 blocks above, within 3.5 blocks horizontally, falling fast. */
    private boolean isIncomingFallAttack(LivingEntity target) {
        if (target == null) return false;
        if (target.getY() - bot.getY() < 3.0) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        if (dx * dx + dz * dz > 12.25) return false;
        // Falling faster than 0.3 per tick.
        if (fallVelY(target) >= -0.3) return false;
        return carriesSmashWeapon(target);
    }

    private double fallVelY(LivingEntity e) {
        // The target's vertical speed comes from smoothed position deltas.
        return e == target ? targetVelocity().y : e.getDeltaMovement().y;
    }

    private boolean carriesSmashWeapon(LivingEntity target) {
        if (target instanceof Player p) {
            return StunSlamDummy.carriesMaceOrSpear(p);
        }
        return StunSlamDummy.isMaceOrSpear(target.getMainHandItem())
                || StunSlamDummy.isMaceOrSpear(target.getOffhandItem());
    }

    private boolean shouldHoldFallShield(LivingEntity target) {
        if (target == null) return false;
        MaceDiveForecast.Dive d = diveForecast.of(target);
        // A forecast dive within 10 ticks always holds.
        if (d != null && d.ticks() <= 10) return true;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        if (dx * dx + dz * dz > 20.25) return false;
        if (!carriesSmashWeapon(target)) return false;
        // Otherwise holds while a smash carrier within 4.5 blocks is airborne more than half a
        // block up.
        boolean atGround = target.onGround() || target.getY() - bot.getY() <= 0.5;
        return !atGround;
    }

    private void faceEntity(LivingEntity e) {
        Vec3 eye = bot.getEyePosition();
        // Aims at mid-body.
        float[] ang = BotMath.getAngles(eye.x, eye.y, eye.z, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
        bot.setYRot(ang[0]);
        bot.setYHeadRot(ang[0]);
        bot.setXRot(ang[1]);
    }

    /** Starts a 10-tick side-step directly away from the target. */
    private void startMaceDodge(LivingEntity target) {
        double dx = bot.getX() - target.getX();
        double dz = bot.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Bot on the target's position: dodge toward +x.
        if (len < 0.01) {
            dx = 1.0;
            dz = 0.0;
        } else {
            dx /= len;
            dz /= len;
        }
        dodgeYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        dodgeTicksLeft = 10;
    }

    /** Moves along dodgeYaw while looking at the target, projecting it onto forward/strafe input. */
    private void tickMaceDodgeMovement() {
        if (target != null) {
            lookAtTarget();
        }
        double rad = Math.toRadians(bot.getYRot());
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = Math.cos(rad);
        double rz = Math.sin(rad);
        double aRad = Math.toRadians(dodgeYaw);
        double ax = -Math.sin(aRad);
        double az = Math.cos(aRad);
        // Projects the dodge direction onto forward and strafe so the bot keeps facing the target.
        float forward = (float) (ax * fx + az * fz);
        float strafe = (float) (ax * rx + az * rz);
        meleeMove(botName, forward, strafe);
        bot.setSprinting(false);
    }

    private void startFallAttackShield() {
        // An offhand shield is preferred; a main-hand shield is lowered first.
        if (offhandManager.hasShieldInOffhand()) {
            stopMainHandShield();
            fallShieldUsesOffhand = true;
            if (!bot.isUsingItem()) {
                bot.startUsingItem(InteractionHand.OFF_HAND);
            }
            return;
        }
        fallShieldUsesOffhand = false;
        if (mainHandShieldSlot < 0) {
            startMainHandShield();
        } else {
            InventoryUtils.select(bot.getInventory(), mainHandShieldSlot);
            if (!bot.isUsingItem()) {
                bot.startUsingItem(InteractionHand.MAIN_HAND);
            }
        }
    }

    private void tickFallAttackShield() {
        if (!hasShieldForDive()) {
            stopFallAttackShield();
            return;
        }
        // anything else in use (e.g. food) is cancelled in favour of the shield
        if (bot.isUsingItem() && !bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
            // Healing is told its bite was interrupted.
            healingController.biteInterrupted();
        }
        if (fallShieldUsesOffhand) {
            // A lost offhand shield switches to the main hand.
            if (!offhandManager.hasShieldInOffhand()) {
                fallShieldUsesOffhand = false;
                startMainHandShield();
                return;
            }
            if (!bot.isUsingItem() || bot.getUsedItemHand() != InteractionHand.OFF_HAND) {
                bot.startUsingItem(InteractionHand.OFF_HAND);
            }
            return;
        }
        if (mainHandShieldSlot >= 0) {
            InventoryUtils.select(bot.getInventory(), mainHandShieldSlot);
            if (!bot.isUsingItem()) {
                bot.startUsingItem(InteractionHand.MAIN_HAND);
            }
        } else {
            startFallAttackShield();
        }
    }

    private void stopFallAttackShield() {
        stopMainHandShield();
        if (fallShieldUsesOffhand && bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        fallShieldUsesOffhand = false;
    }

    /** Finds a shield, moves it into the hotbar if needed and raises it with the main hand. */
    private void startMainHandShield() {
        Inventory inv = bot.getInventory();
        int srcSlot = -1;
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.SHIELD)) {
                srcSlot = i;
                break;
            }
        }
        if (srcSlot < 0) return;
        int hotbarSlot;
        // Hotbar shields are used in place; others are moved in and their source remembered.
        if (srcSlot < 9) {
            hotbarSlot = srcSlot;
            mainHandShieldSrc = -1;
        } else {
            hotbarSlot = InventoryUtils.moveToHotbarSafe(inv, srcSlot);
            mainHandShieldSrc = srcSlot;
        }
        mainHandShieldSlot = hotbarSlot;
        InventoryUtils.select(inv, hotbarSlot);
        bot.startUsingItem(InteractionHand.MAIN_HAND);
    }

    /** Lowers the main-hand shield and swaps it back to the slot it came from. */
    private void stopMainHandShield() {
        if (mainHandShieldSlot < 0) return;
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND && bot.getUseItem().is(Items.SHIELD)) {
            bot.stopUsingItem();
        }
        // Exchanges the hotbar and source slot contents so the shield returns where it was found.
        if (mainHandShieldSrc >= 0 && mainHandShieldSrc != mainHandShieldSlot) {
            Inventory inv = bot.getInventory();
            ItemStack inHotbar = inv.getItem(mainHandShieldSlot).copy();
            ItemStack atSource = inv.getItem(mainHandShieldSrc).copy();
            inv.setItem(mainHandShieldSrc, inHotbar);
            inv.setItem(mainHandShieldSlot, atSource);
        }
        mainHandShieldSlot = -1;
        mainHandShieldSrc = -1;
    }

    /** Keeps the bot between 7 and 20 blocks from the target while using ranged weapons. */
    private void manageRangedPosition(double dist) {
        String name = botName;
        // Backs off inside 7 blocks, chases beyond 20.
        if (dist < 7.0) {
            pathFollower.reset();
            BotCommands.moveBackward(server, name);
            bot.setSprinting(false);
        } else if (dist > 20.0) {
            pathFollower.chase(target, target.position());
            bot.setSprinting(true);
            bunnyHopController.tick(true);
        } else {
            pathFollower.reset();
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
        }
    }

    /** Swims up while underwater when idle, and stops jumping once surfaced. */
    private void breatheWhileIdle() {
        // Holds jump while underwater, releasing once surfaced.
        if (bot.isUnderWater()) {
            bot.setJumping(true);
            idleSurfacing = true;
        } else if (idleSurfacing) {
            bot.setJumping(false);
            idleSurfacing = false;
        }
    }

    private void idle() {
        // Wander via navigation; otherwise stand, humanise and breathe.
        if (viaNav(() -> wanderController.tick(pathFollower::chase))) {
            if (wanderController.isWalking()) {
                idleNav(true);
            }
        } else {
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            idleHumanizer.tick(tickCount);
            breatheWhileIdle();
        }
        // Preloads a crossbow when one can be selected.
        if (weaponSelector.selectCrossbowIfAvailable()) {
            rangedController.tickPreload();
        }
    }

    private int oppAnchorTick = -10000;
    private int oppCrystalTick = -10000;

    private static final double CRYSTAL_HIGH_GROUND = 1.0;

    private static final double CPVP_FOLLOW_DIST = 3.0;
    private static final double CPVP_CROWD_DIST = 1.8;

    /** Chooses the crystal-PvP attack: chain at high target HP, otherwise mirror the opponent's recent explosive. */
    private CpvpPick pickCpvp(LivingEntity t) {
        boolean chainHp = fightState.isOpening() || t.getHealth() >= t.getMaxHealth() * CHAIN_HP_FRACTION;
        if (t.onGround() && t.getY() - bot.getY() >= CRYSTAL_HIGH_GROUND) return CpvpPick.CRYSTAL;
        if (tickCount < crystalAfterChainUntil) return CpvpPick.CRYSTAL;
        if (anchorAfterCrystal) return chainHp ? CpvpPick.CHAIN : CpvpPick.ANCHOR;
        if (chainHp) return CpvpPick.CHAIN;
        int sinceAnchor = tickCount - oppAnchorTick;
        int sinceCrystal = tickCount - oppCrystalTick;
        if (sinceAnchor <= MIRROR_TICKS && sinceAnchor <= sinceCrystal) return CpvpPick.ANCHOR;
        if (sinceCrystal <= MIRROR_TICKS) return CpvpPick.CRYSTAL;
        return preferAnchorOverCrystal(t) ? CpvpPick.ANCHOR : CpvpPick.CRYSTAL;
    }

    private void watchOpponentTool(LivingEntity t) {
        ItemStack main = t.getMainHandItem();
        if (main.is(Items.RESPAWN_ANCHOR) || main.is(Items.GLOWSTONE)) {
            oppAnchorTick = tickCount;
        }
    }

    /** Records whether the last damage was the opponent's crystal or an anchor blast not set off by the bot. */
    private void noteBlastFrom(LivingEntity t) {
        if (t == null) return;
        DamageSource src = bot.getLastDamageSource();
        if (src == null) return;
        if (src.getDirectEntity() instanceof EndCrystal && src.getEntity() == t) {
            oppCrystalTick = tickCount;
        } else if (src.is(DamageTypes.BAD_RESPAWN_POINT) && bot.tickCount - anchorPvpController.lastDetonateTick() > 2) {
            oppAnchorTick = tickCount;
        }
    }

    private int cpvpStrafeDir = 1;
    private int cpvpStrafeTicks = 0;

    private static final int CPVP_ANCHOR_MIN_GAP_TICKS = 10;

    /**
     * Chases the target beyond the follow distance; inside it, strafes in random
     * bursts while facing the target and backs off when crowded.
     */
    private void cpvpFootwork(LivingEntity target, double dist) {
        if (dist > CPVP_FOLLOW_DIST) {
            pathFollower.chase(target, target.position());
            bot.setSprinting(true);
            return;
        }
        pathFollower.reset();
        if (--cpvpStrafeTicks <= 0) {
            cpvpStrafeDir = RNG.nextBoolean() ? 1 : -1;
            cpvpStrafeTicks = 15 + RNG.nextInt(25);
        }
        float[] ang = BotMath.getAngles(bot.getEyePosition().x, bot.getEyePosition().y, bot.getEyePosition().z,
                                        target.getX(), target.getEyeY(), target.getZ());
        float yaw = BotMath.wrapDegrees(BotMath.smoothYawToward(bot.getYRot(), ang[0], 32.0f));
        bot.setYRot(yaw); bot.setYHeadRot(yaw); bot.setYBodyRot(yaw);
        bot.setSprinting(false);
        meleeMove(this.botName, dist < CPVP_CROWD_DIST ? -0.5f : 0.0f, cpvpStrafeDir);
    }

    /** Randomly prefers an anchor, more likely against a grounded, healthy, slow target; never in the Nether. */
    private boolean preferAnchorOverCrystal(LivingEntity t) {
        if (t == null) return false;
        if (bot.level().dimension() == Level.NETHER) return false;
        boolean cpvp = inCrystalPvpMode(t);
        if (fightState.isOpening()) return true;
        if (cpvp && tickCount - lastAnchorActiveTick < CPVP_ANCHOR_MIN_GAP_TICKS) return false;
        double score = 0.7;
        if (t.onGround()) score += 0.12;
        if (t.getHealth() > 14.0F) score += 0.08;
        double speedSq = t.getDeltaMovement().horizontalDistanceSqr();
        if (speedSq < 0.02) score += 0.07;
        if (cpvp && t.getY() - bot.getY() >= 2.0) score -= 0.15;
        return RNG.nextDouble() < score;
    }

    private static final double SLOT_ENTER_DIST = 0.45;
    private static final double SLOT_LEAVE_DIST = 0.9;

    private boolean inCrystalPvpMode(LivingEntity t) {
        if (!(t instanceof Player) || !t.isAlive()) return false;
        if (bot.distanceTo(t) > 40.0) return false;
        if (cpvpKitSlot.due(bot, 4)) {
            boolean totem = hasItemInInventory(Items.TOTEM_OF_UNDYING);
            boolean crystalReady = totem && hasItemInInventory(Items.END_CRYSTAL) && hasItemInInventory(Items.OBSIDIAN);
            boolean anchorReady  = totem && hasItemInInventory(Items.RESPAWN_ANCHOR) && hasItemInInventory(Items.GLOWSTONE);
            cpvpCrystalKit = crystalReady; cpvpAnchorKit = anchorReady;
        }
        // Respawn anchors only explode outside the Nether.
        return cpvpCrystalKit || (cpvpAnchorKit && bot.level().dimension() != Level.NETHER);
    }
    private final BrainLanes.Slot cpvpKitSlot = new BrainLanes.Slot();
    private boolean cpvpCrystalKit, cpvpAnchorKit;

    private boolean hasItemInInventory(Item item) {
        if (InventoryWatcher.find(bot, item) >= 0) return true;
        Inventory inv = bot.getInventory();
        // Armour and offhand slots.
        for (int i = 36; i <= 40; i++) if (inv.getItem(i).is(item)) return true;
        return false;
    }

    private static final int LOW_GROUND_RADIUS   = 8;
    private static final int LOW_GROUND_MAX_DROP = 8;
    private static final int LOW_GROUND_MIN_DROP = 2;
    private static final double LOW_GROUND_PLACE_RANGE = 6.5;

    // Finds the closest standable spot a few blocks below the target's feet.
    private Vec3 findLowGroundNearTarget(LivingEntity target) {
        if (target == null) return null;
        Level level = bot.level();
        final double tx = target.getX(), tz = target.getZ();
        final int targetFeetY = (int) Math.floor(target.getY());

        Vec3 best = null;
        double bestHorizSq = Double.MAX_VALUE;

        for (int dx = -LOW_GROUND_RADIUS; dx <= LOW_GROUND_RADIUS; dx++) {
            for (int dz = -LOW_GROUND_RADIUS; dz <= LOW_GROUND_RADIUS; dz++) {
                int x = (int) Math.floor(tx) + dx;
                int z = (int) Math.floor(tz) + dz;
                for (int dy = LOW_GROUND_MIN_DROP; dy <= LOW_GROUND_MAX_DROP; dy++) {
                    BlockPos floor = new BlockPos(x, targetFeetY - dy, z);
                    if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                    BlockPos stand = floor.above();
                    if (!level.getBlockState(stand).isAir() || !level.getBlockState(stand.above()).isAir()) continue;
                    Vec3 standVec = Vec3.atCenterOf(stand);
                    double hdx = standVec.x - tx, hdz = standVec.z - tz;
                    double horizSq = hdx * hdx + hdz * hdz;
                    if (horizSq > LOW_GROUND_PLACE_RANGE * LOW_GROUND_PLACE_RANGE) break;
                    if (horizSq < bestHorizSq) { bestHorizSq = horizSq; best = standVec; }
                    break;
                }
            }
        }
        return best;
    }

    private boolean isFacingTarget() {
        if (target == null) return false;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        float angleToTarget = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float diff = Math.abs(BotMath.wrapDegrees(bot.getYHeadRot() - angleToTarget));
        return diff < 60;
    }

    private LivingEntity orderedTargetWhileFollowing(String followName) {
        ServerPlayer escorted = resolveFollowEntity(followName);
        String ordered = BotManager.getAttackTarget(botName);
        if (ordered != null && TeamFormationOrders.isTeamOrder(botName, ordered)) ordered = null;
        if (ordered != null) {
            ServerPlayer t = BotManager.resolvePlayerOrBotByName(server, ordered);
            if (t != null && t != bot && t != escorted && t.isAlive() && !t.isSpectator()
                    && !TeamManager.isAlliedWithBot(botName, t.getScoreboardName())) return t;
            if (t == null || !t.isAlive() || t.isSpectator()) BotManager.clearAttackTarget(botName);
        }
        TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
        if (team == null) return null;
        EffectiveSettings es = EffectiveSettings.of(botName);
        ServerPlayer chosen = switch (team.getMode()) {
            case SPECIFIC       -> resolveSpecificTeamTarget(team, es, botName);
            case SPECIFIC_TEAMS -> shareOrCloser(pinnedTarget(es, botName),
                                    nearestFromTargetTeams(team.getName(), team.getTargetTeamNames(), es));
            default             -> null;
        };
        if (chosen == null || chosen == escorted) return null;
        if (chosen.level() != bot.level() || bot.distanceTo(chosen) > FOLLOW_ENGAGE_RANGE) return null;
        return chosen;
    }

    private boolean onOrderedFight() {
        if (target instanceof ServerPlayer t && t.isAlive()) {
            String name = t.getScoreboardName();
            String ordered = BotManager.getAttackTarget(botName);
            if (ordered != null && ordered.equalsIgnoreCase(name)
                    && !TeamFormationOrders.isTeamOrder(botName, ordered)) return true;
            TeamManager.BotTeam team = TeamManager.getTeamForBot(botName);
            if (team == null) return false;
            return switch (team.getMode()) {
                case SPECIFIC -> TeamManager.targetNamesContains(team.getTargetNames(), name)
                        || name.equalsIgnoreCase(String.valueOf(TeamManager.getAssignedTarget(botName)));
                case SPECIFIC_TEAMS -> {
                    var theirs = TeamManager.getTeamForMember(name);
                    yield theirs != null && !theirs.getName().equalsIgnoreCase(team.getName())
                            && team.getTargetTeamNames().contains(theirs.getName());
                }
                default -> false;
            };
        }
        return false;
    }

    private LivingEntity resolveEscortThreat(String followName) {
        LivingEntity chosen = orderedTargetWhileFollowing(followName);
        if (chosen != null) return chosen;
        double leash = 32.0;
        ServerPlayer escortedBoss = resolveFollowEntity(followName);
        double regroup = TeamFormationOrders.regroupDistance(botName, followName);
        if (regroup > 0) {
            leash = regroup;
            if (escortedBoss != null && bot.distanceTo(escortedBoss) > regroup) {
                revengeTargetName = null;
                return null;
            }
        }
        String teamOrder = BotManager.getAttackTarget(botName);
        if (teamOrder != null && TeamFormationOrders.isTeamOrder(botName, teamOrder)) {
            ServerPlayer t = BotManager.resolvePlayerOrBotByName(server, teamOrder);
            if (t != null && t != bot && t.isAlive() && !t.isSpectator()
                    && !TeamManager.isAlliedWithBot(botName, t.getScoreboardName())
                    && (escortedBoss == null || t.distanceTo(escortedBoss) <= leash)) return t;
        }

        LivingEntity lastHurt = bot.getLastHurtByMob();
        if (lastHurt instanceof ServerPlayer sp && sp.isAlive() && !sp.isSpectator()
                && sp != bot && !sp.getScoreboardName().equals(botName)) {
            revengeTargetName = sp.getScoreboardName();
        }

        if (revengeTargetName == null) return null;
        ServerPlayer threat = BotManager.resolveOtherPlayerByName(server, bot, revengeTargetName);
        if (threat == null || threat.isSpectator() || TeamManager.isAlliedWithBot(botName, threat.getScoreboardName())) {
            revengeTargetName = null; return null;
        }
        if (!threat.isAlive()) { revengeTargetName = null; return null; }
        String threatName = threat.getScoreboardName();
        TeamManager.BotTeam followedTeam = resolveTeamByName(followName);
        if (followedTeam != null && TeamManager.isMemberOfTeam(followedTeam.getName(), threatName)) {
            revengeTargetName = null; return null;
        }
        ServerPlayer escorted = resolveFollowEntity(followName);
        if (escorted != null) {
            if (threatName.equalsIgnoreCase(escorted.getScoreboardName())) { revengeTargetName = null; return null; }
            if (threat.distanceTo(escorted) > leash) { revengeTargetName = null; return null; }
        }
        return threat;
    }

    private ServerPlayer resolveFollowEntity(String name) {
        if (name == null) return null;
        String selfName = botName;
        ServerPlayer human = BotManager.resolveNonBotPlayerByName(server, name);
        if (human != null && human.isAlive()) return human;
        ServerPlayer otherBot = BotManager.resolveTrackedBotPlayer(server, name);
        if (otherBot != null && otherBot.isAlive() && !otherBot.getScoreboardName().equalsIgnoreCase(selfName)) return otherBot;
        TeamManager.BotTeam team = resolveTeamByName(name);
        if (team != null) return nearestTeamMember(team, selfName);
        return null;
    }

    private TeamManager.BotTeam resolveTeamByName(String name) {
        if (name == null) return null;
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t != null) return t;
        for (String tn : TeamManager.teamNames()) {
            if (tn.equalsIgnoreCase(name)) return TeamManager.get(tn);
        }
        return null;
    }

    private ServerPlayer nearestTeamMember(TeamManager.BotTeam team, String selfName) {
        ServerPlayer best = null;
        double bestSq = Double.MAX_VALUE;
        List<String> members = new ArrayList<>();
        members.addAll(team.getPlayerNames());
        members.addAll(team.getBotNames());
        for (String memberName : members) {
            if (memberName.equalsIgnoreCase(selfName)) continue;
            ServerPlayer m = BotManager.resolvePlayerOrBotByName(server, memberName);
            if (m == null || !m.isAlive()) continue;
            double d = bot.distanceToSqr(m);
            if (d < bestSq) { bestSq = d; best = m; }
        }
        return best;
    }

    private static final double FOLLOW_ENGAGE_RANGE = 64.0;
    private static final double STANDOFF_ENTER_DIST = 0.8;
    private static final double STANDOFF_LEAVE_DIST = 1.4;

    private void tickFollow(String playerName) {
        ServerPlayer followEntity = resolveFollowEntity(playerName);
        if (followEntity == null || !followEntity.isAlive()) { BotCommands.stopMoving(server, botName); bot.setSprinting(false); return; }

        boolean fly = BotManager.isFollowElytra(botName);
        FollowFormation.Type formation = BotManager.getFollowFormation(botName);
        Vec3 goal;
        double stopDist;
        if (formation == FollowFormation.Type.NONE) {
            goal = followEntity.position();
            stopDist = 2.5;
        } else {
            List<String> group = BotManager.followGroupAlive(server, playerName, fly);
            int idx = TeamFormationOrders.slotIndex(server, botName, playerName, group, formation,
                    BotManager.getFollowRowWidth(botName), true);
            int n = Math.max(1, group.size());

            int rw = BotManager.getFollowRowWidth(botName);

            if (idx < 0) idx = 0;
            var a = FormationAnchor.of(followEntity, bot.level().getGameTime());
            formationYaw = FollowFormation.worldAligned(formation) ? 0f : a.yaw();
            TeamTactics ot = TeamFormationOrders.tacticsFor(botName);
            double spacing = ot != null ? ot.spacing : 2.0;
            goal = FollowFormation.slotWorldSpacedCentred(formation, idx, n, rw, a.pos(), formationYaw, true, spacing);
            // Hysteresis: a bot already in its slot tolerates more drift before moving again.
            stopDist = inFormationSlot ? SLOT_LEAVE_DIST : SLOT_ENTER_DIST;
        }

        if (fly) {
            releaseFormationStance();
            if (elytraFollowController.tickFly(goal, followEntity.getY())) return;
        } else if (elytraFollowController.isFlying()) {
            elytraFollowController.land();
        }

        double dx = goal.x - bot.getX(), dz = goal.z - bot.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > stopDist) {
            inFormationSlot = false;

            LivingEntity prevTarget = target;
            target = followEntity;

            if (formation == FollowFormation.Type.NONE) {
                pathFollower.chase(goal, followEntity.position());
                bot.setYHeadRot(bot.getYRot());
            } else {
                pathFollower.chase(goal);
            }
            target = prevTarget;
            TeamTactics pace = formation == FollowFormation.Type.NONE ? null : TeamFormationOrders.tacticsFor(botName);
            double mv = pace != null ? pace.movementSpeed : 1.0;
            if (mv < 0.95) {

                setSpeedScale((float) mv);
                bot.setSprinting(false);
            } else {
                bot.setSprinting(dist > 3 || mv > 1.25);
                if (mv >= 1.5 && dist > 4.0 && bot.onGround()
                        && !BunnyHopController.runsInsteadOfHopping(bot)
                        && BunnyHopController.landingSafe(bot)) {
                    BotCommands.jumpOnce(server, botName);
                }
            }
            applyFormationStance(pace, formation, false);
        } else {
            pathFollower.reset();
            BotCommands.stopMoving(server, botName);
            bot.setSprinting(false);
            inFormationSlot = true;
            applyFormationStance(formation == FollowFormation.Type.NONE ? null : TeamFormationOrders.tacticsFor(botName),
                    formation, true);

            float yaw = formation == FollowFormation.Type.NONE
                    ? (float) Math.toDegrees(Math.atan2(-(followEntity.getX() - bot.getX()), followEntity.getZ() - bot.getZ()))
                    : formationYaw;
            bot.setYRot(yaw); bot.setYHeadRot(yaw); bot.setYBodyRot(yaw);
        }
        BotManager.tickLookAt(bot, server);
    }

    private boolean inFormationSlot = false;
    private float formationYaw = 0.0F;

    private boolean speedScaled = true;
    // Skips the action-pack call when the speed is already unscaled.
    private void setSpeedScale(float scale) {
        boolean scaled = scale < 0.999F;
        if (!scaled && !speedScaled) return;
        speedScaled = scaled;
        BotPlayerActionPack pack = Internals.get().actionPack(bot);
        if (pack != null) pack.setSpeedScale(scale);
    }

    private boolean formationStance = false;

    private void applyFormationStance(TeamTactics orders, FollowFormation.Type formation, boolean holdingSlot) {
        boolean want = orders != null && formation != FollowFormation.Type.NONE
                && orders.shieldBehaviour != TeamTactics.ShieldBehaviour.FREE
                && bot.getOffhandItem().is(Items.SHIELD)
                && (holdingSlot || enemyWithin(24.0));
        if (!want) { releaseFormationStance(); return; }
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);
        bot.setShiftKeyDown(orders.shieldBehaviour == TeamTactics.ShieldBehaviour.SHIELD_WALL);
        formationStance = true;
    }

    private void releaseFormationStance() {
        if (!formationStance) return;
        formationStance = false;
        if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) bot.releaseUsingItem();
        bot.setShiftKeyDown(false);
    }

    private static int indexOfIgnoreCase(List<String> list, String name) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).equalsIgnoreCase(name)) return i;
        return -1;
    }
    public boolean holdingStandoff() { return holdingStandoff; }

    public LivingEntity getTarget() { return target; }
    public ServerPlayer getBot() { return bot; }
    public String getRevengeTargetName() { return revengeTargetName; }
    public void notifyHurtBy(String attackerName) { this.revengeTargetName = attackerName; }

    private void applyReachAttribute() {
        AttributeInstance attr = bot.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attr == null) return;
        if (Math.abs(attr.getBaseValue() - attackRange) > 1e-6) attr.setBaseValue(attackRange);
    }
}
