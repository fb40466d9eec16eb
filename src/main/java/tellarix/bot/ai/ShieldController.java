package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;

/**
 * The offhand shield: raised against a charged attacker in reach after the difficulty's shield
 * reaction delay, raised for a requested bait or a blockhit after a swing, and kept away from an
 * axe holder unless the shield is to be sacrificed (taking the disable instead of the hit).
 */
public final class ShieldController {

    private static final double THREAT_RANGE = 4.0;

    private final ServerPlayer bot;
    private final Random rng = new Random();
    private int reactLeft = -1;
    private int baitTicks, blockhitTicks;
    private boolean sacrifice;
    private boolean raised;

    public ShieldController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** Raises or lowers the offhand shield for this tick; true while it is up. */
    public boolean tick(LivingEntity target, boolean shieldAvail) {
        if (!shieldAvail || target == null || !target.isAlive()) { reset(); return false; }
        if (baitTicks > 0) baitTicks--;
        if (blockhitTicks > 0) blockhitTicks--;
        double dist = bot.distanceTo(target);
        boolean axe = WeaponSelector.getType(target.getMainHandItem()) == WeaponSelector.WeaponType.AXE;
        float theirCharge = target instanceof Player p ? p.getAttackStrengthScale(0.0f) : 1.0f;
        boolean threat = dist <= THREAT_RANGE && theirCharge >= 0.9f && (!axe || sacrifice);
        if (threat) {
            if (reactLeft < 0) {
                reactLeft = EffectiveSettings.of(bot.getScoreboardName()).difficultyParams().rollShieldReactionTicks(rng);
            }
            if (reactLeft > 0) reactLeft--;
        } else {
            reactLeft = -1;
        }
        // The bot's own swing comes first: a charged attack lowers the shield.
        boolean ownReady = bot.getAttackStrengthScale(0.0f) >= 0.9f && dist <= 3.2;
        boolean want = baitTicks > 0
                || (!ownReady && (blockhitTicks > 0 && dist <= THREAT_RANGE || threat && reactLeft == 0));
        if (want) raise(); else lower();
        return raised;
    }

    public boolean isBlocking() { return raised; }

    public void requestBait(int ticks) { baitTicks = Math.max(baitTicks, ticks); }

    public void requestBlockhit(int window) { blockhitTicks = Math.max(blockhitTicks, window); }

    public void setSacrifice(boolean sacrifice) { this.sacrifice = sacrifice; }

    public void reset() {
        baitTicks = 0;
        blockhitTicks = 0;
        reactLeft = -1;
        lower();
    }

    private void raise() {
        if (!bot.getOffhandItem().is(Items.SHIELD)) { lower(); return; }
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);
        raised = bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND;
    }

    private void lower() {
        if (raised && bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND
                && bot.getUseItem().is(Items.SHIELD)) bot.releaseUsingItem();
        raised = false;
    }
}
