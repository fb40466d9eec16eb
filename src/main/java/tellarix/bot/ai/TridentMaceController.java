package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import tellarix.util.BotMath;

/**
 * Trident-Riptide + Mace-Smash combo. The bot throws itself skyward with the Trident,
 * then slams down on the target with the Mace.
 *
 * Sequence:
 *   1. CHARGE  - hold UseItem on the trident for a few ticks.
 *   2. RIPTIDE_UP - fire Riptide straight up a fixed number of times.
 *   3. RIPTIDE_DIVE - aim back down at the target and release once more.
 *   4. SMASH - swap to the Mace and hit the target once in range with enough
 *              fall distance.
 *
 * Exits to IDLE after smash or abort.
 */
public final class TridentMaceController {
	/** Minimum Riptide enchantment level for the combo trident. */
	public static final int REQUIRED_RIPTIDE_LEVEL = 3;
	/**
	 * Radii and distances are in blocks, durations in server ticks.
	 */
	private static final double TRIGGER_RANGE = 28.0;
	private static final double MIN_FALL_DIST = 1.5;
	/**
	 * Full cooldown after a smash; abort() sets only half, 70 ticks.
	 */
	private static final int COOLDOWN_TICKS = 140;
	private static final int MAX_CHARGE_TICKS = 24;
	private static final int MAX_RIPTIDE_UP_TICKS = 50;
	private static final int MAX_DIVE_TICKS = 45;
	private static final int MAX_SMASH_TICKS = 50;
	/** Riptide releases during the climb. */
	private static final int RIPTIDE_UP_COUNT = 2;
	private static final int RIPTIDE_COOLDOWN = 6;
	private static final float UP_PITCH = -89.0F;
	/** Use ticks needed before a riptide release. */
	private static final int CHARGE_TICKS = 12;

	private enum Phase { IDLE, CHARGING, RIPTIDE_UP, RIPTIDE_DIVE, SMASHING }

	private Phase phase = Phase.IDLE;
	private int phaseTick;
	private int cooldown;
	private int riptidesLeft;
	private int riptideCooldown;
	private int chargeTicks;
	private int tridentSlot = -1;
	private int maceSlot = -1;
	private int prevSlot;
	private final tellarix.util.StunSlam stunSlam = new tellarix.util.StunSlam();

	private final ServerPlayer bot;
	private final MinecraftServer server;

	public TridentMaceController(ServerPlayer bot, MinecraftServer server) {
		this.bot = bot;
		this.server = server;
	}

	/**
	 * Both cooldowns count down once per call, before the phase runs. Returns true while the combo
	 * steers the bot this tick; IDLE returns true only on the tick it starts.
	 */
	public boolean tick(LivingEntity target, double dist) {
		if (cooldown > 0) cooldown--;
		if (riptideCooldown > 0) riptideCooldown--;
		return switch (phase) {
			case IDLE -> tickIdle(target, dist);
			case CHARGING -> tickCharging();
			case RIPTIDE_UP -> tickRiptideUp(target);
			case RIPTIDE_DIVE -> tickRiptideDive(target);
			case SMASHING -> tickSmashing(target);
		};
	}

	public boolean isExecuting() {
		return phase != Phase.IDLE;
	}

	public void reset() {
		// Trident flight is a committed arc: only abort once the bot is back
		// on the ground, never mid-arc.
		if (phase != Phase.IDLE && bot.onGround()) abort();
	}

	/** True iff the hotbar holds a trident with Riptide &gt;= 3 and a mace. */
	public static boolean hasComboInHotbar(ServerPlayer bot) {
		return findRiptideTridentSlot(bot) >= 0 && findMaceSlot(bot) >= 0;
	}

	/**
	 * Checks items and the riptide gate only, not the cooldown or range that tickIdle also needs.
	 */
	public static boolean canAttempt(ServerPlayer bot) {
		if (!hasComboInHotbar(bot)) return false;
		return mayRiptide(bot);
	}

	// ----- Phase handlers ------------------------------------------------------

	private boolean tickIdle(LivingEntity target, double dist) {
		if (target == null || !target.isAlive()) return false;
		if (cooldown > 0) return false;
		if (dist > TRIGGER_RANGE) return false;
		if (!bot.onGround()) return false;
		// Riptide only in water / rain unless the settings allow it anywhere.
		if (!mayRiptide(bot)) return false;
		tridentSlot = findRiptideTridentSlot(bot);
		maceSlot = findMaceSlot(bot);
		if (tridentSlot < 0 || maceSlot < 0) return false;
		// Per-bot technique roll.
		if (!tellarix.EffectiveSettings.of(bot.getScoreboardName()).roll()) return false;
		// Saved so abort() can hand the bot back its original hotbar slot.
		prevSlot = tellarix.util.InventoryUtils.selected(bot.getInventory());
		riptidesLeft = RIPTIDE_UP_COUNT;
		chargeTicks = 0;
		enterPhase(Phase.CHARGING);
		return true;
	}

