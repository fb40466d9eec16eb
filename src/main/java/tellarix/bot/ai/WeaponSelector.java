package tellarix.bot.ai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.util.EquipmentSync;
import tellarix.util.InventoryUtils;

/**
 * Picks and selects the weapon for the situation: bow or crossbow for far targets (usebows), an
 * axe against a raised shield, a mace while falling onto the target, else the best-scoring
 * sword or axe (by {@link ItemEvaluator}).
 */
public final class WeaponSelector {

    public enum WeaponType { SWORD, AXE, MACE, BOW, CROSSBOW, EMPTY, OTHER }

    /** From this distance on a bow or crossbow is preferred. */
    private static final double RANGED_MIN = 10.0;

    private final ServerPlayer bot;

    public WeaponSelector(ServerPlayer bot) {
        this.bot = bot;
    }

    public static WeaponType getType(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return WeaponType.EMPTY;
        if (stack.is(ItemTags.SWORDS)) return WeaponType.SWORD;
        if (stack.is(ItemTags.AXES)) return WeaponType.AXE;
        if (stack.is(Items.MACE)) return WeaponType.MACE;
        if (stack.is(Items.BOW)) return WeaponType.BOW;
        if (stack.is(Items.CROSSBOW)) return WeaponType.CROSSBOW;
        return WeaponType.OTHER;
    }

    /** Chooses, selects and returns the weapon type for a target {@code dist} blocks away. */
    public WeaponType selectWeapon(LivingEntity target, double dist, boolean seesShield) {
        Inventory inv = bot.getInventory();
        if (dist >= RANGED_MIN && EffectiveSettings.of(bot.getScoreboardName()).useBows() && hasArrows(inv)) {
            int cross = best(inv, WeaponType.CROSSBOW);
            int bow = best(inv, WeaponType.BOW);
            if (cross >= 0 && hold(cross)) return WeaponType.CROSSBOW;
            if (bow >= 0 && hold(bow)) return WeaponType.BOW;
        }
        int axe = best(inv, WeaponType.AXE);
        if (seesShield && axe >= 0 && hold(axe)) return WeaponType.AXE;
        int mace = best(inv, WeaponType.MACE);
        if (mace >= 0 && bot.fallDistance > 1.5f && MaceSmashGates.botMayUseSmashFallBonus(bot) && hold(mace)) {
            return WeaponType.MACE;
        }
        int sword = best(inv, WeaponType.SWORD);
        int melee = sword;
        if (axe >= 0 && (sword < 0 || ItemEvaluator.scoreWeapon(inv.getItem(axe)) > ItemEvaluator.scoreWeapon(inv.getItem(sword)))) {
            melee = axe;
        }
        if (melee < 0) melee = mace;
        if (melee >= 0) hold(melee);
        return getType(bot.getMainHandItem());
    }

    /** Selects a crossbow (from anywhere in the bag) so it can be preloaded; false when there is none. */
    public boolean selectCrossbowIfAvailable() {
        if (bot.getMainHandItem().is(Items.CROSSBOW)) return true;
        int slot = best(bot.getInventory(), WeaponType.CROSSBOW);
        return slot >= 0 && hold(slot);
    }

    /** Slot (0-35) of the best item of the type, or -1. */
    private static int best(Inventory inv, WeaponType type) {
        int bestIdx = -1;
        double bestScore = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (getType(st) != type) continue;
            double s = type == WeaponType.MACE ? ItemEvaluator.scoreMace(st) : ItemEvaluator.scoreWeapon(st);
            if (s > bestScore) { bestScore = s; bestIdx = i; }
        }
        return bestIdx;
    }

    private boolean hold(int slot) {
        Inventory inv = bot.getInventory();
        int hotbar = InventoryUtils.moveToHotbarSafe(inv, slot);
        if (hotbar < 0) return false;
        if (InventoryUtils.selected(inv) != hotbar) {
            InventoryUtils.select(inv, hotbar);
            EquipmentSync.syncNow(bot);
        }
        return true;
    }

    private static boolean hasArrows(Inventory inv) {
        for (int i = 0; i < 41; i++) if (inv.getItem(i).is(ItemTags.ARROWS)) return true;
        return false;
    }
}
