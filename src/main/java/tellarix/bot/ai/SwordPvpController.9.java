package tellarix.bot.ai;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

public class SwordPvpController {
    private double attackRange = 3.0;
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final OffhandManager offhandManager;
    private final ShieldController shieldController;
    private final FightState fightState = new FightState();
    private EffectiveSettings effectiveSettings;
    private LivingEntity target;
    private int tickCount;
    // ── Critical hit state ──────────────────────────────────────────────────
    private boolean jumpedForCrit = false;   // true while mid-crit-jump arc
    private int critJumpTick = 0;   // tick when the crit jump was initiated
    private int critSwingHold = 0;
    private boolean comboThisCycle = false;
    private boolean earlyCritThisCycle = false;
    private int autoCritWindow = 0;
    private int critFollowUpWindow = 0;
    private int critChainWindow = 0;
    private boolean inCombo = false;
    private int comboHitsLeft = 0;
    private int swingHold = 0;
    private int hitSelectHold = 0;
    private int noKbHoldW = 0;
    private int releaseAfterHit = 0;
    private int sprintHitHold = 0;
    private int jumpResetCooldown = 0;
    private int mirrorPunishWindow = 0;
    private int reactionCountdown = -1;
    private int targetLandWindow = 0;
    private int overextendWindow = 0;
    private int healPunishWindow = 0;
    private int armorPunishWindow = 0;
    private int targetPingMs = 0;
    private boolean targetHighPing = false;
    private int answerSwingWindow = 0;
    private final AxeController axeController;
    private static final Random RNG = new Random();

