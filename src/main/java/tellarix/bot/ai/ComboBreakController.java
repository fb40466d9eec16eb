package tellarix.bot.ai;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;

/**
 * Breaks an incoming hit chain: once the target has landed three hits in a row, the bot rolls
 * (difficulty accuracy) to get out, by pearl when hurt, else by a jumping sidestep away that
 * spoils the attacker's next sprint hit.
 */
public final class ComboBreakController {

    private static final int CHAIN_MIN = 3;
    private static final float PEARL_HP = 10.0f;
    private static final int SIDESTEP_TICKS = 6;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private int rolledChain = -1;
    private int stepTicks;
    private int stepDir = 1;

    public ComboBreakController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean tick(LivingEntity target, FightState fight, EffectiveSettings es, EnderPearlController pearl) {
        String name = bot.getScoreboardName();
        if (stepTicks > 0) {
            stepTicks--;
            double dx = bot.getX() - target.getX(), dz = bot.getZ() - target.getZ();
            // Away from the target, bent sideways.
            BotCommands.moveToward(server, bot, dx - dz * stepDir, dz + dx * stepDir);
            bot.setSprinting(true);
            if (bot.onGround()) BotCommands.jumpOnce(server, name);
            return true;
        }
        int chain = fight.incomingComboHits();
        if (!fight.beingCombod() || chain < CHAIN_MIN) { rolledChain = -1; return false; }
        // One roll per hit of the chain.
        if (chain == rolledChain) return false;
        rolledChain = chain;
        if (!es.roll()) return false;
        if (bot.getHealth() <= PEARL_HP && es.useEnderPearl() && pearl.tryThrow(target)) return true;
        stepDir = ThreadLocalRandom.current().nextBoolean() ? 1 : -1;
        stepTicks = SIDESTEP_TICKS;
        return true;
    }

    public void reset() {
        rolledChain = -1;
        stepTicks = 0;
    }
}
