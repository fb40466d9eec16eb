package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;

/** Cart-PvP doctrine checks: which doctrine a bot follows and when a target is ready to finish. */
public final class CartDoctrine {

    /** Total health (with absorption) at or under which a target counts as finishable. */
    private static final float FINISH_HP = 8.0f;
    /** A target with no totem in either hand is finishable up to this much. */
    private static final float FINISH_HP_NO_TOTEM = 12.0f;

    private CartDoctrine() {
    }

    public static boolean isGuideDoctrine(String botName) {
        return EffectiveSettings.of(botName).cartDoctrine() == BotSettings.CartDoctrine.GUIDE;
    }

    /** The target is low enough that one more cart or hit can finish it; carting is then worth the risk. */
    public static boolean isFinishWindow(ServerPlayer bot, LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        float hp = target.getHealth() + target.getAbsorptionAmount();
        if (hp <= FINISH_HP) return true;
        boolean totem = target.getMainHandItem().is(Items.TOTEM_OF_UNDYING)
                || target.getOffhandItem().is(Items.TOTEM_OF_UNDYING);
        return !totem && hp <= FINISH_HP_NO_TOTEM && bot.distanceTo(target) <= 12.0;
    }
}
