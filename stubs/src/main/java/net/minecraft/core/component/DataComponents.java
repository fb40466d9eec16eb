// Stand-in for the Minecraft server (net.minecraft.core.component): the item component kinds, each with its id and codec.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {

    private static final Map<String, DataComponentType<?>> BY_ID = new LinkedHashMap<>();
    private static final Codec<Integer> INT = Codec.of(i -> i, o -> ((Number) o).intValue());

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    /**
     * INT takes any integer here, while the server's codec takes only positive values for
     * max_damage and only non-negative values for damage.
     */
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", INT);
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable",
            Codec.of(u -> new LinkedHashMap<>(), o -> Unit.INSTANCE));
    /**
     * The name is saved as plain text from getString, so its style is dropped, unlike the server's
     * component codec, which keeps the style.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            Codec.of(Component::getString, o -> Component.literal(String.valueOf(o))));
    public static final DataComponentType<ItemLore> LORE = register("lore", ItemLore.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    /**
     * A null codec means this stub never saves the kind; on the server, attribute modifiers, food,
     * tool, weapon, equippable and blocks_attacks all have codecs and persist.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            Codec.of(b -> b, o -> (Boolean) o));
    public static final DataComponentType<FoodProperties> FOOD = register("food", null);
    public static final DataComponentType<Tool> TOOL = register("tool", null);
    public static final DataComponentType<Weapon> WEAPON = register("weapon", null);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", null);
    public static final DataComponentType<MapId> MAP_ID = register("map_id",
            Codec.of(MapId::id, o -> new MapId(((Number) o).intValue())));
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<InstrumentComponent> INSTRUMENT = register("instrument", InstrumentComponent.CODEC);
    public static final DataComponentType<ItemStack> CHARGED_PROJECTILES = register("charged_projectiles", ItemStack.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = register("blocks_attacks", null);
    public static final DataComponentType<PiercingWeapon> PIERCING_WEAPON = register("piercing_weapon", null);
    public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = register("kinetic_weapon", null);
    public static final DataComponentType<SwingAnimation> ATTACK_ANIMATION = register("swing_animation", null);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>("minecraft:" + name, codec);
        BY_ID.put(type.id(), type);
        return type;
    }

    /** The kind with this id ({@code minecraft:} may be left out), or null. */
    public static DataComponentType<?> byId(String id) {
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }
}
