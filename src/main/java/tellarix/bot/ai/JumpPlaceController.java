package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Jump-placing toward a distant target: sprint-jumps, and on the way down places a block where the
 * bot is about to land, so each jump lands one block higher.
 *
 * <p>Latched: armed above {@link #START_DIST}, released at or below {@link #STOP_DIST}.
 */
public final class JumpPlaceController {

    /** Latch thresholds. */
    static final double START_DIST = 20.0;
    static final double STOP_DIST = 7.0;

    /** Depth of the ground scan below a position. */
    private static final int GROUND_SCAN = 6;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean active = false;
    /** One placement per jump. */
    private boolean placedThisJump = false;

    public JumpPlaceController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getScoreboardName();
    }

    public void reset() {
        active = false;
        placedThisJump = false;
    }

    public void tick(LivingEntity target, double dist) {
        // Between 7 and 20 blocks the previous state holds, so the latch doesn't flicker around a
        // single threshold.
        if (dist > START_DIST) active = true;
        else if (dist <= STOP_DIST) active = false;
        if (!active || bot.isInWater() || bot.isInLava() || bot.isFallFlying() || bot.isPassenger()) return;

        int slot = findBlock();
        // With no usable block the bot doesn't even jump.
        if (slot < 0) return;

        if (bot.onGround()) {
            // Touching the ground re-arms placement for the next jump.
            placedThisJump = false;
            bot.setSprinting(true);
            BotCommands.jumpOnce(server, botName);
            return;
        }

        if (placedThisJump) return;
        // Only place while falling.
        Vec3 v = bot.getDeltaMovement();
        // No placement while rising or at the peak of the jump.
        if (v.y >= 0) return;

        // Step the fall forward a few ticks with air drag and gravity; place when the next step
        // would drop below the top of the cell above the ground.
        ServerLevel level = bot.level();
        double x = bot.getX(), y = bot.getY(), z = bot.getZ();
        double vx = v.x, vy = v.y, vz = v.z;
        // Looks up to four ticks ahead.
        for (int step = 0; step < 4; step++) {
            double nx = x + vx;
            double ny = y + vy;
            double nz = z + vz;
            // Ground is searched below the next horizontal position, starting from the current
            // height.
            BlockPos ground = groundBelow(level, nx, y, nz);
            if (ground == null) return;
            BlockPos place = ground.above();
            double top = place.getY() + 1.0;
            if (ny < top) {
                // Already below the top of the placement cell: too late to place this jump.
                if (y < top) return;
                if (level.getBlockState(place).canBeReplaced() && level.getFluidState(place).isEmpty()) {
                    placeOn(level, ground, slot);
                }
                return;
            }
            x = nx;
            y = ny;
            z = nz;
            // Drag 0.91 horizontally, then gravity 0.08 and 0.98 drag vertically: vy −0.1 becomes
            // (−0.18) × 0.98 = −0.1764.
            vx *= 0.91;
            vz *= 0.91;
            vy = (vy - 0.08) * 0.98;
        }
    }

    /** First block with a collision shape below the given position, within the scan depth, or null. */
    private BlockPos groundBelow(ServerLevel level, double x, double fromY, double z) {
        // The search starts one block below fromY's cell and covers seven cells (i = 0..6).
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(fromY), Mth.floor(z));
        for (int i = 0; i <= GROUND_SCAN; i++) {
            p.move(0, -1, 0);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                return p.immutable();
            }
        }
        return null;
    }

    /** Places the block from {@code slot} on top of {@code ground}, looking down at it. */
    private void placeOn(ServerLevel level, BlockPos ground, int slot) {
        Inventory inv = bot.getInventory();
        // 40 is the index findBlock returns for the offhand.
        InteractionHand hand = slot == 40 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        int prev = InventoryUtils.selected(inv);
        if (hand == InteractionHand.MAIN_HAND) {
            InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        }

        ItemStack stack = hand == InteractionHand.OFF_HAND ? bot.getOffhandItem() : bot.getMainHandItem();
        // Hits the centre of the ground block's top face.
        Vec3 hit = Vec3.atCenterOf(ground).add(0, 0.5, 0);
        double dx = hit.x - bot.getX(), dy = hit.y - bot.getEyeY(), dz = hit.z - bot.getZ();
        // A target below eye level gives positive pitch, so the bot looks down.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        bot.gameMode.useItemOn(bot, level, stack, hand,
            new BlockHitResult(hit, Direction.UP, ground, false));
        McCompat.swing(bot, hand);
        placedThisJump = true;

        // The previous selection is restored only if it was a hotbar index 0-8.
        if (hand == InteractionHand.MAIN_HAND && prev >= 0 && prev < 9) {
            InventoryUtils.select(inv, prev);
        }
    }

    private int findBlock() {
        Inventory inv = bot.getInventory();
        // The first match in slots 0-35 wins; the offhand is used only when none match.
        for (int i = 0; i < 36; i++) {
            if (usable(inv.getItem(i))) return i;
        }
        return usable(bot.getOffhandItem()) ? 40 : -1;
    }

    private static boolean usable(ItemStack st) {
        if (!ScaffoldController.isPillarBlock(st)) return false;
        // Never jump-place obsidian, crying obsidian, respawn anchors or glowstone.
        return !st.is(Items.OBSIDIAN) && !st.is(Items.CRYING_OBSIDIAN)
            && !st.is(Items.RESPAWN_ANCHOR) && !st.is(Items.GLOWSTONE);
    }
}
