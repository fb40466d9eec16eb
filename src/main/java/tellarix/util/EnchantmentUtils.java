package tellarix.util;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Small helpers to query enchantments from an {@link net.minecraft.world.item.ItemStack}
 * using the {@link DataComponents#ENCHANTMENTS} data component.
 *
 * <p>These helpers return 0 when the component is missing or empty.
 */
public final class EnchantmentUtils {

	private EnchantmentUtils() {
	}

	/**
	 * Returns the level for the enchantment with the provided path (excluding the namespace).
	 *
	 * @param stack          the item stack to check
	 * @param enchantPath    path of the enchantment (e.g. {@code "fortune"}, {@code "looting"}, {@code "efficiency"})
	 * @return the level of the first matching enchantment, or 0 if not present
	 */
	public static int getEnchantLevel(ItemStack stack, String enchantPath) {
		// A null or blank path counts as absent rather than matching anything.
		if (stack.isEmpty() || enchantPath == null || enchantPath.isBlank()) {
			return 0;
		}

		final ItemEnchantments enc = stack.get(DataComponents.ENCHANTMENTS);
		if (enc == null || enc.isEmpty()) return 0;

		// Only the path is matched, so enchantments with the same path from different namespaces
		// are not told apart; the first in iteration order wins.
		for (var holder : enc.keySet()) {
			final ResourceKey<Enchantment> key;
			// A bound reference yields its key directly. Other holders fall back to unwrapKey, and
			// holders without a key are skipped.
			if (holder instanceof Holder.Reference<Enchantment> ref && ref.isBound()) {
				key = ref.key();
			} else {
				key = holder.unwrapKey().orElse(null);
			}
			if (key != null && key.identifier().getPath().equals(enchantPath)) {
				return enc.getLevel(holder);
			}
		}
		return 0;
	}

	/**
	 * Returns whether the provided stack has the given enchantment at or above a level.
	 *
	 * @param stack        the item stack to check
	 * @param enchantPath  path of the enchantment, excluding the namespace
	 * @param minLevel     minimum level to consider as success
	 * @return true if the enchantment level (0 when absent) is at least {@code minLevel}
	 */
	public static boolean hasEnchantAtLeast(ItemStack stack, String enchantPath, int minLevel) {
		// A minLevel of 0 or less is always met, even when the enchantment is absent.
		return getEnchantLevel(stack, enchantPath) >= minLevel;
	}
}
