package tellarix.bot.ai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.ExplosionRules;
import tellarix.util.InventoryUtils;

/**
 * Fires orbital-strike rods (fishing rods carrying a strike tag) at a target.
 * Aimed kinds need line of sight and hold still while aiming; the self-cast kind
 * just faces level and casts.
 *
 * After a cast the controller may re-fire while the rod is still charged (CONFIRM),
 * hold the aim for a few ticks (HOLD), sprint away from the strike point (RUN),
 * or stand still behind a shield (SURVIVE).
 *
 * PROTOCOL:
 *   tick(target, dist) → true while busy (the AI skips everything else).
 *   reset() → on respawn / disable / release.
 */
public final class OrbitalStrikeController {

    private final ServerPlayer bot;

    //per-kind constraints: allowed distance band, ticks to run away after firing, overworld-only.
    private enum Kind {
        STEPAN_AIM(  0, 40.0, 0, false),    //rod with an "aim" key
        STEPAN_SELF( 0, 10.0, 0, false),    //self-cast, no aim key
        NUKE(       32, 64.0, 110, true),
        WITHER_NUKE(32, 64.0, 80, false),
        STAB(       12, 64.0, 40, true),
        ARROW(       6, 48.0, 0, true),
        WOLF(        6, 48.0, 0, true),
        //--- rods tagged with "OrbitalMode" ---
        OPLUS_NUKE(   48, 96.0, 100, false),
        OPLUS_STAB(   12, 96.0, 40, false),
        OPLUS_RAILGUN(8, 64.0, 0, false),    //needs the bot looking AT the target
        OPLUS_WOLF(  0, 24.0, 0, false);
        final double minDist, maxDist; final int runTicks; final boolean overworldOnly;
        Kind(double minDist, double maxDist, int runTicks, boolean overworldOnly) {
            this.minDist = minDist; this.maxDist = maxDist; this.runTicks = runTicks; this.overworldOnly = overworldOnly;
        }
        boolean aimed() { return this != STEPAN_SELF; }
        //the railgun fires along the player's view — must aim AT the target.
        boolean atEntity() { return this == OPLUS_RAILGUN; }
    }

    //--- confirm state ---
    private static final int CONFIRM_DELAY = 4,    //ticks between re-fires while the rod is still charged
                             CONFIRM_TRIES = 3;    //re-fires attempted before giving up
    private static final int SURVIVE_TICKS = 60;   //ticks spent standing behind the shield

    //global use cooldown between strikes.
    private static final int COOLDOWN = 200;        //10s between strikes

    private enum Phase { IDLE, CASTING, CONFIRM, HOLD, SURVIVE, RUN }
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0, cooldown = 0, runTicks = 0;
    private Vec3 strikePos = null;                 //the ground point to get away from
    private Kind confirmKind = null;
    private LivingEntity confirmTarget = null;
    private int confirmTries = 0;
    private static final int HOLD_TICKS = 4;       //still-aim ticks after firing
    private int holdTicks;                         //the hold state's countdown
    private Kind holdKind;
    private LivingEntity holdTarget;               //aimed-kind fires keep aiming at this target for HOLD_TICKS

    private String botName;
    private final net.minecraft.server.MinecraftServer server;

    public OrbitalStrikeController(ServerPlayer bot, net.minecraft.server.MinecraftServer server) {
        this.bot = bot; this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isActive() {
        return phase != Phase.IDLE || phaseTick > 0;
    }

    public void reset() {
        //stop using the shield / stop running before dropping phase context.
        if (phase == Phase.SURVIVE && bot.isUsingItem()) bot.stopUsingItem();
        if (phase == Phase.RUN) BotCommands.stopMoving(server, botName);
        strikePos = null; confirmKind = null; confirmTarget = null; holdKind = null; holdTarget = null;
        phase = Phase.IDLE; phaseTick = 0;
    }

    /**
     * Called once per server tick. The cooldown counts down on every call, busy phases included,
     * so COOLDOWN is measured from the moment of firing.
     */
    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0) cooldown--;

        //--- SURVIVE: holding a shield while the strike lands ---
        if (phase == Phase.SURVIVE) return tickSurvive();
        //--- RUN: sprinting away from the strike point ---
        if (phase == Phase.RUN) return tickRun();
        //--- rod still charged: hold still, keep aiming, re-fire ---
        if (phase == Phase.CONFIRM) return tickConfirm();
        //--- aimed kinds keep aiming for a few ticks after firing ---
        if (phase == Phase.HOLD) return tickHold();

