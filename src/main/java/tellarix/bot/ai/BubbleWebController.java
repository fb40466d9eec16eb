package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WebPlacer;

/**
 * Bubble-web sequence: place a cobweb at the bot's feet and one at its head,
 * heal inside the web box while it stays intact, then throw an ender pearl
 * at the target. Requires at least two cobwebs and one ender pearl; after
 * finishing, a cooldown of {@link #COOLDOWN} ticks applies.
 */
public final class BubbleWebController {

    /** Rotation-hold ticks before placing. */
    private static final int PLACE_WINDUP = 2;
    /** Health at which healing stops. */
    private static final float HEAL_TARGET_HP = 16.0f;
    /** Maximum ticks spent in the heal phase. */
    private static final int HEAL_MAX_TICKS = 120;
    /** Maximum ticks spent waiting to throw the pearl. */
    private static final int PEARL_MAX_TICKS = 40;
    /** Ticks before the next attempt may start. */
    private static final int COOLDOWN = 200;
    /** Failed placement attempts before the sequence aborts. */
    private static final int PLACE_FAIL_CAP = 20;

    /**
     * Sequence: IDLE → FEET → HEAD → HEAL → PEARL, then finish() returns it to IDLE.
     */
    private enum Phase { IDLE, FEET, HEAD, HEAL, PEARL }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    private int placeFails = 0;
    private int cooldown = 0;
    /**
     * Hotbar slot selected before the sequence began, or -1.
     */
    private int prevSlot = -1;

    public BubbleWebController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public boolean isActive() {
        return phase != Phase.IDLE;
    }

    /** Cooldown, idle state, ground and carried-item gate. */
    public boolean canStart() {
        // Two cobwebs cover the feet and head cells; one pearl covers the escape throw.
        return cooldown == 0
                && phase == Phase.IDLE
                && bot.onGround()
                && countItem(Items.COBWEB) >= 2
                && countItem(Items.ENDER_PEARL) >= 1;
    }

    /**
     * Drive one sequence tick. On completion/abort it restores the
     * pre-placement hotbar slot and arms the cooldown.
     *
     * @param target current combat target (re-checked here)
     * @return true while the sequence owns the bot
     */
    public boolean tick(LivingEntity target, HealingController healingController,
                        EnderPearlController enderPearlController) {
        // The cooldown only counts down on calls to tick(), including idle ones.
        if (cooldown > 0) cooldown--;
        if (phase == Phase.IDLE) {
            if (!canStart()) return false;
            prevSlot = InventoryUtils.selected(bot.getInventory());
            phase = Phase.FEET;
            phaseTick = 0;
        }
        // Stand still for the whole routine.
        BotCommands.stopMoving(server, botName);
        switch (phase) {
            case FEET -> {
                // False means tickPlace ended the sequence.
                if (!tickPlace(bot.blockPosition(), Phase.HEAD)) return false;
            }
            case HEAD -> {
                if (!tickPlace(bot.blockPosition().above(), Phase.HEAL)) return false;
            }
            case HEAL -> {
                // Heal only while the target is alive and the web box intact.
                if (target == null || !target.isAlive() || !boxIntact()) {
                    healingController.abortHealing();
                    advance(Phase.PEARL);
                    return true;
                }
                boolean healed = healingController.tick(true, target, false);
                boolean full = bot.getHealth() >= HEAL_TARGET_HP;
                // Healing gets 8 ticks to start before a non-healing result ends the phase.
                // HEAL_MAX_TICKS caps the phase at 120 ticks.
                if (full || (!healed && phaseTick > 8) || phaseTick >= HEAL_MAX_TICKS) {
                    healingController.abortHealing();
                    advance(Phase.PEARL);
                    return true;
                }
                phaseTick++;
                return true;
            }
            case PEARL -> {
                if (target != null && target.isAlive()
                        && enderPearlController.tryThrow(target)) {
                    finish();
                    return false;
                }
                // Pre-increment: the sequence gives up after 40 failed throw ticks.
                if (target == null || !target.isAlive() || ++phaseTick >= PEARL_MAX_TICKS) {
                    finish();
                    return false;
                }
                return true;
            }
        }
        // Only FEET and HEAD reach here: true while placement continues.
        return phase != Phase.IDLE;
    }

