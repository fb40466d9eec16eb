package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Builds toward a goal the bot cannot walk to: towers up (jump, block under the feet) to a goal
 * overhead, and bridges across a gap toward a level goal, crouching at the edge in NINJA
 * bridgemode. In a fight it towers up to a target at least buildupminheight above.
 */
public final class ScaffoldController {

    private static final int MAX_TICKS = 200;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private boolean active;
    private int ticks;

    public ScaffoldController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    /** A solid, plain block to tower and bridge with. */
    public static boolean isPillarBlock(ItemStack st) {
        if (st == null || st.isEmpty() || !(st.getItem() instanceof BlockItem bi)) return false;
        if (st.is(Items.TNT) || st.is(Items.COBWEB)) return false;
        BlockState s = bi.getBlock().defaultBlockState();
        return s.isSolid() && !s.hasBlockEntity();
    }

    /** Towers up to a target standing well above the bot, close enough horizontally. */
    public boolean tick(LivingEntity target) {
        if (target == null) { reset(); return false; }
        double rise = target.getY() - bot.getY();
        double flat = Math.hypot(target.getX() - bot.getX(), target.getZ() - bot.getZ());
        double min = EffectiveSettings.of(botName).buildUpMinHeight();
        if (!active && (rise < min || flat > 3.0 || !bot.onGround())) return false;
        if (active && rise < 1.0 && bot.onGround()) { reset(); return false; }
        return tickTo(target.position());
    }

    /** One step toward {@code goal}; true while building used the tick. */
    public boolean tickTo(Vec3 goal) {
        int slot = blockSlot();
        if (slot < 0 || ++ticks > MAX_TICKS || bot.isInWater() || bot.isPassenger()) { reset(); return false; }
        active = true;
        double dx = goal.x - bot.getX(), dz = goal.z - bot.getZ();
        double flat = Math.hypot(dx, dz);
        if ((goal.y - bot.getY() >= 1.0 || !bot.onGround()) && flat <= 1.5) return tower(slot);
        if (flat < 0.8) { reset(); return false; }
        return bridge(slot, dx / flat, dz / flat);
    }

    public boolean isActive() { return active; }

    public void reset() {
        if (active) bot.setShiftKeyDown(false);
        active = false;
        ticks = 0;
    }

    private boolean tower(int slot) {
        BotCommands.stopMoving(server, botName);
        if (bot.onGround()) { BotCommands.jumpOnce(server, botName); return true; }
        BlockPos feet = bot.blockPosition();
        BlockPos ground = feet.below();
        // Place once the feet have risen clear of the cell below.
        if (bot.getDeltaMovement().y > 0 || bot.getY() - ground.getY() < 1.05) return true;
        Level level = bot.level();
        BlockPos support = ground.below();
        if (level.getBlockState(ground).canBeReplaced() && !level.getBlockState(support).canBeReplaced()) {
            place(slot, support, Direction.UP);
        }
        return true;
    }

    private boolean bridge(int slot, double ux, double uz) {
        Level level = bot.level();
        BlockPos under = bot.blockPosition().below();
        BlockPos ahead = BlockPos.containing(bot.getX() + ux * 0.8, bot.getY() - 0.5, bot.getZ() + uz * 0.8);
        boolean ninja = EffectiveSettings.of(botName).bridgeMode() == BotSettings.BridgeMode.NINJA;
        bot.setYRot((float) Math.toDegrees(Math.atan2(-ux, uz)));
        bot.yHeadRot = bot.getYRot();
        if (!ahead.equals(under) && level.getBlockState(ahead).canBeReplaced()) {
            // A gap ahead: stop at the edge and fill it against the block under the feet.
            BotCommands.stopMoving(server, botName);
            bot.setShiftKeyDown(ninja);
            if (!level.getBlockState(under).canBeReplaced()) {
                int ox = ahead.getX() - under.getX(), oz = ahead.getZ() - under.getZ();
                Direction face = Math.abs(ox) >= Math.abs(oz) ? (ox > 0 ? Direction.EAST : Direction.WEST)
                        : (oz > 0 ? Direction.SOUTH : Direction.NORTH);
                place(slot, under, face);
            }
            return true;
        }
        bot.setShiftKeyDown(false);
        BotCommands.moveToward(server, bot, ux, uz);
        bot.setSprinting(!ninja);
        return true;
    }

    /** Uses the block in {@code slot} on face {@code face} of {@code against}. */
    private void place(int slot, BlockPos against, Direction face) {
        Inventory inv = bot.getInventory();
        InteractionHand hand = slot == 40 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (hand == InteractionHand.MAIN_HAND) InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        ItemStack stack = hand == InteractionHand.OFF_HAND ? bot.getOffhandItem() : bot.getMainHandItem();
        Vec3 hit = Vec3.atCenterOf(against).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        double dx = hit.x - bot.getX(), dy = hit.y - bot.getEyeY(), dz = hit.z - bot.getZ();
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        bot.gameMode.useItemOn(bot, bot.level(), stack, hand, new BlockHitResult(hit, face, against, false));
        McCompat.swing(bot, hand);
    }

    private int blockSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) if (isPillarBlock(inv.getItem(i))) return i;
        return isPillarBlock(bot.getOffhandItem()) ? 40 : -1;
    }
}
