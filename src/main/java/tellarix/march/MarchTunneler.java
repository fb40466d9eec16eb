package tellarix.march;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.bot.ai.TunnelController;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Digs a marching bot toward its destination when it has no route there. Like
 * {@link TunnelController}, but aimed at a spot: once the bot stops getting
 * closer it mines a 1x2 step toward the destination (up, level or down), walks into the gap and
 * plans the next step, until it makes no progress or meets something it can't or mustn't dig.
 */
public final class MarchTunneler {
    private static final int BLOCKED_TRIGGER_TICKS = 20;   // ~1 s without getting closer before digging
    private static final int PER_BLOCK_TIMEOUT = 100;      // ~5 s on one block
    private static final int STUCK_TICKS = 160;            // ~8 s digging without getting closer
    private static final int WALK_TICKS = 10;              // ~0.5 s into the opened gap
    private static final int ABORT_COOLDOWN = 100;         // ~5 s of plain walking after giving up

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean active = false;
    private boolean walking = false;
    private final ArrayDeque<BlockPos> cells = new ArrayDeque<>();
    private boolean stepUp = false;
    private Direction dir = Direction.NORTH;
    private int cellTicks = 0;
    private int walkTicks = 0;
    private int blockedTicks = 0;
    private double bestDist = Double.POSITIVE_INFINITY;
    private int noProgress = 0;
    private int cooldown = 0;

    public MarchTunneler(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /** True when this tunneler drives this very entity. */
    public boolean isFor(ServerPlayer p) {
        return p == bot;
    }

    public void reset() {
        if (active) {
            BotCommands.stopMining(server, botName);
            BotCommands.stopMoving(server, botName);
        }
        active = false;
        walking = false;
        cells.clear();
        cellTicks = 0;
        walkTicks = 0;
        blockedTicks = 0;
        bestDist = Double.POSITIVE_INFINITY;
        noProgress = 0;
    }

    /** @return true when digging takes this tick; false lets the bot walk. */
    public boolean tick(Vec3 dest, double myHorizDist) {
        if (cooldown > 0) cooldown--;
        if (!active) {
            // Blocked = not getting closer than the best distance seen so far.
            if (myHorizDist < bestDist - 0.25) {
                bestDist = myHorizDist;
                blockedTicks = 0;
            } else {
                blockedTicks++;
            }
            if (cooldown > 0 || blockedTicks < BLOCKED_TRIGGER_TICKS || !bot.onGround()) return false;
            if (!planStep(dest)) {
                blockedTicks = 0;
                return false;
            }
            active = true;
            walking = false;
            bestDist = myHorizDist;
            noProgress = 0;
        }
        if (myHorizDist < bestDist - 0.3) {
            bestDist = myHorizDist;
            noProgress = 0;
        } else if (++noProgress > STUCK_TICKS) {
            abort();
            return false;
        }
        return walking ? tickWalking(dest) : tickMining();
    }

    private boolean tickMining() {
        Level level = bot.level();
        while (!cells.isEmpty() && !TunnelController.needsMining(level, cells.peekFirst())) {
            cells.pollFirst();
            cellTicks = 0;
        }
        if (cells.isEmpty()) {
            BotCommands.stopMining(server, botName);
            walking = true;
            walkTicks = 0;
            return true;
        }
        BlockPos cell = cells.peekFirst();
        BlockState state = level.getBlockState(cell);
        int toolSlot = TunnelController.bestToolSlot(bot.getInventory(), state);
        if (state.getDestroySpeed(level, cell) < 0.0F || toolSlot < 0 || ++cellTicks > PER_BLOCK_TIMEOUT) {
            abort();
            return false;
        }
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);
        Inventory inv = bot.getInventory();
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, toolSlot));
        face(Vec3.atCenterOf(cell));
        BotCommands.mineContinuous(server, botName);
        return true;
    }

    private boolean tickWalking(Vec3 dest) {
        Vec3 ahead = bot.position().add(dir.getStepX(), 0, dir.getStepZ());
        face(new Vec3(ahead.x, bot.getEyeY(), ahead.z));
        BotCommands.setMovement(server, botName, 1.0F, 0.0F);
        if (stepUp && bot.onGround()) BotCommands.jumpOnce(server, botName);
        if (++walkTicks >= WALK_TICKS) {
            BotCommands.stopMoving(server, botName);
            if (!planStep(dest)) {
                // Nothing more to dig: the way on is open, so let the bot walk.
                reset();
                return false;
            }
            walking = false;
        }
        return true;
    }

    /** Lines up the cells of the next step toward the destination; false when there is none to dig. */
    private boolean planStep(Vec3 dest) {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        double tx = dest.x - bot.getX(), tz = dest.z - bot.getZ(), dy = dest.y - bot.getY();
        dir = Math.abs(tx) >= Math.abs(tz)
                ? (tx > 0.0 ? Direction.EAST : Direction.WEST)
                : (tz > 0.0 ? Direction.SOUTH : Direction.NORTH);
        boolean close = Math.sqrt(tx * tx + tz * tz) < 1.5;
        stepUp = dy > 1.5;
        cells.clear();
        if (stepUp) {
            addIfMinable(level, feet.above(2));
            addIfMinable(level, feet.relative(dir).above(1));
            addIfMinable(level, feet.relative(dir).above(2));
        } else if (dy < -1.5) {
            BlockPos drop = close ? feet.below() : feet.relative(dir).below();
            if (TunnelController.lavaAt(level, drop) || TunnelController.lavaAt(level, drop.below())) return false;
            if (!close) {
                addIfMinable(level, feet.relative(dir).above(1));
                addIfMinable(level, feet.relative(dir));
            }
            addIfMinable(level, drop);
        } else {
            addIfMinable(level, feet.relative(dir).above(1));
            addIfMinable(level, feet.relative(dir));
        }
        cellTicks = 0;
        if (cells.isEmpty()) return false;
        for (BlockPos c : cells) {
            BlockState s = level.getBlockState(c);
            if (s.getDestroySpeed(level, c) < 0.0F || TunnelController.bestToolSlot(bot.getInventory(), s) < 0) return false;
            // Never open a way into lava.
            if (TunnelController.lavaAt(level, c.relative(dir)) || TunnelController.lavaAt(level, c.above())) return false;
        }
        return true;
    }

    private void addIfMinable(Level level, BlockPos p) {
        if (TunnelController.needsMining(level, p)) cells.addLast(p);
    }

    private void abort() {
        reset();
        cooldown = ABORT_COOLDOWN;
    }

    private void face(Vec3 at) {
        double dx = at.x - bot.getX(), dy = at.y - bot.getEyeY(), dz = at.z - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }
}
