package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tracks the hit chains of a fight in both directions (our hits on the target, its hits on us)
 * and the opening phase, from the start of a fight until the first hit lands either way.
 */
public final class FightState {

    /** A chain breaks after this many ticks without a hit in it. */
    private static final int CHAIN_GAP = 20;
    /** The opening lasts at most this long. */
    private static final int OPENING_MAX = 100;

    private int tick;
    private int targetId = Integer.MIN_VALUE;
    private int prevBotHurt, prevTargetHurt;
    private int comboHits, incomingHits;
    private int lastOurHit = -10000, lastTheirHit = -10000;
    private int fightStart = -10000;
    private boolean opening;

    /** Runs every tick; {@code target} may be null (no fight). */
    public void tick(ServerPlayer bot, LivingEntity target) {
        tick++;
        if (target == null) {
            targetId = Integer.MIN_VALUE;
            opening = false;
            comboHits = incomingHits = 0;
            prevBotHurt = bot.hurtTime;
            return;
        }
        if (target.getId() != targetId) {
            targetId = target.getId();
            fightStart = tick;
            opening = true;
            comboHits = incomingHits = 0;
            prevTargetHurt = target.hurtTime;
        }
        // A rising hurt timer is a fresh hit.
        boolean weGotHit = bot.hurtTime > prevBotHurt;
        boolean theyGotHit = target.hurtTime > prevTargetHurt && bot.distanceTo(target) <= 6.0;
        prevBotHurt = bot.hurtTime;
        prevTargetHurt = target.hurtTime;
        if (theyGotHit) {
            comboHits = tick - lastOurHit <= CHAIN_GAP ? comboHits + 1 : 1;
            lastOurHit = tick;
            incomingHits = 0;
        }
        if (weGotHit) {
            incomingHits = tick - lastTheirHit <= CHAIN_GAP ? incomingHits + 1 : 1;
            lastTheirHit = tick;
            comboHits = 0;
        }
        if (tick - lastOurHit > CHAIN_GAP) comboHits = 0;
        if (tick - lastTheirHit > CHAIN_GAP) incomingHits = 0;
        if (weGotHit || theyGotHit || tick - fightStart > OPENING_MAX) opening = false;
    }

    /** The target has landed two or more hits in a row on us. */
    public boolean beingCombod() { return incomingHits >= 2; }

    public int incomingComboHits() { return incomingHits; }

    public int comboHits() { return comboHits; }

    public int ticksSinceOurHit() { return tick - lastOurHit; }

    public boolean isOpening() { return opening; }
}
