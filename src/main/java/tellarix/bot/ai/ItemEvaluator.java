package tellarix.bot.ai;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Scores weapons, maces and shields by attack damage and enchantment value. */
public final class ItemEvaluator {

    private ItemEvaluator() {
    }

    /** True for an item with positive main-hand attack damage that is not a mace, pickaxe, shovel or hoe. */
    public static boolean isWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Maces are kept out of weapon scoring and are valued by scoreMace instead.
        if (stack.is(Items.MACE)) return false;
        // Utility tools are never weapons here, by tag rather than by name.
        if (stack.is(ItemTags.PICKAXES) || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)) return false;
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return false;
        // Axes are not excluded, so they count as weapons when their attack damage is positive.
        return mods.compute(Attributes.ATTACK_DAMAGE, 0, EquipmentSlot.MAINHAND) > 0;
    }

    /** Higher = better weapon: attack damage plus enchantment values. 0 for anything that isn't a weapon. */
    public static double scoreWeapon(ItemStack stack) {
        if (!isWeapon(stack)) return 0;
        // Not null here, because isWeapon returns true only when the modifiers are present.
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        // Damage 6 with Sharpness III scores 6 + 7.5 = 13.5.
        double damage = mods.compute(Attributes.ATTACK_DAMAGE, 0, EquipmentSlot.MAINHAND);
        double score = damage;
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null && !enchantments.isEmpty()) {
            for (Holder<Enchantment> holder : enchantments.keySet()) {
                score += weaponEnchantValue(holder, enchantments.getLevel(holder));
            }
        }
        return score;
    }

    /** Mace items. */
    public static boolean isMace(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.MACE);
    }

    /** Score a mace: base 6 plus enchantment values, with Density counting most. 0 for anything else. */
    public static double scoreMace(ItemStack stack) {
        if (!isMace(stack)) return 0.0;
        // Density IV plus Mending scores 6 + 40 + 5 = 51.
        double score = 6.0;
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments == null || enchantments.isEmpty()) return score;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            score += maceEnchantValue(holder, enchantments.getLevel(holder));
        }
        return score;
    }

    /** Level of the enchantment whose id path equals {@code path}, or 0 if absent. */
    public static int enchantLevel(ItemStack stack, String path) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments == null || enchantments.isEmpty()) return 0;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            // Matches on the id path alone, so the namespace is ignored.
            String id = holder.unwrapKey().map(key -> key.identifier()).map(loc -> loc.getPath()).orElse("");
            if (id.equals(path)) return enchantments.getLevel(holder);
        }
        return 0;
    }

    /** Per-enchantment mace value; Density counts most, Mending is a flat bonus. */
    private static double maceEnchantValue(Holder<Enchantment> holder, int level) {
        String id = holder.unwrapKey().map(key -> key.identifier()).map(loc -> loc.getPath()).orElse("");
        return switch (id) {
            case "density" -> 10.0 * level;
            case "breach" -> 4.0 * level;
            case "wind_burst" -> 6.0 * level;
            case "smite" -> 1.0 * level;
            case "fire_aspect" -> 1.5 * level;
            // Mending adds the same amount at any level.
            case "mending" -> 5.0;
            case "unbreaking" -> 0.5 * level;
            // Enchantments not listed add 0.3 per level.
            default -> 0.3 * level;
        };
    }

    /** True if the item is a shield. */
    public static boolean isShield(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.SHIELD);
    }

    /** Score a shield: base 2 so any shield beats none, plus small enchantment bonuses. 0 for anything else. */
    public static double scoreShield(ItemStack stack) {
        if (!isShield(stack)) return 0.0;
        // Base 2 keeps any shield above the 0 returned for non-shields.
        double score = 2.0;
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments == null || enchantments.isEmpty()) return score;
        for (Holder<Enchantment> holder : enchantments.keySet()) {
            score += shieldEnchantValue(holder, enchantments.getLevel(holder));
        }
        return score;
    }

    /** Per-enchantment weapon value; Sharpness counts most per level, Mending is a flat bonus. */
    private static double weaponEnchantValue(Holder<Enchantment> holder, int level) {
        String id = holder.unwrapKey().map(key -> key.identifier()).map(loc -> loc.getPath()).orElse("");
        return switch (id) {
            case "sharpness" -> 2.5 * level;
            case "smite" -> 1.0 * level;
            case "bane_of_arthropods" -> 0.8 * level;
            case "fire_aspect" -> 1.5 * level;
            case "looting" -> 1.0 * level;
            case "knockback" -> 1.0 * level;
            case "sweeping_edge" -> 1.0 * level;
            case "mending" -> 5.0;
            case "unbreaking" -> 0.5 * level;
            default -> 0.3 * level;
        };
    }

    /** Enchant values for shields — Mending and Unbreaking count, anything else barely. */
    private static double shieldEnchantValue(Holder<Enchantment> holder, int level) {
        String id = holder.unwrapKey().map(key -> key.identifier()).map(loc -> loc.getPath()).orElse("");
        return switch (id) {
            case "mending" -> 5.0;
            case "unbreaking" -> 0.5 * level;
            default -> 0.1 * level;
        };
    }
}
