package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;

/**
 * Notices a raised shield after a humanlike reaction delay and times axe disables: the swing
 * waits for the charge the difficulty asks for ({@code shieldDisableCharge}); a disable opens a
 * punish window while the shield is down.
 */
public final class AxeController {

    /** Ticks of the punish window that follows a disabling swing. */
    private static final int PUNISH_TICKS = 30;

    private final ServerPlayer bot;
    private final Random rng = new Random();
    private int reactLeft = -1;
    private boolean seesShield;
    private int punishWindow;

    public AxeController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** Follows the target's shield; true once the bot has "seen" it raised. */
    public boolean tickSeesShield(LivingEntity target) {
        if (target == null || !target.isBlocking()) {
            reactLeft = -1;
            seesShield = false;
            return false;
        }
        if (reactLeft < 0) {
            reactLeft = EffectiveSettings.of(bot.getScoreboardName()).difficultyParams().rollReactionTicks(rng);
        }
        if (reactLeft > 0) reactLeft--;
        seesShield = reactLeft == 0;
        return seesShield;
    }

    public boolean seesShieldNow() { return seesShield; }

    /** Swing the disable now: shield seen and the attack charged to the difficulty's threshold. */
    public boolean shouldDisableNow(float charge, EffectiveSettings es) {
        return seesShield && charge >= es.difficultyParams().shieldDisableCharge;
    }

    public void onDisableSwung() {
        punishWindow = PUNISH_TICKS;
        seesShield = false;
        reactLeft = -1;
    }

    public void tickWindows() {
        if (punishWindow > 0) punishWindow--;
    }

    public boolean punishActive() { return punishWindow > 0; }

    public void reset() {
        reactLeft = -1;
        seesShield = false;
        punishWindow = 0;
    }
}
