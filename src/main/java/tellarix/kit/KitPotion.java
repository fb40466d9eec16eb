/*
 * Builds a splash potion that carries a kit name, and reads that name back. create sets a fixed
 * tint, a forced glint, a name and lore, then stores the raw kit name in custom data. getKitName
 * reads only that stored value, and only from splash potions, so renaming the item or editing its
 * lore does not change which kit it names.
 */
package tellarix.kit;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import tellarix.i18n.VexText;

/**
 * Builds the special kit potion item.
 *
 * The kit name is shown in the item's custom name and lore, and persisted
 * under the "tellarix_kit" custom data key.
 */
public final class KitPotion {

    /**
     * Shared by create and getKitName; changing it leaves potions made earlier unrecognized.
     */
    private static final String TAG_KEY = "tellarix_kit";
    private static final int COLOR = 0x9B30FF;

    private KitPotion() {}

    public static ItemStack create(String kitName) {
        ItemStack stack = new ItemStack(Items.SPLASH_POTION);
        // Only a custom color is set, with no base potion and no effects, so the splash itself
        // applies nothing.
        stack.set(DataComponents.POTION_CONTENTS,
                new PotionContents(Optional.empty(), Optional.of(COLOR), List.of(), Optional.empty()));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        stack.set(DataComponents.CUSTOM_NAME,
                VexText.literal("\u00A75" + kitName + " Kit").setStyle(Style.EMPTY.withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                VexText.literal("\u00A77Right-click to instantly restock")
                        .setStyle(Style.EMPTY.withItalic(false)),
                VexText.literal("\u00A77your inventory with the \u00A7e" + kitName + " \u00A77kit.")
                        .setStyle(Style.EMPTY.withItalic(false)),
                VexText.literal("\u00A78[TellaRix Kit Potion]")
                        .setStyle(Style.EMPTY.withItalic(false))
        )));
        // The name is stored exactly as given, not sanitized.
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_KEY, kitName);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Kit name if this stack is a kit potion, else null. */
    public static String getKitName(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.SPLASH_POTION)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // A missing key falls back to "" and maps to null, the same as an empty stored name.
        String name = data.copyTag().getString(TAG_KEY).orElse("");
        return name.isEmpty() ? null : name;
    }
}
