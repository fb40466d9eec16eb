/*
 * Scoops up a water source the webbed target stands in. Each tick it looks for a water source at
 * the target's feet or up to two blocks above. A new source position sets a delay from the
 * difficulty params and makes one chance roll; a failed roll skips that source until a different
 * one appears or the target leaves web or water. Once the delay has run out and the source centre
 * is within 4.5 blocks of the bot's eye, it moves an empty bucket into the hotbar, aims, uses it
 * and reselects the previous slot, all in one tick.
 */
package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;
import tellarix.util.WebDetect;

/**
 * webdrain: a webbed target that pours water to wash its web away gets the water scooped up with
 * an empty bucket, after the difficulty's drain delay and a webdrainchance roll, so it stays stuck.
 */
public final class WebDrainController {

    private static final double REACH = 4.5;

    private final ServerPlayer bot;
    /**
     * The source the current delay and roll belong to; cleared when there is nothing to drain and
     * after a scoop, so the next source rolls again.
     */
    private BlockPos seen;
    private int delay;
    private boolean rolled;

    public WebDrainController(ServerPlayer bot) {
        this.bot = bot;
    }

    /** True on the tick the bucket is used. */
    public boolean tick(LivingEntity target) {
        if (target == null || !WebDetect.touchingWeb(target)) { seen = null; return false; }
        BlockPos water = waterAt(target);
        if (water == null) { seen = null; return false; }
        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        // The same position keeps its countdown: a delay of 5 is spent over five calls, and the
        // bucket is used on the sixth.
        if (!water.equals(seen)) {
            seen = water;
            delay = es.difficultyParams().webDrainDelayTicks();
            rolled = es.rollWebDrain();
        }
        if (!rolled) return false;
        if (delay > 0) { delay--; return false; }
        Vec3 c = Vec3.atCenterOf(water);
        // Out of reach returns early but keeps the spent delay at zero, so the bucket is used on
        // the first tick the source is in reach.
        if (bot.getEyePosition().distanceToSqr(c) > REACH * REACH) return false;
        Inventory inv = bot.getInventory();
        int src = -1;
        // Takes the first empty bucket in slots 0 to 35.
        for (int i = 0; i < 36 && src < 0; i++) if (inv.getItem(i).is(Items.BUCKET)) src = i;
        if (src < 0) return false;
        int slot = InventoryUtils.moveToHotbarSafe(inv, src);
        if (slot < 0) return false;
        int prev = InventoryUtils.selected(inv);
        InventoryUtils.select(inv, slot);
        EquipmentSync.syncNow(bot);
        Vec3 eye = bot.getEyePosition();
        double dx = c.x - eye.x, dy = c.y - eye.y, dz = c.z - eye.z;
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Pitch from the vertical offset over the horizontal distance, negated so a source below
        // the eye gives a positive, downward pitch.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        bot.yHeadRot = bot.getYRot();
        // Used as a main-hand use from the look just set, which aims the bucket at the source.
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        // The previous slot is reselected in the same tick.
        InventoryUtils.select(inv, prev);
        EquipmentSync.syncNow(bot);
        seen = null;
        return true;
    }

    /** A water source in the target's feet or head cell, or just above. */
    private static BlockPos waterAt(LivingEntity target) {
        Level level = target.level();
        BlockPos feet = target.blockPosition();
        // Checks the feet cell, the head cell and the cell above the head.
        for (int h = 0; h <= 2; h++) {
            BlockPos p = feet.above(h);
            FluidState f = level.getFluidState(p);
            // Only source blocks count, since a bucket can only take up a source.
            if (f.isSource() && f.is(FluidTags.WATER)) return p;
        }
        return null;
    }
}