    private boolean maybeStartCombo() {
        if (targetPingMs > 200) return false;
        if (shouldStartCombo()) {
            inCombo = true;
            // Plans 3 to 7 hits; combos never start against targets above 200 ms ping.
            comboHitsLeft = 3 + RNG.nextInt(5);
            return true;
        }
        return false;
    }
    private boolean comboShieldLock() {
        // The lock holds only while a combo runs and our last hit was within 20 ticks.
        return inCombo && fightState.ticksSinceOurHit() <= 20;
    }
    /** Swaps to a hotbar axe for a single sprint hit, then swaps back. */
    private void doAxeFlick(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        int flickAxe = -1;
        // Only the hotbar, slots 0 to 8, is searched; the first axe wins, and without one nothing
        // happens.
        for (int i = 0; i < 9; i++) {
            if (WeaponSelector.getType(bot.getInventory().getItem(i)) == WeaponSelector.WeaponType.AXE) {
                flickAxe = i; break;
            }
        }
        if (flickAxe >= 0) {
            // Don't swap into a live i-frame window; the hit would be wasted.
            if (tellarix.compat.McCompat.invulnerableTime(target) > 10) return;
            int prevSlot = tellarix.util.InventoryUtils.selected(bot.getInventory());
            tellarix.util.InventoryUtils.select(bot.getInventory(), flickAxe);
            tellarix.util.EquipmentSync.syncNow(bot);
            bot.setSprinting(true);
            bot.attack(target);
            tellarix.compat.McCompat.swing(bot, net.minecraft.world.InteractionHand.MAIN_HAND);
            bot.resetAttackStrengthTicker();
            // The previous slot is restored and synced right after the hit, so the axe is held for
            // a single attack.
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
        // The answering combo plans 3 to 6 hits.
        comboHitsLeft = 3 + RNG.nextInt(4);
    }
    private void doCombo(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        if (charge >= comboFireAt()) {
            // A falling target delays the swing by at most 6 ticks before it fires anyway.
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
                // The chain extends only for 2 to 11 prior hits, an unshielded target and a hit
                // within the last 20 ticks; it adds 2 or 3 hits.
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
        // The fall speed must be below the difficulty's crit threshold, and the bot must be
        // airborne with some fall distance.
        boolean falling = bot.getDeltaMovement().y < critVelThreshold && bot.fallDistance > 0 && !bot.onGround();
        // Give up on a crit jump that never reached the falling phase.
        if (tickCount - critJumpTick > 15) {
            jumpedForCrit = false;
            return;
        }
        // A falling swing needs 92% charge and waits out more than 2 ticks of invulnerability or a
        // raised shield; the jump stays pending until the 15-tick limit above.
        if (falling && charge < 0.92f) return;
        if (falling && (McCompat.invulnerableTime(target) > 2 || target.isBlocking())) return;
        if (falling) {
            critSwingHold = 2;
            critSwingNow(esForAim, target);
            if (!targetInWeb && esForAim.roll()) noKbHoldW = 5;
            jumpedForCrit = false;
            // These windows feed doCritJump: the 12-tick one allows a second crit on an airborne
            // target, and the 30-tick one opens a chapter.
            critFollowUpWindow = 12;
            critChainWindow = 30;
        }
    }
    private void doSweep(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        // Vanilla sweeps need a fully charged hit without sprinting, hence full charge, sprint off
        // and no movement input.
        if (charge >= 1.0f) {
            sprintOffForCrit();
            BotCommands.setMovement(server, name, 0.0f, 0.0f);
            critSwingHold = 2;
            orientAndSwing(esForAim);
            jumpedForCrit = false;
        }
    }
    private void doPinFleeing(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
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
            // A chapter is any live punish or chain window with the target within 3.4 blocks; it
            // lets the crit jump launch at 55% charge and skips the hold and combo-opener checks.
            boolean inChapter = (critChainWindow > 0
                    || targetLandWindow > 0
                    || healPunishWindow > 0
                    || armorPunishWindow > 0
                    || overextendWindow > 0
                    || axeController.punishActive())
                    && bot.distanceTo(target) <= 3.4;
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
            if (!inChapter && shouldHoldSwing()) {
                hitSelectHold++;
                return;
            }
            if (inChapter ||
                readyToFire(charge, earlyLoot
                    ? 0.55f : 0.95f)) {
                hitSelectHold = 0;
                // No jump into more than 6 ticks of invulnerability; outside a chapter the
                // reaction countdown is zeroed.
                if (tellarix.compat.McCompat.invulnerableTime(target) > 6) {
                    if (!inChapter) reactionCountdown = 0;
                    return;
                }
                swingHold = 0;
                // Outside chapters and early jumps the combo opener may take this tick instead of
                // the jump.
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
                tellarix.util.BotCommands.jumpOnce(server, name);
                jumpedForCrit = true;
                critJumpTick = tickCount;
            }
        }
    }
    private void doFallback(WeaponSelector.WeaponType weapon, float charge, String name, EffectiveSettings esForAim, boolean targetInWeb) {
        jumpedForCrit = false;
        // Swings only when the target is not webbed, or when the bot is webbed too.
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
                    // The 60 limit leaves room to add 4 without passing a full 64 stack, and the
                    // placement loop below uses the same limit, so any slot counted as room here
                    // can take the charges.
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
                // When no slot takes the charges they are dropped at the bot's feet, and the loop
                // stops so no more rods are spent.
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
        // Derives the planks id from the log id, e.g. "stripped_dark_oak_log" becomes
        // "dark_oak_log", then "dark_oak", then "dark_oak_planks"; "crimson_stem" becomes
        // "crimson_planks".
        String id = items.getKey(log.getItem()).getPath();
        if (id.startsWith("stripped_")) id = id.substring("stripped_".length());
        int us = id.lastIndexOf('_');
        // An id with no underscore, or one that starts with an underscore, has no wood prefix, so
        // there are no planks for it.
        if (us <= 0) return null;
        net.minecraft.world.item.Item it = items.getValue(
            net.minecraft.resources.Identifier.withDefaultNamespace(id.substring(0, us) + "_planks"));
        // An id the registry does not know gives null or air; both count as no planks, which ends
        // the crafting loop.
        return (it == null || it == net.minecraft.world.item.Items.AIR) ? null : it;
    }

    /** Requests a post-attack blockhit, longer for cautious play styles and high-ping targets. */
    private void afterAttackBlockhit() {
        if (!offhandManager.hasShieldInOffhand()) return;
        // Window lengths: 40 for SAFE and DEFENSIVE, 12 for AGGRESSIVE, 30 otherwise; a high-ping
        // target adds 8, so AGGRESSIVE against high ping gives 20.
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
        // Only a real fall counts; -0.08 is below the small downward speed of a standing entity.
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
        // Guards the division when both stand in the same column.
        if (len < 0.001) return false;
        // Projects the target's horizontal velocity onto the unit direction toward the bot; the
        // result is its speed toward the bot in blocks per tick.
        double dot = (tv.x * toBot.x + tv.z * toBot.z) / len;
        return dot > 0.05;
    }

    private boolean shouldStartCombo() {
        if (target == null) return false;
        if (!comboThisCycle) return false;
        if (jumpedForCrit) return false;
        if (critChainWindow > 0) return false;
        // Prefer a crit unless a hit chain is already running.
        boolean chainLive = fightState.comboHits() >= 1 && fightState.ticksSinceOurHit() <= 20;
        // A crit is preferred unless a chain hit landed in the last 20 ticks.
        if (!chainLive && canAttemptCrit()) return false;
        if (bot.distanceTo(target) > attackRange + 0.5) return false;
        // No combo at 3 health or less.
        if (bot.getHealth() <= 3.0f) return false;
        if (target.isBlocking()) return false;
        Vec3 vel = bot.getDeltaMovement();
        // A horizontal speed above 0.4 blocks per tick refuses the combo.
        if (Math.sqrt(vel.x * vel.x + vel.z * vel.z) > 0.4) return false;
        return true;
    }

    /** Counts living, non-bot players within attack range, skipping allies other than the current target. */
    private int countNearbyEnemies() {
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isAlive() && !p.isSpectator() && !(bot.distanceTo(p) > attackRange)
                    && !McCompat.tags(p).contains("tellarix")) {
                if (p != target) {
                    String pName = p.getScoreboardName();
                    // && binds tighter than ||, so creative players are skipped only when
                    // ignoreCreative is set, while the follow target and bot allies are always
                    // skipped; the current target is counted even if it matches any of these.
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
        // Horizontal speed above 0.65 blocks per tick rules out a crit.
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
        // Cached per tick, so repeated checks in the same tick reuse the first block probe.
        if (critFootingTick == tickCount) return critFootingOk;
        critFootingTick = tickCount;
        critFootingOk = true;
        if (target == null) return true;
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A target almost straight above or below gives no usable direction, so footing is treated
        // as safe.
        if (len < 0.05) return true;
        // The landing probe reaches half a block past the target, capped at 2.5 blocks: a target
        // 1.5 away gives 2.0, and one 4 away gives 2.5.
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
        // Probes feet and head height one block past the target, along the line from the bot.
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
        // The spot 1.5 blocks past the target and the four blocks below it must all have no
        // collision shape.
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
        // The cooldown only counts down on calls to this method.
        if (jumpResetCooldown > 0) {
            jumpResetCooldown--;
            return;
        }
        if (target == null || !bot.onGround()) return;
        if (bot.isUsingItem()) return;
        if (bot.distanceTo(target) > 3.5) return;
        if (!(target instanceof ServerPlayer tp)) return;
        // Jump-resets only while the bot's own swing is under 70% charged and the opponent's is at
        // least 85%.
        if (bot.getAttackStrengthScale(0f) >= 0.7f) return;
        if (tp.getAttackStrengthScale(0f) < 0.85f) return;
        Vec3 look = tp.getLookAngle();
        Vec3 toBot = bot.position().subtract(tp.position()).normalize();
        // Only the horizontal parts are compared, while toBot is normalised in 3D, so a large
        // height difference lowers the dot and can block the jump.
        double dot = look.x * toBot.x + look.z * toBot.z;
        if (dot < 0.7) return;
        // A failed roll still starts the 15-tick cooldown, so the roll happens at most once per
        // cooldown.
        if (!EffectiveSettings.of(botName).rollJumpReset()) {
            jumpResetCooldown = 15;
            return;
        }
        BotCommands.jumpOnce(server, botName);
        jumpResetCooldown = 15;
    }

}
