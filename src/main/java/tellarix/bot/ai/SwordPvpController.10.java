package tellarix.bot.ai;
import java.util.Random;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.bot.perf.BotAiTier;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.BotMath;
import tellarix.util.InventoryUtils;

public class SwordPvpController {

    private double attackRange = 3.0;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final PathFollower pathFollower;
    private final OffhandManager offhandManager;
    private final WeaponSelector weaponSelector;
    private final RangedController rangedController;
    private final HealingController healingController;
    private final FightState fightState = new FightState();
    private final SwingReach swingReach = new SwingReach();

    private final BunnyHopController bunnyHopController;
    private final MaceDiveForecast diveForecast;
    private final IdleHumanizer idleHumanizer;
    private final AnchorPvpController anchorPvpController;
    private final WanderController wanderController;

    private LivingEntity target;
    private int tickCount;

    // The bot jumps for a crit; critSwingHold keeps the crit swing going for a
    // couple of ticks after it is released.
    private boolean jumpedForCrit = false;
    private int critSwingHold = 0;

    // Side-step away from an incoming mace dive.
    private int dodgeTicksLeft = 0;
    private float dodgeYaw = 0.0F;

    // Shield raised against an incoming fall attack: either the offhand shield, or a
    // shield swapped into the hotbar and used from the main hand.
    private boolean fallShieldUsesOffhand = false;
    private int mainHandShieldSlot = -1;
    private int mainHandShieldSrc = -1;

    private int reactionCountdown = -1;
    private int sprintHitHold = 0;
    private static final Random RNG = new Random();
    private boolean inCombo = false;
    private int knockbackTicks = 0;
    private final String botName;
    private BotAiTier aiTier = BotAiTier.FULL;
    private boolean cpvpMode;

    /** True if the bot is moving fast horizontally away from the target. */
    private boolean isKnockedBack() {
        if (target == null) return false;
        Vec3 delta = bot.getDeltaMovement();
        double hv = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Horizontal speed must exceed 0.15 blocks per tick, and a negative dot with the
        // bot-to-target direction means the bot is moving away from the target.
        if (hv <= 0.15) return false;
        Vec3 toMe = target.position().subtract(bot.position()).normalize();
        double dot = delta.x * toMe.x + delta.z * toMe.z;
        return dot < 0.0;
    }

    /**
     * 0 means no reaction, 1 is BRACE and 2 is ANTICIPATE. hitReactTicks bounds how long a
     * reaction may run, and hitReactDelay is BRACE's wait before swinging.
     */
    private int hitReact = 0;
    private int hitReactTicks = 0;
    private int hitReactDelay = 0;

    // Hit reaction after being hit by the target: either BRACE (1) — swing back the
    // moment the attack is strong again — or ANTICIPATE (2) — close in and fall into
    // a crit.
    private boolean earlyCritThisCycle = false;
    private static final float SPEAR_BRACE_MIN_HP = 8.0F;
    private boolean idleSurfacing;
    private static final float CHAIN_HP_FRACTION = 0.8F;
    private static final int CRYSTAL_AFTER_CHAIN_TICKS = 60;
    private static final int MIRROR_TICKS = 60;