	private boolean tickCharging() {
		phaseTick++;
		if (!comboItemsPresent()) { abort(); return false; }
		if (phaseTick > MAX_CHARGE_TICKS) { abort(); return false; }
		tellarix.util.BotCommands.stopMoving(server, bot.getScoreboardName());
		bot.setSprinting(false);
		tellarix.util.InventoryUtils.select(bot.getInventory(), tridentSlot);
		bot.setXRot(UP_PITCH);
		bot.yHeadRot = bot.getYRot();
		ItemStack trident = bot.getMainHandItem();
		if (!trident.is(Items.TRIDENT)) { abort(); return false; }
		if (!bot.isUsingItem()) {
			bot.startUsingItem(InteractionHand.MAIN_HAND);
		}
		// chargeTicks is not reset on entering RIPTIDE_UP, so the first fireRiptide call sees 13
		// >= 12 and launches at once.
		chargeTicks++;
		if (chargeTicks >= CHARGE_TICKS) {
			enterPhase(Phase.RIPTIDE_UP);
		}
		return true;
	}

	private boolean tickRiptideUp(LivingEntity target) {
		phaseTick++;
		if (target == null || !target.isAlive()) { abort(); return false; }
		if (!comboItemsPresent()) { abort(); return false; }
		if (phaseTick > MAX_RIPTIDE_UP_TICKS) {
			// Safety fallback: climb took too long, skip to the dive.
			chargeTicks = 0;
			enterPhase(Phase.RIPTIDE_DIVE);
			return true;
		}
		// Keep the trident selected and pitch straight up.
		tellarix.util.InventoryUtils.select(bot.getInventory(), tridentSlot);
		bot.setXRot(UP_PITCH);
		bot.yHeadRot = bot.getYRot();
		// Reset so the dive release needs a full 12-tick charge of its own.
		if (riptidesLeft <= 0) {
			chargeTicks = 0;
			enterPhase(Phase.RIPTIDE_DIVE);
			return true;
		}
		// After a release the climb waits 6 ticks, then fireRiptide recharges 12 ticks. Releases
		// land about 17 ticks apart, so both fit inside MAX_RIPTIDE_UP_TICKS.
		if (riptideCooldown > 0) return true; // waiting for previous release
		// Fire straight up.
		boolean fired = fireRiptide(UP_PITCH, bot.getYRot());
		if (fired) {
			riptidesLeft--;
			riptideCooldown = RIPTIDE_COOLDOWN;
		}
		return true;
	}

	private boolean tickRiptideDive(LivingEntity target) {
		phaseTick++;
		if (target == null || !target.isAlive()) { abort(); return false; }
		if (!comboItemsPresent()) { abort(); return false; }
		if (phaseTick > MAX_DIVE_TICKS) {
			// Dive too long -> give up the follow-up riptide and go straight to smash.
			tellarix.util.InventoryUtils.select(bot.getInventory(), maceSlot);
			enterPhase(Phase.SMASHING);
			return true;
		}
		faceTowardTarget(target, true);
		tellarix.util.InventoryUtils.select(bot.getInventory(), tridentSlot);
		if (riptideCooldown <= 0 && mayRiptide(bot)) {
			if (fireRiptide(bot.getXRot(), bot.getYRot())) {
				riptideCooldown = RIPTIDE_COOLDOWN;
				// The mace goes to hand on the release tick, so it is already held for every
				// SMASHING tick.
				tellarix.util.InventoryUtils.select(bot.getInventory(), maceSlot);
				enterPhase(Phase.SMASHING);
			}
		}
		return true;
	}

