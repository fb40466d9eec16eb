package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;

/**
 * Spear-dash: from 9 to 64 blocks away, sprint at the target and lunge with a Lunge-enchanted
 * spear from the ground, then put a placeholder slot back in the hand. Drives its own movement
 * and sprint while active.
 */
public final class SpearDashController {

    private final ServerPlayer bot;
    private final MinecraftServer server;

    private boolean active;
    private int spearOut;
    private int cooldown;
    private int prevSlot = -1;
    private int duds;                    // consecutive dashes at a wall, not the enemy
    private double speedBeforeDash = -1; // horizontal speed at launch; a stall = wall dash

    private static final double START_DIST = 9.0;
    private static final double STOP_DIST = 5.0;
    private static final double MAX_DIST = 64.0;
    private static final double MAX_DY = 3.0;
    private static final int SPEAR_OUT_TICKS = 3;
    private static final float CHARGE = 0.9f;
    // Blocks ahead checked for a safe lane.
    private static final int LANE_BLOCKS = 6;
    private static final int COOLDOWN_TICKS = 40;
    private static final int DUD_COOLDOWN_TICKS = 300;

    public SpearDashController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isExecuting() { return active; }

    public boolean tick(LivingEntity target, double dist) {
        // Counts down on every call, active or not. Every stop() overwrites it.
        if (cooldown > 0) cooldown--;
        if (!active) {
            if (cooldown > 0 || target == null || !target.isAlive()) return false;
            // Starts only between 9 and 64 blocks, but keeps running down to STOP_DIST (5).
            // Between 5 and 9 blocks, a running dash continues and a new one doesn't start.
            if (dist < START_DIST || dist > MAX_DIST) return false;
            if (!usable(target)) return false;
            if (!EffectiveSettings.of(bot.getScoreboardName()).techniques().spearDash) return false;
            if (spearSlot(bot.getInventory()) < 0) return false;
            // The dash is left out when the hotbar carries both a mace and wind charges.
            if (hasSpearMaceKit()) return false;
            if (!laneClear(target)) return false;
            active = true;
            spearOut = 0;
            // The dud count carries over across lunges within one dash and is cleared only when a
            // new dash starts.
            duds = 0;
            speedBeforeDash = -1;
            prevSlot = InventoryUtils.selected(bot.getInventory());
        }
        int spear = spearSlot(bot.getInventory());
        // Losing the target, the spear or the range sets a 40-tick cooldown.
        if (target == null || !target.isAlive() || spear < 0 || dist > MAX_DIST) {
            stop(COOLDOWN_TICKS);
            return false;
        }
        // Reaching melee range ends the dash with no cooldown.
        if (dist < STOP_DIST) {
            stop(0);
            return false; // in melee range now
        }
        if (!usable(target)) {
            stop(COOLDOWN_TICKS);
            return false;
        }
        // A lunge that gained under 0.3 speed ran into something; two in a row end the dash.
        if (speedBeforeDash >= 0) {
            double gained = bot.getDeltaMovement().horizontalDistance();
            duds = gained < speedBeforeDash + 0.3 ? duds + 1 : 0;
            speedBeforeDash = -1;
            if (duds >= 2) { stop(DUD_COOLDOWN_TICKS); return false; }
        }
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        // Yaw 0 faces +Z. A target due +X (dx 1, dz 0) gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(0);
        BotCommands.moveForward(server, bot.getScoreboardName());
        BotCommands.setSprinting(server, bot.getScoreboardName(), true);
        bot.setSprinting(true);
        Inventory inv = bot.getInventory();
        // For three ticks after a lunge the spear stays selected and nothing else happens. On the
        // third tick the placeholder slot is selected again.
        if (spearOut > 0) {
            // Swap the spear back out once its ticks are up.
            if (--spearOut == 0) InventoryUtils.select(inv, handSlot(spear));
            return true;
        }
        // Hold the placeholder slot for a tick before lunging.
        int hand = handSlot(spear);
        // Switching to the placeholder takes its own tick before any lunge.
        if (InventoryUtils.selected(inv) != hand) {
            InventoryUtils.select(inv, hand);
            return true;
        }
        // Lunge only from the ground at near-full charge.
        if (!bot.onGround() || bot.getAttackStrengthScale(0.5f) < CHARGE) return true;
        // The lane is checked again right before each lunge, not only at the start.
        if (!laneClear(target)) {
            stop(COOLDOWN_TICKS);
            return false;
        }
        ItemStack stack = inv.getItem(spear);
        PiercingWeapon pw = stack.get(DataComponents.PIERCING_WEAPON);
        if (pw == null) { stop(COOLDOWN_TICKS); return false; }
        // Read on the next tick by the dud check.
        speedBeforeDash = bot.getDeltaMovement().horizontalDistance();
        InventoryUtils.select(inv, spear);
        pw.attack(bot, EquipmentSlot.MAINHAND);
        spearOut = SPEAR_OUT_TICKS;
        return true;
    }