    /** Compute the hit-reaction decision after the bot was hit by its target. */
    private void chooseHitReaction(boolean cpvpMode, boolean specialExecuting) {
        // Clearing the reaction first means every early return below leaves no reaction pending.
        hitReact = 0;
        if (target == null || !target.isAlive()) return;
        if (bot.getLastHurtByMob() != target) return;
        if (cpvpMode || specialExecuting || healingController.isHealing() || bot.isUsingItem()) return;
        if (WeaponSelector.getType(bot.getMainHandItem()) != WeaponSelector.WeaponType.SWORD) return;

        EffectiveSettings s = EffectiveSettings.of(botName);
        // While already in a crit jump, only ANTICIPATE is considered, and BRACE is never chosen
        // even when the roll fails.
        if (jumpedForCrit || critSwingHold > 0) {
            if (ticksUntilCharge(0.92f) <= 8 && s.roll()) {
                hitReact = 2;
                hitReactTicks = 14;
                hitReactDelay = 0;
            }
            return;
        }

        int windupTicks = rollReactionDelay();
        // BRACE is chosen only when a strong swing will be ready by the time the rolled windup
        // ends, with 2 ticks of slack. Its 4 + windup ticks leave 4 ticks to land the swing once
        // the delay is over.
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
            // An invulnerable time above 10 would let the hit count only for damage beyond the
            // previous hit, so the swing waits until it is 10 or less.
            if (strongReady() && canSwingAt(target) && McCompat.invulnerableTime(target) <= 10) {
                knockbackTicks++;
                inCombo = false;
                aimAtTarget();
                BotCommands.setMovement(server, this.botName, 1.0f, 0.0f);
                bot.setSprinting(true);
                BotCommands.setSprinting(server, this.botName, true);
                orientAndSwing(s);
                sprintHitHold = 2;
                // Cancels any pending reaction countdown so it does not fire a second swing after
                // this one.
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
        boolean falling = !bot.onGround() && bot.fallDistance > 0.0 && bot.getDeltaMovement().y < 0;
        if (!falling) {
            // Back on the ground with fewer than 12 of the 14 ticks left means the jump is over
            // without a crit, so the reaction is dropped.
            if (bot.onGround() && hitReactTicks < 12) {
                hitReact = 0;
                hitReactTicks = 0;
                return false;
            }
            bot.setSprinting(true);
            BotCommands.setSprinting(server, this.botName, true);
            return true;
        }
        // Vanilla critical hits need the attacker not to be sprinting, so sprint is dropped before
        // the falling swing.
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
        return isFacingTarget() && bot.hasLineOfSight(opp) && bot.distanceTo(opp) <= swingReach.get(attackRange);
    }

    private boolean strongReady() { return bot.getAttackStrengthScale(0.5f) > 0.9f; }

    private int ticksUntilStrong() {
        // Reconstructs the attack-strength ticker from the scale and returns the ticks
        // until the first tick at which strongReady() holds.
        float delay = bot.getCurrentItemAttackStrengthDelay();
        int t = Math.round(bot.getAttackStrengthScale(0f) * delay);
        // Inverts strongReady(): the scale is ticker/delay, so a strong swing needs ticker + 0.5 >
        // 0.9 * delay, and the first such whole tick is floor(0.9 * delay - 0.5) + 1. For a
        // 12.5-tick sword this is 11, so at scale 0.4 (ticker 5) it returns 6.
        int needed = (int) Math.floor(0.9f * delay - 0.5f) + 1;
        return Math.max(0, needed - t);
    }

    private int ticksUntilCharge(float threshold) {
        float cur = bot.getAttackStrengthScale(0f);
        // Rounds up so the result is never early. For example, at threshold 0.92, scale 0.5 and
        // delay 12.5, it gives ceil(5.25) = 6 ticks.
        return cur >= threshold ? 0 : (int) Math.ceil((threshold - cur) * bot.getCurrentItemAttackStrengthDelay());
    }

    /** True if the bot is being knocked back away from the target at high speed. */
    private boolean isHardIncomingHit() {
        if (!isKnockedBack()) return false;
        Vec3 d = bot.getDeltaMovement();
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
        if (e instanceof Player p && !p.onGround() && p.getY() - bot.getY() >= 1.5) {
            double dx = p.getX() - bot.getX(), dz = p.getZ() - bot.getZ();
            // 36 is 6 squared, the horizontal radius.
            return (dx * dx + dz * dz <= 36 && carriesSmashWeapon(p)) ? p : null;
        }
        return null;
    }

    /** True if the bot can launch itself upward: on ground, full AI, with a mace and a ready wind charge. */
    private boolean canGoUpNow() {
        if (!bot.onGround() || cpvpMode || aiTier != BotAiTier.FULL || healingController.isHealing()) return false;
        if (bot.isInWater() || bot.isInLava() || bot.isPassenger()) return false;
        Inventory inv = bot.getInventory();
        int mace = -1;
        int charge = -1;
        // Scans the 36 main inventory slots and stops once both items are found. Only the wind
        // charge's cooldown gates the launch.
        for (int i = 0; i < 36 && (mace < 0 || charge < 0); i++) {
            ItemStack st = inv.getItem(i);
            if (mace < 0 && st.is(Items.MACE)) mace = i;
            if (charge < 0 && st.is(Items.WIND_CHARGE)) charge = i;
        }
        return mace >= 0 && charge >= 0 && !bot.getCooldowns().isOnCooldown(inv.getItem(charge));
    }

    private boolean hasShieldForDive() {
        ItemStack off = bot.getOffhandItem();
        // An offhand shield takes precedence. Otherwise only the first shield found is checked,
        // since shield cooldowns apply to the item type rather than the stack.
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
        // 12.25 is 3.5 squared. The attacker must also be falling faster than 0.3 blocks per tick.
        if (dx * dx + dz * dz > 12.25) return false;
        if (fallVelY(target) >= -0.3) return false;
        return carriesSmashWeapon(target);
    }

    private double fallVelY(LivingEntity e) {
        // The current target's velocity comes from targetVelocity(), while any other entity uses
        // its own delta movement.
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
        // A forecast dive due within 10 ticks raises the shield regardless of distance or weapon.
        if (d != null && d.ticks() <= 10) return true;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // 20.25 is 4.5 squared. Beyond that, or at about the bot's height, the shield stays down.
        if (dx * dx + dz * dz > 20.25) return false;
        if (!carriesSmashWeapon(target)) return false;
        boolean atGround = target.onGround() || target.getY() - bot.getY() <= 0.5;
        return !atGround;
    }

    private void faceEntity(LivingEntity e) {
        Vec3 eye = bot.getEyePosition();
        // Aims at the middle of the entity's bounding box rather than its feet.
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
        // If both stand on the same spot there is no "away" direction, so the dodge falls back to
        // +X rather than dividing by a near-zero length.
        if (len < 0.01) {
            dx = 1.0;
            dz = 0.0;
        } else {
            dx /= len;
            dz /= len;
        }
        // Minecraft yaw faces along (-sin yaw, cos yaw), hence atan2(-dx, dz) for the heading
        // along (dx, dz).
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
        // (rx, rz) is the direction a positive strafe input moves the player. Projecting the dodge
        // heading onto both axes lets the bot keep looking at the target while it moves; a heading
        // equal to the current yaw gives forward 1 and strafe 0.
        double rx = Math.cos(rad);
        double rz = Math.sin(rad);
        double aRad = Math.toRadians(dodgeYaw);
        double ax = -Math.sin(aRad);
        double az = Math.cos(aRad);
        float forward = (float) (ax * fx + az * fz);
        float strafe = (float) (ax * rx + az * rz);
        meleeMove(botName, forward, strafe);
        bot.setSprinting(false);
    }

    private void startFallAttackShield() {
        if (offhandManager.hasShieldInOffhand()) {
            // Any shield swapped into the hotbar is put back before the offhand one is used, so
            // the two modes never overlap.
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
            healingController.biteInterrupted();
        }
        if (fallShieldUsesOffhand) {
            // If the offhand shield disappeared mid-dive, the bot falls back to a main-hand
            // shield.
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
        // A hotbar shield is used in place, and a source of -1 means there is nothing to swap back
        // later.
        if (srcSlot < 9) {
            hotbarSlot = srcSlot;
            mainHandShieldSrc = -1;
        } else {
            hotbarSlot = InventoryUtils.moveToHotbarSafe(inv, srcSlot);
            // The original slot is remembered so stopMainHandShield can return the shield there.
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
        // The swap writes copies taken before either slot changes. It is skipped when the shield
        // never left its slot.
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
        // Keeps the bot in a band of 7 to 20 blocks: it backs off inside the band, chases beyond
        // it, and stands still within it.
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
        if (bot.isUnderWater()) {
            bot.setJumping(true);
            idleSurfacing = true;
        } else if (idleSurfacing) {
            bot.setJumping(false);
            idleSurfacing = false;
        }
    }

    private void idle() {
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
        // A crossbow is loaded while idle so it is ready when a fight starts.
        if (weaponSelector.selectCrossbowIfAvailable()) {
            rangedController.tickPreload();
        }
    }

    private enum CpvpPick {
        CHAIN,
        ANCHOR,
        CRYSTAL
    }

    private int crystalAfterChainUntil = 0;
    /**
     * Starting far in the past keeps the mirror windows closed until the opponent is actually seen
     * using an explosive.
     */
    private int oppAnchorTick = -10000;
    private int oppCrystalTick = -10000;
    private boolean anchorAfterCrystal = false;

    private static final double CRYSTAL_HIGH_GROUND = 1.0;

    private static final double CPVP_FOLLOW_DIST = 3.0;
    private static final double CPVP_CROWD_DIST = 1.8;

    /** Chooses the crystal-PvP attack: chain at high target HP, otherwise mirror the opponent's recent explosive. */
    private CpvpPick pickCpvp(LivingEntity t) {
        // The checks are ordered by priority. With 20 max health, the chain applies at 16 HP or
        // more, and always during the opening.
        boolean chainHp = fightState.isOpening() || t.getHealth() >= t.getMaxHealth() * CHAIN_HP_FRACTION;
        if (t.onGround() && t.getY() - bot.getY() >= CRYSTAL_HIGH_GROUND) return CpvpPick.CRYSTAL;
        if (tickCount < crystalAfterChainUntil) return CpvpPick.CRYSTAL;
        if (anchorAfterCrystal) return chainHp ? CpvpPick.CHAIN : CpvpPick.ANCHOR;
        if (chainHp) return CpvpPick.CHAIN;
        int sinceAnchor = tickCount - oppAnchorTick;
        int sinceCrystal = tickCount - oppCrystalTick;
        // The opponent's more recent explosive within 60 ticks is mirrored, and a tie goes to the
        // anchor.
        if (sinceAnchor <= MIRROR_TICKS && sinceAnchor <= sinceCrystal) return CpvpPick.ANCHOR;
        if (sinceCrystal <= MIRROR_TICKS) return CpvpPick.CRYSTAL;
        return preferAnchorOverCrystal(t) ? CpvpPick.ANCHOR : CpvpPick.CRYSTAL;
    }

    private void watchOpponentTool(LivingEntity t) {
        ItemStack main = t.getMainHandItem();
        // Holding an anchor or glowstone counts as anchor use, even before anything explodes.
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
            // Each strafe burst keeps one direction for 15 to 39 ticks.
            cpvpStrafeTicks = 15 + RNG.nextInt(25);
        }
        float[] ang = BotMath.getAngles(bot.getEyePosition().x, bot.getEyePosition().y, bot.getEyePosition().z,
                                        target.getX(), target.getEyeY(), target.getZ());
        float yaw = BotMath.wrapDegrees(BotMath.smoothYawToward(bot.getYRot(), ang[0], 32.0f));
        bot.setYRot(yaw); bot.setYHeadRot(yaw); bot.setYBodyRot(yaw);
        bot.setSprinting(false);
        // The bot backs off at half speed when closer than 1.8 blocks, and otherwise only strafes.
        meleeMove(this.botName, dist < CPVP_CROWD_DIST ? -0.5f : 0.0f, cpvpStrafeDir);
    }

    private int lastAnchorActiveTick = -10000;

    /** Randomly prefers an anchor, more likely against a grounded, healthy, slow target; never in the Nether. */
    private boolean preferAnchorOverCrystal(LivingEntity t) {
        if (t == null) return false;
        // Respawn anchors do not explode in the Nether, so crystals are always used there.
        if (bot.level().dimension() == Level.NETHER) return false;
        boolean cpvp = inCrystalPvpMode(t);
        if (fightState.isOpening()) return true;
        // In crystal mode, no anchor is chosen within 10 ticks of the last one.
        if (cpvp && tickCount - lastAnchorActiveTick < CPVP_ANCHOR_MIN_GAP_TICKS) return false;
        // Base 0.7, rising to 0.97 for a grounded, healthy (above 14 HP), slow target. In crystal
        // mode, a target 2 or more blocks above drops to 0.55.
        double score = 0.7;
        if (t.onGround()) score += 0.12;
        if (t.getHealth() > 14.0F) score += 0.08;
        double speedSq = t.getDeltaMovement().horizontalDistanceSqr();
        if (speedSq < 0.02) score += 0.07;
        if (cpvp && t.getY() - bot.getY() >= 2.0) score -= 0.15;
        return RNG.nextDouble() < score;
    }
}
