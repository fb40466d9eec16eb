/*
 * Runs a per-tick state machine that strikes a blocking target first with the axe and then with
 * the mace. tick is meant to be called once per game tick. While a sequence is pending it returns
 * HOLD until pendingTick, then hands off to advance to finish. step, pendingTick and targetId are
 * the shared state, and reset clears all three. The mace strike happens only while the bot is
 * airborne with a fall distance above 1.5.
 */
package tellarix.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.settings.TechniqueConfig;

/**
 * Axe → Mace (mace last) stun step against a blocking target.
 */
public final class StunSlam {
    /**
     * HOLD asks the caller to wait this tick, SMASHED means the mace struck, and PLAIN means no
     * combo hit was made.
     */
    public enum Result { HOLD, SMASHED, PLAIN }

    private int step = 0;
    private long pendingTick = -1;
    private int targetId = -1;
    private static final int STALE_TICKS = 2;

    /**
     * @param axeSlot axe hotbar slot or -1
     * @param maceSlot mace hotbar slot (required)
     * @param enabled when false, no new stun sequence is started
     */
    public Result tick(ServerPlayer bot, LivingEntity target, int axeSlot, int maceSlot,
                       TechniqueConfig.StunSlamVariant variant, boolean enabled, EffectiveSettings effs) {
        if (target == null || !target.isAlive() || maceSlot < 0) { reset(); return Result.PLAIN; }
        long now = bot.level().getGameTime();
        // A pending sequence is dropped on a new target or when late. With pendingTick 100, tick
        // 102 still advances but tick 103 resets.
        if (step > 0 && (target.getId() != targetId || now > pendingTick + STALE_TICKS)) reset();
        if (step > 0) {
            if (now < pendingTick) return Result.HOLD;
            return advance(bot, target, axeSlot, maceSlot, variant);
        }
        if (!enabled || axeSlot < 0) return Result.PLAIN;
        if (!target.isBlocking()) return Result.PLAIN;
        // Holds without starting while the target's invulnerability counter exceeds 10.
        if (McCompat.invulnerableTime(target) > 10) return Result.HOLD;
        if (!effs.rollStunSlamChanceOnly()) return Result.PLAIN;

        // LEGACY_1TICK lands both hits in this one call, so no pending state is kept.
        if (variant == TechniqueConfig.StunSlamVariant.LEGACY_1TICK) {
            SwapEngine.syncedAttack(bot, axeSlot, target);
            SwapEngine.syncedAttack(bot, maceSlot, target);
            reset();
            return Result.SMASHED;
        }

        SwapEngine.syncedAttack(bot, axeSlot, target);
        targetId = target.getId();
        if (variant == TechniqueConfig.StunSlamVariant.OPTIMAL) {
            // OPTIMAL selects the mace now and strikes at now+1. Other variants select at now+2
            // and strike at now+3.
            InventoryUtils.select(bot.getInventory(), maceSlot);
            step = 1;
            pendingTick = now + 1L;
        } else {
            // 2-tick gap before the mace step.
            step = 1;
            pendingTick = now + 2L;
        }
        return Result.HOLD;
    }

    private Result advance(ServerPlayer bot, LivingEntity target, int axeSlot, int maceSlot,
                           TechniqueConfig.StunSlamVariant variant) {
        long now = bot.level().getGameTime();
        if (variant == TechniqueConfig.StunSlamVariant.OPTIMAL) {
            reset();
            // State is already reset, so a grounded bot or a short fall ends the sequence with
            // PLAIN and no mace hit.
            if (bot.onGround() || bot.fallDistance <= 1.5F) return Result.PLAIN;
            SwapEngine.syncedAttack(bot, maceSlot, target);
            return Result.SMASHED;
        }
        switch (step) {
            case 1 -> {
                // Switch the main hand to the mace and sync it before the strike.
                InventoryUtils.select(bot.getInventory(), maceSlot);
                tellarix.util.EquipmentSync.syncNow(bot);
                step = 2;
                pendingTick = now + 1L;
                return Result.HOLD;
            }
            default -> {
                reset();
                if (bot.onGround() || bot.fallDistance <= 1.5F) return Result.PLAIN;
                SwapEngine.syncedAttack(bot, maceSlot, target);
                return Result.SMASHED;
            }
        }
    }

    public boolean isRunning() { return step > 0; }

    public void reset() {
        step = 0;
        pendingTick = -1;
        targetId = -1;
    }
}