	private boolean tickSmashing(LivingEntity target) {
		phaseTick++;
		if (target == null || !target.isAlive()) { abort(); return false; }
		if (!comboItemsPresent()) { abort(); return false; }
		if (phaseTick > MAX_SMASH_TICKS) { abort(); return false; }
		tellarix.util.InventoryUtils.select(bot.getInventory(), maceSlot);
		faceTowardTarget(target, false);
		driftToward(target);
		double dist = bot.distanceTo(target);
		boolean inRange = dist <= tellarix.EffectiveSettings.of(bot.getScoreboardName()).attackRange();
		boolean hasFall = bot.fallDistance > MIN_FALL_DIST && MaceSmashGates.botMayUseSmashFallBonus(bot);
		// The phaseTick guard keeps ground contact in the first three smash ticks from ending the
		// combo.
		boolean landed = bot.onGround() && phaseTick > 3;
		if (inRange && hasFall) {
			if (!bot.hasLineOfSight(target)) {
				// Keep falling until we see again; abort once landed.
				if (landed) { abort(); return false; }
				return true;
			}
			bot.setSprinting(true);
			// Stun-Slam layer: may replace the plain mace smash with an
			// axe-assisted one.
			tellarix.EffectiveSettings effs = tellarix.EffectiveSettings.of(bot.getScoreboardName());
			tellarix.settings.TechniqueConfig cfg = effs.techniques();
			tellarix.util.StunSlam.Result res = stunSlam.tick(bot, target, findAxeSlot(), maceSlot,
					cfg.stunSlamVariant, cfg.stunSlam, effs);
			if (res == tellarix.util.StunSlam.Result.HOLD) {
				return true; // Stun-Slam still in progress: stay in SMASHING
			}
			// SMASHED means StunSlam already landed the hit. Any other result falls back to a
			// plain mace attack.
			if (res != tellarix.util.StunSlam.Result.SMASHED) {
				tellarix.util.InventoryUtils.select(bot.getInventory(), maceSlot);
				tellarix.util.EquipmentSync.syncNow(bot);
				bot.attack(target);
				tellarix.compat.McCompat.swing(bot, InteractionHand.MAIN_HAND);
			}
			abort();
			// Set after abort(), which would otherwise leave only the half cooldown.
			cooldown = COOLDOWN_TICKS;
			return true;
		}
		if (landed) { abort(); return false; }
		return true;
	}

	// ----- Internals -----------------------------------------------------------

	private boolean fireRiptide(float pitch, float yaw) {
		if (!mayRiptide(bot)) return false;
		bot.setYRot(yaw);
		bot.setXRot(pitch);
		bot.yHeadRot = yaw;
		tellarix.util.InventoryUtils.select(bot.getInventory(), tridentSlot);
		ItemStack stack = bot.getMainHandItem();
		if (!stack.is(Items.TRIDENT)) return false;
		// Release only after a full charge burst.
		if (!bot.isUsingItem()) {
			bot.startUsingItem(InteractionHand.MAIN_HAND);
		}
		chargeTicks++;
		if (chargeTicks < CHARGE_TICKS) return false;
		boolean launched = launchRiptide(bot, stack, pitch, yaw);
		if (launched) chargeTicks = 0;
		return launched;
	}

	static boolean launchRiptide(ServerPlayer bot, ItemStack stack, float pitch, float yaw) {
		if (!(bot.level() instanceof ServerLevel level)) return false;
		float strength = EnchantmentHelper.getTridentSpinAttackStrength(stack, bot);
		if (strength <= 0.0F) {
			// Fall back to a strength derived from the Riptide level -
			// 1.5 / 2.25 / 3.0 / 3.75 for Riptide I-IV.
			int tier = tellarix.util.EnchantmentUtils.getEnchantLevel(stack, "riptide");
			if (tier <= 0) return false;
			// Riptide III gives 1.5 + 0.75 * 2 = 3.0.
			strength = 1.5F + 0.75F * (tier - 1);
		}
		// Server-side velocity kick along the look direction.
		float dirX = -Mth.sin(yaw * 0.017453292F) * Mth.cos(pitch * 0.017453292F);
		float dirY = -Mth.sin(pitch * 0.017453292F);
		float dirZ = Mth.cos(yaw * 0.017453292F) * Mth.cos(pitch * 0.017453292F);
		float dirLen = Mth.sqrt((dirX * dirX + dirY * dirY + dirZ * dirZ));
		if (dirLen < 1.0e-4F) return false;
		dirX *= strength / dirLen;
		dirY *= strength / dirLen;
		dirZ *= strength / dirLen;
		net.minecraft.world.phys.Vec3 before = bot.getDeltaMovement();
		// Added to the current velocity, not replacing it, so a dive release also keeps the fall
		// speed.
		bot.setDeltaMovement(before.add(dirX, dirY, dirZ));
		bot.needsSync = true;
		tellarix.compat.McCompat.markVelocityDirty(bot);
		tellarix.util.VexLog.detail(tellarix.TellaRix.LOGGER,
				"[TridentMace] {} LAUNCH strength={} pitch={} yaw={} delta {} -> {}",
				bot.getScoreboardName(), strength, pitch, yaw, before, bot.getDeltaMovement());
		// Spin attack for 20 ticks.
		bot.startAutoSpinAttack(20, 8.0F, stack);
		// Lift the bot off the ground when launching from it.
		if (bot.onGround()) {
			// Lifts the bot about 1.2 blocks so it no longer reports onGround right after a
			// grounded launch.
			bot.move(net.minecraft.world.entity.MoverType.SELF, new net.minecraft.world.phys.Vec3(0.0, 1.1999999, 0.0));
		}
		level.playSound(null, bot,
				SoundEvents.TRIDENT_RIPTIDE_3.value(),
				SoundSource.PLAYERS, 1.0F, 1.0F);
		// Release so the next riptide can charge again.
		bot.stopUsingItem();
		return true;
	}

