/*
 * Drives a three-phase fire escape through tick, which returns true while it uses the tick. NONE
 * starts only when the bot is burning, lacks fire resistance, is outside water and lava and is on
 * the ground. It then pours a water bucket downward, remembers the block it stood in and enters
 * DOUSE. DOUSE waits until the fire is out or a time cap passes. SCOOP then uses an empty bucket
 * on that block each tick until the water source is gone. One counter times both phases and is
 * reset on each phase change.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.FluidState;

import tellarix.compat.McCompat;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

/**
 * fireescape: a burning bot without fire resistance pours its water bucket at its feet, stands
 * in the water until the flames are out, then scoops the water back up.
 */
public final class FireEscapeController {

    /**
     * This cap moves the bot on to SCOOP even if it is still burning.
     */
    private static final int DOUSE_MAX = 20;
    private static final int SCOOP_MAX = 20;

    private enum Phase { NONE, DOUSE, SCOOP }

    private final ServerPlayer bot;
    private Phase phase = Phase.NONE;
    /**
     * Fluid at this block is checked in SCOOP to see whether the water is still there to take
     * back.
     */
    private BlockPos waterPos;
    private int ticks;

    public FireEscapeController(ServerPlayer bot) {
        this.bot = bot;
    }

    public boolean isActive() { return phase != Phase.NONE; }

    /** Starts or drives a douse; true while it uses the tick. */
    public boolean tick() {
        // The counter also runs while idle, but it is zeroed whenever a phase starts, so the caps
        // count from entry.
        ticks++;
        switch (phase) {
            case NONE -> {
                if (!bot.isOnFire() || bot.hasEffect(MobEffects.FIRE_RESISTANCE) || bot.isInWater()
                        || bot.isInLava() || !bot.onGround()) return false;
                int slot = find(Items.WATER_BUCKET);
                if (slot < 0) return false;
                // If the bucket cannot be brought into the hotbar, no douse begins.
                if (!use(slot)) return false;
                waterPos = bot.blockPosition();
                phase = Phase.DOUSE;
                ticks = 0;
                return true;
            }
            case DOUSE -> {
                if (bot.isOnFire() && ticks < DOUSE_MAX) return true;
                phase = Phase.SCOOP;
                ticks = 0;
                return true;
            }
            default -> {
                FluidState fluid = bot.level().getFluidState(waterPos);
                int empty = find(Items.BUCKET);
                // SCOOP ends when the block is no longer a water source, when no empty bucket is
                // left, or after 20 ticks. Otherwise the scoop is retried every tick.
                if (!fluid.isSource() || !fluid.is(FluidTags.WATER) || empty < 0 || ticks > SCOOP_MAX) {
                    phase = Phase.NONE;
                    return false;
                }
                use(empty);
                return true;
            }
        }
    }

    /** Uses the bucket in {@code slot} looking straight down. */
    private boolean use(int slot) {
        Inventory inv = bot.getInventory();
        int hotbar = InventoryUtils.moveToHotbarSafe(inv, slot);
        // A negative result means the item could not be placed in the hotbar, and nothing is used.
        if (hotbar < 0) return false;
        InventoryUtils.select(inv, hotbar);
        EquipmentSync.syncNow(bot);
        bot.setXRot(90.0f);
        bot.yHeadRot = bot.getYRot();
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(hotbar), InteractionHand.MAIN_HAND);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        return true;
    }

    private int find(net.minecraft.world.item.Item item) {
        Inventory inv = bot.getInventory();
        // Only inventory slots 0 to 35 are scanned, and the first match is returned.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) return i;
        return -1;
    }
}