    public void reset() {
        if (active) stop(0);
    }

    private void stop(int cooldownTicks) {
        // Puts back the slot that was selected when the dash started.
        if (prevSlot >= 0) InventoryUtils.select(bot.getInventory(), prevSlot);
        prevSlot = -1;
        active = false;
        spearOut = 0;
        speedBeforeDash = -1; // a stopped dash isn't judged as a dud
        cooldown = cooldownTicks;
    }

    private boolean usable(LivingEntity target) {
        // No dash from fluid, gliding, riding or mid-use. The target must also be within 3 blocks
        // vertically and in line of sight.
        if (bot.isInWater() || bot.isInLava() || bot.isFallFlying() || bot.isPassenger()
                || bot.isUsingItem()) return false;
        if (Math.abs(target.getY() - bot.getY()) > MAX_DY) return false;
        return bot.hasLineOfSight(target);
    }

    /** True if the first blocks toward {@code target} are passable at body and head height
     *  and have safe, dry footing without magma or campfires. */
    private boolean laneClear(LivingEntity target) {
        Level level = bot.level();
        double dx = target.getX() - bot.getX();
        double dz = target.getZ() - bot.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A target straight above or below gives no horizontal direction, so the lane counts as
        // blocked.
        if (len < 0.001) return false;
        dx /= len;
        dz /= len;
        // Capped at LANE_BLOCKS and at whole blocks of horizontal distance. A target 4.7 blocks
        // away gives 4 steps.
        int steps = (int) Math.min(LANE_BLOCKS, Math.floor(len));
        // The +0.01 keeps a Y such as 63.999 in block 64.
        int y = (int) Math.floor(bot.getY() + 0.01);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= steps; i++) {
            int x = (int) Math.floor(bot.getX() + dx * i);
            int z = (int) Math.floor(bot.getZ() + dz * i);
            // Both the feet cell and the head cell must be open.
            if (!open(level, p.set(x, y, z)) || !open(level, p.set(x, y + 1, z))) return false;
            BlockState floor = level.getBlockState(p.set(x, y - 1, z));
            // An empty floor cell needs solid, dry ground one block lower. Magma and campfire are
            // checked only on the floor cell itself.
            if (floor.getCollisionShape(level, p).isEmpty()) {
                // a one-block dip is fine, a deeper or wet drop is not
                BlockState lower = level.getBlockState(p.set(x, y - 2, z));
                if (lower.getCollisionShape(level, p).isEmpty() || !lower.getFluidState().isEmpty()) return false;
            }
            if (!floor.getFluidState().isEmpty() || floor.is(Blocks.MAGMA_BLOCK)
                    || floor.is(Blocks.CAMPFIRE)) return false;
        }
        return true;
    }

    private static boolean open(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Open means no collision, no fluid, and no fire, cobweb or sweet berry bush.
        return s.getCollisionShape(level, p).isEmpty() && s.getFluidState().isEmpty()
                && !s.is(Blocks.FIRE) && !s.is(Blocks.COBWEB) && !s.is(Blocks.SWEET_BERRY_BUSH);
    }

    // Only a Lunge-enchanted piercing weapon that isn't a mace dashes.
    static int spearSlot(Inventory inv) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.has(DataComponents.PIERCING_WEAPON) && !s.is(Items.MACE)
                    && EnchantmentUtils.hasEnchantAtLeast(s, "lunge", 1)) return i;
        }
        return -1;
    }

    // Slot to hold while dashing: an empty slot, else one without weapon or tool components,
    // else the previous slot, else the slot after the spear.
    private int handSlot(int spear) {
        Inventory inv = bot.getInventory();
        int plain = -1;
        for (int i = 0; i < 9; i++) {
            if (i == spear) continue;
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) return i;
            // Remembers the first non-empty slot with none of the weapon or tool components. An
            // empty slot wins right away.
            if (plain < 0 && !s.has(DataComponents.WEAPON) && !s.has(DataComponents.TOOL)
                    && !s.has(DataComponents.PIERCING_WEAPON)
                    && !s.has(DataComponents.KINETIC_WEAPON)) plain = i;
        }
        if (plain >= 0) return plain;
        // (spear + 1) % 9 wraps slot 8 round to slot 0.
        return prevSlot >= 0 && prevSlot != spear ? prevSlot : (spear + 1) % 9;
    }

    /** True when the hotbar holds both a mace and wind charges. */
    private boolean hasSpearMaceKit() {
        Inventory inv = bot.getInventory();
        boolean mace = false, charge = false;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.MACE)) mace = true;
            else if (s.is(Items.WIND_CHARGE)) charge = true;
        }
        return mace && charge;
    }
}
