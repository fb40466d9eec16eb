package tellarix.bot.ai;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;

/**
 * Wears the best armour the bot carries (equiparmor) and, when idle with pickuploot on, walks to
 * dropped armour that beats what it wears.
 */
public final class ArmorManager {

    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    private static final double FETCH_RANGE = 16.0;
    /** Gives up on a drop it could not reach in this many ticks. */
    private static final int FETCH_TIMEOUT = 200;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private ItemEntity fetching;
    private int fetchTicks;

    public ArmorManager(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /** Puts on every carried piece that scores strictly better than the worn one. */
    public void equipFromInventory() {
        if (!EffectiveSettings.of(bot.getScoreboardName()).equipArmor()) return;
        boolean changed = false;
        for (EquipmentSlot slot : SLOTS) {
            // A worn elytra is flight gear the elytra controllers rely on: left alone.
            if (!bot.getItemBySlot(slot).is(Items.ELYTRA) && InvisibleSuitUp.equipBest(bot, slot)) changed = true;
        }
        if (changed) EquipmentSync.syncNow(bot);
    }

    /** Walks to better dropped armour nearby; true while it is doing so. */
    public boolean tickNavigation() {
        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        if (!es.equipArmor() || !es.pickupLoot()) { resetNavigation(); return false; }
        if (fetching == null || !fetching.isAlive() || ++fetchTicks > FETCH_TIMEOUT) {
            if (fetching != null && fetchTicks > FETCH_TIMEOUT) { resetNavigation(); return false; }
            fetching = findUpgrade();
            fetchTicks = 0;
            if (fetching == null) return false;
        }
        double dx = fetching.getX() - bot.getX(), dz = fetching.getZ() - bot.getZ();
        if (dx * dx + dz * dz < 0.5) {
            BotCommands.stopMoving(server, bot.getScoreboardName());
            equipFromInventory();
            return true;
        }
        BotCommands.moveToward(server, bot, dx, dz);
        return true;
    }

    public void resetNavigation() {
        fetching = null;
        fetchTicks = 0;
    }

    private ItemEntity findUpgrade() {
        if (!(bot.level() instanceof ServerLevel sl)) return null;
        List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class,
                bot.getBoundingBox().inflate(FETCH_RANGE), e -> e.isAlive() && ArmorEvaluator.isArmor(e.getItem()));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            ItemStack st = it.getItem();
            ItemStack worn = bot.getItemBySlot(ArmorEvaluator.getSlot(st));
            if (worn.is(Items.ELYTRA) || ArmorEvaluator.score(st) <= ArmorEvaluator.score(worn)) continue;
            if (Math.abs(it.getY() - bot.getY()) > 3.0) continue;
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }
}
