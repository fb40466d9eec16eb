/*
 * Counts consecutive calls on which the bot touches a web or is walled in on all four sides. Once
 * the count reaches STUCK_TICKS, it moves the first chorus fruit in the main 36 inventory slots to
 * the hotbar, selects it and starts eating. While the fruit is in use, tick holds the bot still
 * and returns true, so callers can skip their own movement; reset cancels the bite.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.WebDetect;

/**
 * chorusescape: a bot stuck in a web or boxed in on all four sides for a while eats a chorus
 * fruit to teleport out.
 */
public final class ChorusEscapeController {

    /** Ticks stuck before the fruit comes out. */
    private static final int STUCK_TICKS = 10;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private int stuck;
    /**
     * Set once eating starts; stays set until the fruit is no longer in use.
     */
    private boolean eating;

    public ChorusEscapeController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean tick() {
        if (eating) {
            if (bot.isUsingItem() && bot.getUseItem().is(Items.CHORUS_FRUIT)) {
                BotCommands.stopMoving(server, bot.getScoreboardName());
                return true;
            }
            // The bite finished or was cut short, so counting starts from zero again.
            eating = false;
            stuck = 0;
        }
        if (!EffectiveSettings.of(bot.getScoreboardName()).chorusEscape()) return false;
        // Any free call zeroes the count, so nine stuck calls followed by one free call restarts
        // the wait.
        stuck = WebDetect.touchingWeb(bot) || boxedIn() ? stuck + 1 : 0;
        if (stuck < STUCK_TICKS || bot.isUsingItem()) return false;
        Inventory inv = bot.getInventory();
        int src = -1;
        for (int i = 0; i < 36 && src < 0; i++) if (inv.getItem(i).is(Items.CHORUS_FRUIT)) src = i;
        if (src < 0) return false;
        int slot = InventoryUtils.moveToHotbarSafe(inv, src);
        if (slot < 0) return false;
        InventoryUtils.select(inv, slot);
        EquipmentSync.syncNow(bot);
        bot.startUsingItem(InteractionHand.MAIN_HAND);
        eating = true;
        return true;
    }

    public void reset() {
        // Stops item use only when the item is the fruit, so other item use is left running.
        if (eating && bot.isUsingItem() && bot.getUseItem().is(Items.CHORUS_FRUIT)) bot.stopUsingItem();
        eating = false;
        stuck = 0;
    }

    /** Solid blocks on all four sides at both feet and head height. */
    private boolean boxedIn() {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            for (int h = 0; h < 2; h++) {
                BlockPos p = feet.relative(d).above(h);
                // A cell with no collision shape, such as air, leaves that side open.
                if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
            }
        }
        return true;
    }
}
