package tellarix.bot.ai;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

import tellarix.EffectiveSettings;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

/**
 * usepotions: pots up for a fight (buffs the bot lacks), re-pots when a buff runs out and
 * splashes healing when low. Splash potions are thrown at the bot's feet; drinkable ones are drunk
 * only with room to do so. Potion actions are spaced by the difficulty's pot interval.
 */
public final class PotionController {

    /** Health at or under which a healing potion is used. */
    private static final float HEAL_HP = 10.0f;
    /** Buffs are worth it only with a target this close. */
    private static final double FIGHT_RANGE = 32.0;
    /** Drinking takes 32 ticks: never with the target closer than this. */
    private static final double DRINK_MIN_DIST = 6.0;
    private static final int SPLASH_TICKS = 3;

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private int cooldown;
    private int splashTicks;
    private boolean drinking;

    public PotionController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    /** True while the bot is drinking a potion. */
    public boolean tick(LivingEntity target, double dist, boolean mayDrink) {
        if (splashTicks > 0) splashTicks--;
        if (cooldown > 0) cooldown--;
        if (drinking) {
            if (bot.isUsingItem() && bot.getUseItem().is(Items.POTION)) {
                BotCommands.stopMoving(server, bot.getScoreboardName());
                return true;
            }
            drinking = false;
        }
        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        if (!es.usePotions() || cooldown > 0 || bot.isUsingItem()) return false;
        boolean low = bot.getHealth() <= HEAL_HP;
        boolean fighting = target != null && dist <= FIGHT_RANGE;
        if (!low && !fighting) return false;
        Inventory inv = bot.getInventory();
        int splash = -1, drink = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!useful(st, low)) continue;
            if (st.is(Items.SPLASH_POTION) && splash < 0) splash = i;
            else if (st.is(Items.POTION) && drink < 0) drink = i;
        }
        if (splash >= 0) return throwAt(splash, es);
        if (drink >= 0 && mayDrink && dist >= DRINK_MIN_DIST) {
            int slot = InventoryUtils.moveToHotbarSafe(inv, drink);
            if (slot < 0) return false;
            InventoryUtils.select(inv, slot);
            EquipmentSync.syncNow(bot);
            bot.startUsingItem(InteractionHand.MAIN_HAND);
            drinking = true;
            cooldown = es.difficultyParams().potIntervalTicks();
            return true;
        }
        return false;
    }

    public boolean isSplashing() { return splashTicks > 0; }

    private boolean throwAt(int src, EffectiveSettings es) {
        Inventory inv = bot.getInventory();
        int slot = InventoryUtils.moveToHotbarSafe(inv, src);
        if (slot < 0) return false;
        int prev = InventoryUtils.selected(inv);
        InventoryUtils.select(inv, slot);
        EquipmentSync.syncNow(bot);
        float pitch = bot.getXRot();
        // Straight down, so the potion breaks at the bot's feet.
        bot.setXRot(90.0f);
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        bot.setXRot(pitch);
        InventoryUtils.select(inv, prev);
        EquipmentSync.syncNow(bot);
        splashTicks = SPLASH_TICKS;
        cooldown = es.difficultyParams().potIntervalTicks();
        return false;
    }

    /** A potion with an effect the bot wants now: healing when low, else a buff it lacks. */
    private boolean useful(ItemStack st, boolean low) {
        if (!st.is(Items.POTION) && !st.is(Items.SPLASH_POTION)) return false;
        PotionContents contents = st.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return false;
        for (MobEffectInstance e : contents.getAllEffects()) {
            Holder<MobEffect> eff = e.getEffect();
            if (eff.equals(MobEffects.INSTANT_HEALTH)) { if (low) return true; continue; }
            boolean buff = eff.equals(MobEffects.STRENGTH) || eff.equals(MobEffects.SPEED)
                    || eff.equals(MobEffects.FIRE_RESISTANCE) || eff.equals(MobEffects.RESISTANCE)
                    || eff.equals(MobEffects.REGENERATION);
            if (buff && !bot.hasEffect(eff)) return true;
        }
        return false;
    }
}