	/**
	 * Riptide gate: allowed anywhere if the bot's settings say so, otherwise
	 * only in water or rain.
	 */
	static boolean mayRiptide(ServerPlayer bot) {
		tellarix.EffectiveSettings es = tellarix.EffectiveSettings.of(bot.getScoreboardName());
		if (es.riptideAnywhere()) return true;
		return bot.isInWater()
				|| bot.isInWaterOrRain()
				|| (bot.level() != null && bot.level().isRainingAt(bot.blockPosition()));
	}

	private void faceTowardTarget(LivingEntity target, boolean steering) {
		// Aims at 35% of the target's height above its feet.
		float[] look = BotMath.diveLookAngles(
				bot.getYRot(),
				target.getX() - bot.getEyePosition().x,
				(target.getY() + target.getBbHeight() * 0.35) - bot.getEyeY(),
				target.getZ() - bot.getEyePosition().z,
				steering);
		float yaw = look[0];
		float pitch = look[1];
		bot.setYRot(yaw);
		bot.setXRot(pitch);
		bot.yHeadRot = yaw;
	}

	private void driftToward(LivingEntity target) {
		String name = bot.getScoreboardName();
		double dist = bot.distanceTo(target);
		// Within 1.5 blocks the bot stops. Past 3 blocks it sprints.
		if (dist > 1.5) {
			tellarix.util.BotCommands.moveToward(server, bot, target.getX() - bot.getX(), target.getZ() - bot.getZ());
			bot.setSprinting(dist > 3.0);
		} else {
			tellarix.util.BotCommands.stopMoving(server, name);
			bot.setSprinting(false);
		}
	}

	private boolean comboItemsPresent() {
		return findRiptideTridentSlot(bot) >= 0 && findMaceSlot(bot) >= 0;
	}

	private void enterPhase(Phase next) {
		tellarix.util.VexLog.detail(tellarix.TellaRix.LOGGER,
				"[TridentMace] {} phase {} -> {} (chargeTicks={}, riptidesLeft={}, onGround={})",
				bot.getScoreboardName(), phase, next, chargeTicks, riptidesLeft, bot.onGround());
		phase = next;
		phaseTick = 0;
	}

	/**
	 * Every exit path passes through here, so the use release and slot restore always happen.
	 */
	private void abort() {
		if (bot.isUsingItem()) {
			bot.releaseUsingItem();
		}
		tellarix.util.InventoryUtils.select(bot.getInventory(), prevSlot);
		cooldown = COOLDOWN_TICKS / 2;
		riptidesLeft = 0;
		riptideCooldown = 0;
		chargeTicks = 0;
		enterPhase(Phase.IDLE);
	}

	/**
	 * Hotbar only. -1 goes to StunSlam when no axe is there.
	 */
	private int findAxeSlot() {
		var inv = bot.getInventory();
		for (int i = 0; i < 9; i++) {
			if (inv.getItem(i).is(net.minecraft.tags.ItemTags.AXES)) return i;
		}
		return -1;
	}

	/**
	 * Finds a trident with Riptide &gt;= 3 in the hotbar, or -1. Requires the
	 * first trident found to sit in the hotbar.
	 */
	private static int findRiptideTridentSlot(ServerPlayer bot) {
		// Returns -1 whenever InventoryWatcher reports no trident in slots 0-8, even if the hotbar
		// scan below would match.
		int first = tellarix.bot.InventoryWatcher.find(bot, Items.TRIDENT);
		if (first < 0 || first >= 9) return -1;
		var inv = bot.getInventory();
		for (int i = 0; i < 9; i++) {
			ItemStack s = inv.getItem(i);
			if (s.is(Items.TRIDENT)
					&& tellarix.util.EnchantmentUtils.hasEnchantAtLeast(s, "riptide", REQUIRED_RIPTIDE_LEVEL)) {
				return i;
			}
		}
		return -1;
	}

	static int findMaceSlot(ServerPlayer bot) {
		var inv = bot.getInventory();
		for (int i = 0; i < 9; i++) {
			if (inv.getItem(i).is(Items.MACE)) return i;
		}
		return -1;
	}
}
