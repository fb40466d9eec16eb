package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
/**
 * Whether a bot's fall may count as a mace smash: never while gliding, swimming, or riding,
 * since the fall bonus does not apply there.
 */
public final class MaceSmashGates {

    private MaceSmashGates() {
    }

    public static boolean botMayUseSmashFallBonus(ServerPlayer bot) {
        if (bot == null || !bot.isAlive()) return false;
        if (bot.isFallFlying() || bot.isPassenger()) return false;
        return !bot.isInWater() && !bot.isInLava();
    }
}
