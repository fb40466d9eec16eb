package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;

/**
 * Placing cobwebs for bots, and picking the tool that cuts them.
 */
public final class WebPlacer {

    /** Faces tried as support for a new web: the block below first, then the sides, then above. */
    private static final Direction[] SUPPORT = {
        Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP
    };

    private WebPlacer() {}

    /** The cell can take a web: inside the build height, replaceable (air, grass, ...) and free of fluid. */
    public static boolean open(Level level, BlockPos pos) {
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) return false;
        return level.getBlockState(pos).canBeReplaced() && level.getFluidState(pos).isEmpty();
    }

    /**
     * Uses the cobweb in the bot's main hand on a solid neighbour face of {@code pos}, as a client
     * click would; true if a web is there afterwards.
     */
    public static boolean placeAt(ServerPlayer bot, BlockPos pos) {
        ItemStack web = bot.getMainHandItem();
        if (!web.is(Items.COBWEB) || !(bot.level() instanceof ServerLevel level) || !open(level, pos)) return false;
        for (Direction d : SUPPORT) {
            BlockPos against = pos.relative(d);
            // A replaceable neighbour would take the web itself instead of holding it.
            if (level.getBlockState(against).canBeReplaced()) continue;
            Vec3 hitVec = Vec3.atCenterOf(pos).add(d.getStepX() * 0.5, d.getStepY() * 0.5, d.getStepZ() * 0.5);
            bot.gameMode.useItemOn(bot, level, web, InteractionHand.MAIN_HAND,
                    new BlockHitResult(hitVec, d.getOpposite(), against, false));
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            return level.getBlockState(pos).is(Blocks.COBWEB);
        }
        return false;
    }

    /** Turns the bot's body, head and eyes to the centre of {@code pos}. */
    public static void lookAt(ServerPlayer bot, BlockPos pos) {
        Vec3 eye = bot.getEyePosition();
        Vec3 c = Vec3.atCenterOf(pos);
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, c.x, c.y, c.z);
        bot.setYRot(a[0]);
        bot.yHeadRot = a[0];
        bot.setXRot(a[1]);
    }

    /** Brings a cobweb into the hotbar without selecting it; its hotbar slot, or -1 with none. */
    public static int equipWeb(ServerPlayer bot) {
        int slot = find(bot.getInventory(), Items.COBWEB);
        return slot < 0 ? -1 : InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot);
    }

    public static boolean hasWeb(ServerPlayer bot) {
        return find(bot.getInventory(), Items.COBWEB) >= 0;
    }

    public static boolean hasShears(ServerPlayer bot) {
        return find(bot.getInventory(), Items.SHEARS) >= 0;
    }

    /** Selects shears, else a sword (both cut webs fast), bringing it into the hotbar; else leaves the hand alone. */
    public static void equipWebCutter(ServerPlayer bot) {
        Inventory inv = bot.getInventory();
        int slot = find(inv, Items.SHEARS);
        for (int i = 0; i < 36 && slot < 0; i++) {
            if (inv.getItem(i).is(ItemTags.SWORDS)) slot = i;
        }
        if (slot < 0) return;
        InventoryUtils.select(inv, InventoryUtils.moveToHotbarSafe(inv, slot));
        EquipmentSync.syncNow(bot);
    }

    /** First slot 0 to 35 holding the item, hotbar first since it is scanned first; -1 with none. */
    private static int find(Inventory inv, Item item) {
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(item)) return i;
        }
        return -1;
    }
}