        //--- SEEK: in band, line of sight, off cooldown → cast ---
        if (target == null || !target.isAlive() || cooldown > 0) return false;
        // Every gate below is checked before any item is moved, so a rejected shot leaves the
        // inventory as it was.
        int hotbar = findOrbitalRodSlot();
        if (hotbar < 0) return false;
        Kind kind = kindOf(bot.getInventory().getItem(hotbar)) ; boolean aimed = kind.aimed();
        //per-kind gates, before anything is swapped.
        if (kind.overworldOnly && bot.level().dimension() != Level.OVERWORLD) return false;
        // Both ends of the band are inclusive. The caller supplies dist in blocks.
        if (dist < kind.minDist || dist > kind.maxDist) return false;
        if (aimed && !bot.hasLineOfSight(target)) return false;

        //FIRE: select the rod, stop, aim, cast.
        Inventory inv = bot.getInventory();
        // The rod may sit outside the hotbar. The returned index is the hotbar slot it now
        // occupies, and that slot is the one selected.
        int idx = InventoryUtils.moveToHotbarSafe(inv, hotbar);
        InventoryUtils.select(inv, idx);
        BotCommands.stopMoving(server, botName);
        aimAt(kind, target);
        // The use goes through only if the selected stack really is a fishing rod. The cooldown
        // below is set either way.
        ItemStack held = bot.getMainHandItem();
        if (held.is(net.minecraft.world.item.Items.FISHING_ROD)) {
            McCompat.swing(bot, InteractionHand.MAIN_HAND); ExplosionRules.noteStrike(bot);
            bot.gameMode.useItem(bot, bot.level(), held, InteractionHand.MAIN_HAND);
        }
        cooldown = COOLDOWN;  //global use cooldown starts the moment the rod goes off
        //if the same rod is still armed after the use, fire again a few ticks later.
        if (stillCharged(bot.getMainHandItem())) {
            // The CONFIRM phase takes over the follow-up. HOLD, RUN or SURVIVE start from
            // tickConfirm once the rod stops being charged.
            phase = Phase.CONFIRM; phaseTick = 0; confirmKind = kind; confirmTarget = target; confirmTries = 0;
            return true;
        }
        return afterFire(kind, target);
    }

    /** next phase after a fired strike. Aimed kinds HOLD their aim for HOLD_TICKS first;
     *  the rest resolve immediately. */
    private boolean afterFire(Kind kind, LivingEntity target) {
        // HOLD keeps the aim through HOLD_TICKS tick calls. The last of these resolves the next
        // phase (see tickHold).
        if (kind.aimed()) { phase = Phase.HOLD; holdTicks = HOLD_TICKS; holdKind = kind; holdTarget = target; return true; }
        return afterHold(kind, target);
    }
    /** hold state: stand still + track the target, count down, THEN resolve the next phase. */
    private boolean tickHold() {
        BotCommands.stopMoving(server, botName);
        if (holdTarget != null && holdTarget.isAlive()) aimAt(holdKind, holdTarget);
        // With HOLD_TICKS = 4 the countdown goes 3, 2, 1 (still busy), then 0 (resolve). The bot
        // therefore stands still for four ticks after the fire tick.
        if (--holdTicks > 0) return true;
        // Phase is set to IDLE before afterHold, which may replace it with RUN or SURVIVE. Aimed
        // kinds with no run leave it at IDLE.
        Kind kind = holdKind; LivingEntity tgt = holdTarget; holdKind = null; holdTarget = null; phase = Phase.IDLE;
        if (tgt == null) return false;
        return afterHold(kind, tgt);
    }
    /** runTicks kinds RUN away from the target's position; other aimed kinds are done;
     *  the self-cast kind goes to SURVIVE. */
    private boolean afterHold(Kind kind, LivingEntity target) {
        boolean aimed = kind.aimed();
        // The spot to flee is the target's position when the hold ends, not where it stood at the
        // cast.
        if (kind.runTicks > 0) { phase = Phase.RUN; runTicks = kind.runTicks; strikePos = target.position(); return true; }
        // Aimed kinds without a run are finished. Phase is already IDLE and this tick still counts
        // as busy.
        if (aimed) return true;
        // Only the self-cast kind can reach this line, because it is the only non-aimed kind.
        phase = Phase.SURVIVE; phaseTick = 0; return true;
    }

    /** does THIS held item still carry a charged strike rod ("OrbitalMode" tag, or a named
     *  cannon rod)? Only then is a re-fire wanted. */
    private static boolean stillCharged(ItemStack held) {
        // Only OrbitalMode rods and named cannon rods can count as charged. Key-prefix rods and
        // aim rods never trigger CONFIRM.
        if (orbitalPlusMode(held) != null) return true;
        if (held.isEmpty() || !held.is(net.minecraft.world.item.Items.FISHING_ROD)) return false;
        net.minecraft.world.item.component.CustomData cd = held.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        return cd != null && cannonRodName(held, cd.copyTag()) != null;
    }

    private boolean tickConfirm() {
        phaseTick++;
        BotCommands.stopMoving(server, botName);  //hold still while re-firing
        LivingEntity target = confirmTarget; Kind kind = confirmKind;
        ItemStack held = bot.getMainHandItem();
        // If the target dies mid-confirm, the controller drops back to seeking with no hold, run
        // or shield.
        if (target == null || kind == null || !target.isAlive()) { phase = Phase.IDLE; confirmKind = null; confirmTarget = null; return false; }
        //the rod is no longer charged: the strike went off.
        if (!stillCharged(held)) {
            phase = Phase.IDLE; confirmKind = null; confirmTarget = null;
            return afterFire(kind, target);
        }
        //keep tracking the target between re-fires.
        aimAt(kind, target);
        //re-fire every 4 ticks.
        if (phaseTick % 4 != 0) return true;
        // Tries 0, 1 and 2 each re-fire, so there are three re-fires. The fourth due tick gives
        // up. With the 4-tick spacing, the last re-fire lands on phaseTick 12 and the bot gives up
        // on phaseTick 16.
        if (confirmTries++ >= CONFIRM_TRIES) {
            //give up after CONFIRM_TRIES re-fires so a rod that stays charged can't hold the bot in place.
            phase = Phase.IDLE; confirmKind = null; confirmTarget = null;
            return false;
        }
        McCompat.swing(bot, InteractionHand.MAIN_HAND); ExplosionRules.noteStrike(bot);
        // This uses the stack read at the top of this tick, which was just verified as still
        // charged.
        bot.gameMode.useItem(bot, bot.level(), held, InteractionHand.MAIN_HAND);
        return true;
    }

    private boolean tickSurvive() {
        phaseTick++;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        //if the bot has a shield, select it, look down and hold it up;
        //without a shield it simply waits.
        int shieldHotbar = findShieldSlot();
        if (shieldHotbar >= 0) {
            Inventory inv = bot.getInventory();
            int idx = InventoryUtils.moveToHotbarSafe(inv, shieldHotbar);
            InventoryUtils.select(inv, idx);
            // XRot 90 is straight down, so the raised shield faces the strike falling near the
            // bot's feet.
            bot.setXRot(90f); bot.yHeadRot = bot.getYRot();
            if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        // The wait lasts SURVIVE_TICKS whether or not a shield was found.
        if (phaseTick >= SURVIVE_TICKS) {
            if (bot.isUsingItem()) bot.stopUsingItem();
            phase = Phase.IDLE; phaseTick = 0;
            return false;
        }
        return true;
    }

    /** sprint away from the strike point for the kind's runTicks, then stop. */
    private boolean tickRun() {
        // Pre-decrement means runTicks = 110 gives 109 sprinting ticks. The 110th call stops.
        if (--runTicks <= 0 || strikePos == null) {
            BotCommands.stopMoving(server, botName);
            phase = Phase.IDLE; strikePos = null;
            return false;
        }
        //run directly away from the strike point.
        double dx = bot.getX() - strikePos.x, dz = bot.getZ() - strikePos.z;
        // Yaw faces along (bot − strike). For example, a bot 3 blocks east (dx = 3, dz = 0) gets
        // atan2(−3, 0) = −90°, which faces +X, further east. A bot exactly on the point gets yaw
        // 0.
        float away = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(away); bot.yHeadRot = away; bot.setXRot(0f);
        bot.setSprinting(true);
        BotCommands.setMovement(server, botName, 1.0f, 0f);
        return true;
    }

    /** First orbital rod in the main inventory (slots 0-35), or -1. */
    private int findOrbitalRodSlot() {
        Inventory inv = bot.getInventory();
        // Slots 0-8 are the hotbar and 9-35 the main inventory. Armour and offhand are not
        // searched.
        for (int i = 0; i < 36; i++) if (isOrbitalRod(inv.getItem(i))) return i;
        return -1;
    }
    /** A fishing rod carrying a strike tag: a named cannon rod, an "OrbitalMode" rod,
     *  or a key starting with stab / nuke / c_nuke. */
    public static boolean isOrbitalRod(ItemStack s) {
        if (s.isEmpty() || !s.is(net.minecraft.world.item.Items.FISHING_ROD)) return false;
        net.minecraft.world.item.component.CustomData cd =
                s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        CompoundTag t = cd.copyTag();
        if (cannonRodName(s, t) != null) return true;
        if (orbitalPlusMode(t) != null) return true;
        for (String k : t.keySet()) {
            // The ROOT locale keeps the lowercasing independent of the server's default locale.
            String lk = k.toLowerCase(java.util.Locale.ROOT);
            if (lk.startsWith("stab") || lk.startsWith("nuke") || lk.startsWith("c_nuke")) return true;
        }
        return false;
    }

    /** Cannon rod: an "Orbital_Cannon" or "wolf_cannon" tag plus one of the known custom names.
     *  Returns that name, or null. */
    private static String cannonRodName(ItemStack s, CompoundTag t) {
        // Either tag alone is not enough. The custom name must also be one of the listed ones.
        if (!t.contains("Orbital_Cannon") && !t.contains("wolf_cannon")) return null;
        net.minecraft.network.chat.Component nm = s.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (nm == null) return null;
        return switch (nm.getString()) {
            case "Nuke Shot","Stab Shot","Law-Nuke Shot","Wither Nuke Shot","Arrow Shot","Wolf Rod" -> nm.getString();
            default -> null;
        };
    }

    /** The rod's "OrbitalMode" tag ("nuke"/"stab"/"railgun"/"wolf"), or null. */
    private static String orbitalPlusMode(ItemStack s) {
        if (s.isEmpty() || !s.is(net.minecraft.world.item.Items.FISHING_ROD)) return null;
        net.minecraft.world.item.component.CustomData cd =
                s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        return cd == null ? null : orbitalPlusMode(cd.copyTag());
    }
    private static String orbitalPlusMode(CompoundTag t) {
        // A missing tag reads as "", which matches no mode.
        String m = t.getStringOr("OrbitalMode", "");
        return switch (m) {
            case "nuke", "stab", "railgun", "wolf" -> m;
            default -> null;
        };
    }

    /**
     * Only called on stacks that passed isOrbitalRod. The OrbitalMode tag takes precedence over a
     * cannon name, and anything matching neither becomes a STEPAN kind.
     */
    private static Kind kindOf(ItemStack s) {
        net.minecraft.world.item.component.CustomData cd =
                s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        CompoundTag t = cd == null ? new CompoundTag() : cd.copyTag();
        String plus = orbitalPlusMode(t);
        if (plus != null) return switch (plus) {
            case "nuke" -> Kind.OPLUS_NUKE;
            case "stab" -> Kind.OPLUS_STAB;
            case "railgun" -> Kind.OPLUS_RAILGUN;
            // This branch can only be "wolf", because orbitalPlusMode admits four values.
            default -> Kind.OPLUS_WOLF;
        };
        String cannon = cannonRodName(s, t);
        if (cannon != null) return switch (cannon) {
            case "Stab Shot" -> Kind.STAB;
            case "Wither Nuke Shot" -> Kind.WITHER_NUKE;
            case "Arrow Shot" -> Kind.ARROW;
            case "Wolf Rod" -> Kind.WOLF;
            default -> Kind.NUKE;  //Nuke Shot / Law-Nuke Shot
        };
        // Key-prefix rods (stab/nuke/c_nuke) without an aim key end up as the self-cast kind.
        return isAimRod(s) ? Kind.STEPAN_AIM : Kind.STEPAN_SELF;
    }
    /** true if any key in the rod's custom data contains "aim". */
    private static boolean isAimRod(ItemStack s) {
        net.minecraft.world.item.component.CustomData cd =
                s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        for (String k : cd.copyTag().keySet()) {
            if (k.toLowerCase(java.util.Locale.ROOT).contains("aim")) return true;
        }
        return false;
    }

    /** A shield in the main inventory (slots 0-35), or -1. */
    private int findShieldSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(net.minecraft.world.item.Items.SHIELD)) return i;
        return -1;
    }

    /** Set bot facing to this kind's aim. atEntity (railgun) → straight
     *  at target; other aimed kinds → the ground at the target; self-cast → level head. */
    private void aimAt(Kind kind, LivingEntity target) {
        if (kind.atEntity()) faceEntity(target);
        else if (kind.aimed()) faceGroundAt(target);
        else faceCastForward();
    }

    /** look straight at the target's eyes. */
    private void faceEntity(LivingEntity t) {
        double dx = t.getX() - bot.getX();
        double dy = t.getEyeY() - bot.getEyeY();
        double dz = t.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // A positive XRot looks down, so the vertical angle is negated: a target below gives dy <
        // 0 and a downward pitch. The 0.001 floor keeps the horizontal leg positive when the
        // target is directly overhead or below.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }

    /** look at the ground just below the target's feet. */
    private void faceGroundAt(LivingEntity t) {
        double dx = t.getX() - bot.getX();
        // Aiming 0.1 below the feet puts the look point into the block the target stands on.
        double dy = (t.getY() - 0.1) - bot.getEyeY();
        double dz = t.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }

    /** self-cast aim = level head (XRot 0). */
    private void faceCastForward() {
        bot.setXRot(0f);
        bot.yHeadRot = bot.getYRot();
    }

}