    /**
     * Hold the cobweb slot, look at {@code pos}, wait {@link #PLACE_WINDUP}
     * ticks, then place. Advances on confirmed placement; aborts after
     * {@link #PLACE_FAIL_CAP} unconfirmed attempts.
     *
     * @return true if the sequence is still running
     */
    private boolean tickPlace(BlockPos pos, Phase next) {
        Level level = bot.level();
        // Already a cobweb there: nothing to place.
        if (level.getBlockState(pos).is(Blocks.COBWEB)) {
            advance(next);
            return true;
        }

        // -1 means no cobweb could reach the hotbar; finishing still arms the cooldown.
        int target = equipCobweb();
        if (target < 0) {
            finish();
            return false;
        }
        InventoryUtils.select(bot.getInventory(), target);
        lookAt(pos);

        // Ticks 0 and 1 only aim. phaseTick then stays at PLACE_WINDUP, so every later failed
        // attempt retries on the next tick without another windup.
        if (phaseTick < PLACE_WINDUP) {
            phaseTick++;
            return true;
        }

        placeWebAt(pos, target);
        // Placement counts only if the cobweb is actually there afterwards.
        if (level.getBlockState(pos).is(Blocks.COBWEB)) {
            advance(next);
        } else if (++placeFails >= PLACE_FAIL_CAP) {
            finish();
        }
        return phase != Phase.IDLE;
    }

    private void placeWebAt(BlockPos pos, int target) {
        Level level = bot.level();
        ItemStack web = bot.getInventory().getItem(target);
        if (!web.is(Items.COBWEB) || !WebPlacer.open(level, pos)) return;
        BlockPos clicked = pos.below();
        // Click the top face of the block below the target cell.
        Vec3 hitVec = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Clicking the UP face of the block below targets the cell at pos.
        BlockHitResult hit = new BlockHitResult(
                hitVec, Direction.UP, clicked, false);
        bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND, hit);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
    }

    /** Both the feet and head cells hold cobwebs. */
    private boolean boxIntact() {
        Level level = bot.level();
        // Uses the bot's current position, so moving out of the box counts as broken.
        BlockPos feet = bot.blockPosition();
        return level.getBlockState(feet).is(Blocks.COBWEB)
                && level.getBlockState(feet.above()).is(Blocks.COBWEB);
    }

    private int equipCobweb() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.COBWEB)) {
                return InventoryUtils.moveToHotbarSafe(inv, i);
            }
        }
        return -1;
    }

    /**
     * Sums counts over slots 0-35 only; offhand and armor slots are not counted.
     */
    private int countItem(Item item) {
        int n = 0;
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    private void lookAt(BlockPos pos) {
        double dx = pos.getX() + 0.5 - bot.getEyePosition().x;
        double dy = pos.getY() + 0.5 - bot.getEyePosition().y;
        double dz = pos.getZ() + 0.5 - bot.getEyePosition().z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Example: for a target straight below, dx = dz = 0 and dy < 0, so atan2(dy, 0) = -90° and
        // the pitch becomes +90 (looking down).
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        bot.yHeadRot = bot.getYRot();
    }

    private void advance(Phase next) {
        phase = next;
        phaseTick = 0;
        placeFails = 0;
    }

    private void finish() {
        // The slot is restored only for a valid hotbar index 0-8. Every end of the sequence passes
        // through here and arms the 200-tick cooldown.
        if (prevSlot >= 0 && prevSlot < 9) {
            InventoryUtils.select(bot.getInventory(), prevSlot);
        }
        phase = Phase.IDLE;
        phaseTick = 0;
        placeFails = 0;
        prevSlot = -1;
        cooldown = COOLDOWN;
    }

    /**
     * Unlike finish(), reset leaves the cooldown and the selected slot as they are.
     */
    public void reset() {
        if (bot.isUsingItem()) bot.stopUsingItem();
        phase = Phase.IDLE;
        phaseTick = 0;
        placeFails = 0;
        prevSlot = -1;
    }
}
