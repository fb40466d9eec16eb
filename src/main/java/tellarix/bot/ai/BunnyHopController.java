/*
 * Decides each tick whether a grounded bot should jump to bunny-hop, based on its hop mode
 * setting, its Speed level, whether it is sprinting, and a scan of the ground ahead. tick spots
 * landings through wasAirborne, and each landing rolls a fresh random delay and skip chance in
 * startHopCycle. Once that delay has passed, the hop is issued as a jump command, but only if
 * landingSafe finds no hazard or deep drop along the path. The static safety checks are public and
 * need no controller instance.
 */
package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;

public final class BunnyHopController {

    private static final Random RNG = new Random();

    /**
     * The delay is drawn from 0 to 4 ground ticks inclusive, because nextInt receives
     * MAX_HOP_DELAY + 1.
     */
    private static final int MAX_HOP_DELAY = 4;

    /**
     * About 18% of cycles refuse to hop at all, and each refusal re-rolls a new cycle.
     */
    private static final double SKIP_CHANCE = 0.18;

    private final ServerPlayer bot;

    private final MinecraftServer server;

    /**
     * Set on every airborne tick, so the next grounded tick is recognised as a landing and starts
     * a new cycle.
     */
    private boolean wasAirborne = false;

    private int groundTicks = 0;

    /**
     * Starts at 0 with skipThisHop false, so before the first landing a grounded, sprinting bot
     * may hop on its very first tick.
     */
    private int nextHopDelay = 0;

    private boolean skipThisHop = false;

    public BunnyHopController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    private void startHopCycle() {
        this.groundTicks = 0;
        this.nextHopDelay = RNG.nextInt(MAX_HOP_DELAY + 1);
        this.skipThisHop = RNG.nextDouble() < SKIP_CHANCE;
    }

    /**
     * True only when speedNoJump is enabled and the Speed amplifier is at least 1, which means
     * Speed II or higher.
     */
    public static boolean runsInsteadOfHopping(ServerPlayer bot) {
        if (!EffectiveSettings.of(bot.getScoreboardName()).speedNoJump()) return false;
        MobEffectInstance speed = bot.getEffect(MobEffects.SPEED);
        return speed != null && speed.getAmplifier() >= 1;
    }

    private static final double HOP_REACH = 4.5;
    private static final double HOP_SIDE = 0.8;

    /** Checks the ground ahead along the movement (or facing) direction. */
    public static boolean landingSafe(ServerPlayer bot) {
        Vec3 v = bot.getDeltaMovement();
        double dx = v.x, dz = v.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the bot is nearly still horizontally, the facing yaw is used instead; for example,
        // yaw 0 gives dx 0 and dz 1, pointing south.
        if (len < 0.05) {
            float yaw = bot.getYRot() * Mth.DEG_TO_RAD;
            dx = -Mth.sin(yaw);
            dz = Mth.cos(yaw);
            len = 1.0;
        }
        return landingSafe(bot, HOP_REACH, dx / len, dz / len, HOP_SIDE);
    }

    /**
     * Expects a unit-length direction and offsets the side cells along the perpendicular (-dz, dx)
     * by sideMargin. With reach 4.5 it checks nine distances times three columns, 27 cells in all,
     * and fails on the first bad one.
     */
    public static boolean landingSafe(ServerPlayer bot, double reach, double dx, double dz, double sideMargin) {
        ServerLevel level = bot.level();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The small offset stops a y a hair below a block top from flooring one level too low.
        int y = Mth.floor(bot.getY() + 0.01);
        // Sample every half block along the direction up to reach.
        for (double d = 0.5; d <= reach + 1e-9; d += 0.5) {
            double px = bot.getX() + dx * d;
            double pz = bot.getZ() + dz * d;
            // Center plus both side cells.
            for (int side = -1; side <= 1; side++) {
                int x = Mth.floor(px - dz * side * sideMargin);
                int z = Mth.floor(pz + dx * side * sideMargin);
                if (!plainColumn(level, pos, x, y, z)) return false;
            }
        }
        return true;
    }

    /** One cell: no hazards from y-1 to y+2, and ground no more than two
     *  blocks down. */
    private static boolean plainColumn(Level level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        for (int dy = -1; dy <= 2; dy++) {
            if (harmful(level.getBlockState(pos.set(x, y + dy, z)))) return false;
        }
        // Solid ground directly below means a flat landing.
        if (solid(level, pos.set(x, y - 1, z))) return true;
        // With air at foot level as well, a one-block drop is accepted only onto a non-hazard
        // solid block at y-2; if the foot cell itself is solid, the column is accepted.
        if (!solid(level, pos.set(x, y, z))) {
            return solid(level, pos.set(x, y - 2, z))
                    && !harmful(level.getBlockState(pos));
        }
        return true;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static boolean harmful(BlockState st) {
        if (st.getFluidState().is(FluidTags.LAVA)) return true;
        return st.is(Blocks.FIRE) || st.is(Blocks.SOUL_FIRE)
                || st.is(Blocks.MAGMA_BLOCK)
                || st.is(Blocks.CAMPFIRE) || st.is(Blocks.SOUL_CAMPFIRE)
                || st.is(Blocks.CACTUS) || st.is(Blocks.COBWEB)
                || st.is(Blocks.SWEET_BERRY_BUSH)
                || st.is(Blocks.POWDER_SNOW)
                || st.is(Blocks.WITHER_ROSE);
    }

    public void tick(boolean smartAllowed) {
        // While an item is in use the controller does nothing, not even landing tracking, unless
        // the main-hand item has the kinetic weapon component.
        if (this.bot.isUsingItem() && !this.bot.getMainHandItem().has(DataComponents.KINETIC_WEAPON)) return;
        boolean shouldHop = switch (EffectiveSettings.of(bot.getScoreboardName()).bunnyHopMode()) {
            case OFF -> false;
            case ON -> true;
            case SMART -> smartAllowed;
        };
        // With Speed II+ and speedNoJump the bot runs instead of hopping.
        if (runsInsteadOfHopping(this.bot)) shouldHop = false;
        if (!this.bot.onGround()) {
            this.wasAirborne = true;
            return;
        }

        if (this.wasAirborne) {
            this.wasAirborne = false;
            startHopCycle();
        }

        groundTicks++;

        // For example, with delay 2 the first ground tick waits and the second may hop; with delay
        // 0 the first grounded tick may hop.
        if (groundTicks < nextHopDelay) return;

        // Hop only while sprinting onto safe ground; otherwise start a new cycle.
        if (shouldHop && this.bot.isSprinting() && !skipThisHop
                && landingSafe(this.bot)) {
            BotCommands.jumpOnce(this.server, this.bot.getScoreboardName());
        } else {
            // Any refusal, whether from a skip roll, unsafe ground or not sprinting, re-rolls the
            // delay and skip, so the bot keeps retrying while it stays grounded.
            startHopCycle();
        }
    }
}
