package tellarix.bot.ai;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.bot.InventoryWatcher;
import tellarix.util.BotMath;

/**
 * Bow and crossbow use for the weapon the selector picked: a full bow draw then release, or a
 * crossbow loaded through {@link CrossbowChargeController} and fired. Aim leads a moving target and
 * allows for arrow drop; the difficulty's accuracy spreads the aim and its reaction time delays the
 * release.
 */
public final class RangedController {
    private static final int FULL_DRAW_TICKS = 20;
    private static final double BOW_SPEED = 3.0;
    private static final double CROSSBOW_SPEED = 3.15;
    private static final double GRAVITY = 0.05;
    private static final Random RNG = new Random();

    private final ServerPlayer bot;
    private final CrossbowChargeController charger;
    private int drawTicks;
    private int releaseAt;

    public RangedController(ServerPlayer bot) {
        this.bot = bot;
        this.charger = new CrossbowChargeController(bot);
    }

    /** True while the bow or crossbow is in use this tick. */
    public boolean tick(LivingEntity target, WeaponSelector.WeaponType weapon) {
        if (target == null || !target.isAlive() || !hasArrows()) { reset(); return false; }
        ItemStack held = bot.getMainHandItem();
        if (weapon == WeaponSelector.WeaponType.CROSSBOW) {
            if (!held.is(Items.CROSSBOW)) return false;
            if (!CrossbowItem.isCharged(held)) return charger.tick();
            aim(target, CROSSBOW_SPEED);
            if (bot.hasLineOfSight(target)) bot.gameMode.useItem(bot, bot.level(), held, InteractionHand.MAIN_HAND);
            return true;
        }
        if (!held.is(Items.BOW)) { cancelDraw(); return false; }
        aim(target, BOW_SPEED);
        if (!bot.isUsingItem()) {
            DifficultyParams dp = EffectiveSettings.of(bot.getScoreboardName()).difficultyParams();
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            drawTicks = 0;
            releaseAt = FULL_DRAW_TICKS + dp.rollReactionTicks(RNG);
            return true;
        }
        if (++drawTicks >= releaseAt && bot.hasLineOfSight(target)) {
            bot.releaseUsingItem();
            drawTicks = 0;
        }
        return true;
    }

    /** Loads a crossbow while idle so it is ready when a fight starts. */
    public void tickPreload() {
        charger.tick();
    }

    /** Lets go of a bow draw or crossbow charge without shooting. */
    public void cancelDraw() {
        if (bot.isUsingItem() && (bot.getUseItem().is(Items.BOW) || bot.getUseItem().is(Items.CROSSBOW))) {
            bot.stopUsingItem();
        }
        drawTicks = 0;
    }

    public void reset() {
        cancelDraw();
        charger.reset();
    }

    /** Looks at where the projectile meets the target: its lead over the flight time plus the drop. */
    private void aim(LivingEntity target, double speed) {
        Vec3 eye = bot.getEyePosition();
        double t = eye.distanceTo(target.position()) / speed;
        Vec3 v = target.getDeltaMovement();
        double tx = target.getX() + v.x * t;
        double tz = target.getZ() + v.z * t;
        double ty = target.getY(0.5) + 0.5 * GRAVITY * t * t;
        float[] a = BotMath.getAngles(eye.x, eye.y, eye.z, tx, ty, tz);
        // Spread of up to 4 degrees at accuracy 0, none at accuracy 1.
        double spread = 4.0 * (1.0 - EffectiveSettings.of(bot.getScoreboardName()).getAccuracy());
        float yaw = (float) (a[0] + (RNG.nextDouble() * 2 - 1) * spread);
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot((float) (a[1] + (RNG.nextDouble() * 2 - 1) * spread));
    }

    private boolean hasArrows() {
        return InventoryWatcher.find(bot, ItemTags.ARROWS) >= 0 || bot.getOffhandItem().is(ItemTags.ARROWS);
    }
}
