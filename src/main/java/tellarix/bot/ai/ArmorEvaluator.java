package tellarix.bot.ai;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

/** Scores worn armour pieces: armour points, toughness and protective enchantments. */
public final class ArmorEvaluator {

    private ArmorEvaluator() {
    }

    /** True for a piece worn on the head, chest, legs or feet; an elytra is flight, never armour. */
    public static boolean isArmor(ItemStack stack) {
        EquipmentSlot slot = getSlot(stack);
        return slot != null && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !stack.is(Items.ELYTRA);
    }

    /** The slot the stack is worn in, or null when it is not equippable. */
    public static EquipmentSlot getSlot(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        return eq == null ? null : eq.slot();
    }

    /** Higher = better: armour + toughness, plus enchantment values. 0 for anything that isn't armour. */
    public static double score(ItemStack stack) {
        if (!isArmor(stack)) return 0.0;
        EquipmentSlot slot = getSlot(stack);
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        double score = 0.0;
        if (mods != null) {
            score += mods.compute(Attributes.ARMOR, 0, slot);
            score += mods.compute(Attributes.ARMOR_TOUGHNESS, 0, slot);
        }
        // Protection counts most; the others guard against one kind of damage only.
        score += 1.5 * ItemEvaluator.enchantLevel(stack, "protection");
        score += 0.5 * (ItemEvaluator.enchantLevel(stack, "blast_protection")
                + ItemEvaluator.enchantLevel(stack, "projectile_protection")
                + ItemEvaluator.enchantLevel(stack, "fire_protection"));
        score += 0.3 * ItemEvaluator.enchantLevel(stack, "unbreaking");
        if (ItemEvaluator.enchantLevel(stack, "mending") > 0) score += 1.0;
        return score;
    }
}
