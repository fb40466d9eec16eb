// Stand-in for the Minecraft server (net.minecraft.world.item.enchantment): the enchantments on an item, with levels.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {

    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /** Saved as {@code {"minecraft:sharpness": 5, ...}}; unknown ids are dropped. */
    public static final Codec<ItemEnchantments> CODEC = Codec.of(ItemEnchantments::write, ItemEnchantments::read);

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public Set<Holder<Enchantment>> keySet() {
        return levels.keySet();
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    /** A copy with one enchantment set to a level (removed at 0 or below). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>(levels);
        if (level > 0) m.put(enchantment, level);
        else m.remove(enchantment);
        return new ItemEnchantments(m);
    }

    private static Object write(ItemEnchantments e) {
        Map<String, Object> out = new LinkedHashMap<>();
        e.levels.forEach((h, l) -> h.unwrapKey().ifPresent(k -> out.put(k.identifier().toString(), l)));
        return out;
    }

    /**
     * Any level is kept as read, 0 and negatives too, unlike with(), which drops them, and unlike
     * the server's codec, which accepts only levels 1 to 255.
     */
    private static ItemEnchantments read(Object plain) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>();
        ((Map<?, ?>) plain).forEach((k, v) -> Enchantments.registry().get(Identifier.parse(String.valueOf(k)))
                .ifPresent(h -> m.put(h, ((Number) v).intValue())));
        return new ItemEnchantments(m);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }
}
