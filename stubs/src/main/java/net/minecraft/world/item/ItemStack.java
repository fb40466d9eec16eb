// Stand-in for the Minecraft server (net.minecraft.world.item): a stack of one item kind, with count and components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {

    /**
     * Saved form: {@code {"id": "minecraft:stick", "count": 3, "components": {"minecraft:damage": 4,
     * "!minecraft:food": {}}}}; components list only what differs from the item's defaults.
     */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::write, ItemStack::read);
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.components);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int by) {
        setCount(count + by);
    }

    public void shrink(int by) {
        setCount(count - by);
    }

    /** Takes up to {@code n} items off into a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.components.clear();
        c.components.putAll(components);
        return c;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag);
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        set(DataComponents.ENCHANTMENTS, getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY)
                .with(enchantment, level));
    }

    // ---- damage ----

    public int getDamageValue() {
        return getOrDefault(DataComponents.DAMAGE, 0);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isDamageableItem() {
        // Minecraft also requires a damage component to be present here; this stub does not.
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE);
    }

    // ---- names ----

    /** The custom name, else the item id's path with spaces and capitals ("Iron Sword"). */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        // Built from the id path in this stub; Minecraft gives a translated name from the item's
        // name component instead.
        StringBuilder sb = new StringBuilder();
        for (String w : BuiltInRegistries.ITEM.getKey(getItem()).getPath().split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.literal(sb.toString());
    }

    // ---- use ----

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return isEmpty() ? InteractionResult.PASS : item.use(level, player, hand);
    }

    public void releaseUsing(Level level, LivingEntity user, int ticksUsed) {
        if (!isEmpty()) item.releaseUsing(this, level, user, ticksUsed);
    }

    public int getUseDuration(LivingEntity user) {
        return isEmpty() ? 0 : item.useTicks;
    }

    /** Ends a use: food feeds a player, a golden apple or potion gives its effects; one item is used up. */
    public ItemStack finishUsingItem(Level level, LivingEntity user) {
        FoodProperties food = get(DataComponents.FOOD);
        if (food != null && user instanceof Player p) p.getFoodData().eat(food);
        if (is(Items.GOLDEN_APPLE) || is(Items.ENCHANTED_GOLDEN_APPLE)) {
            boolean ench = is(Items.ENCHANTED_GOLDEN_APPLE);
            // An enchanted golden apple gives only regeneration and absorption here; Minecraft
            // also gives resistance and fire resistance.
            user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, ench ? 400 : 100, 1));
            user.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, ench ? 3 : 0));
        }
        PotionContents potion = get(DataComponents.POTION_CONTENTS);
        if (potion != null && is(Items.POTION)) potion.getAllEffects().forEach(e -> user.addEffect(
                new MobEffectInstance(e.getEffect(), e.getDuration(), e.getAmplifier())));
        // One item is used up even for a creative player, and a potion leaves no glass bottle,
        // unlike Minecraft.
        if (food != null || potion != null) shrink(1);
        return this;
    }

    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool == null ? 1.0F : tool.getMiningSpeed(state);
    }

    // ---- comparing ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + (isEmpty() ? "minecraft:air" : BuiltInRegistries.ITEM.getKey(item));
    }

    // ---- saved form ----

    private Object write() {
        if (isEmpty()) throw new IllegalArgumentException("empty stack");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", BuiltInRegistries.ITEM.getKey(item).toString());
        out.put("count", count);
        Map<String, Object> patch = new LinkedHashMap<>();
        Set<DataComponentType<?>> types = new LinkedHashSet<>(item.components.keySet());
        types.addAll(components.keySet());
        for (DataComponentType<?> type : types) {
            Object mine = components.get(type);
            if (Objects.equals(mine, item.components.get(type))) continue;
            if (mine == null) patch.put("!" + type.id(), new LinkedHashMap<>());
            else if (type.codec() != null) patch.put(type.id(), writeValue(type, mine));
        }
        if (!patch.isEmpty()) out.put("components", patch);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> Object writeValue(DataComponentType<T> type, Object value) {
        return type.codec().write((T) value);
    }

    private static ItemStack read(Object plain) {
        if (!(plain instanceof Map<?, ?> map) || !(map.get("id") instanceof String id)) {
            throw new IllegalArgumentException("not an item stack: " + plain);
        }
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
        // Any count is taken here; Minecraft's codec accepts only 1 to 99.
        int count = map.get("count") instanceof Number n ? n.intValue() : 1;
        ItemStack stack = new ItemStack(item, count);
        if (stack.isEmpty()) throw new IllegalArgumentException("empty stack");
        if (map.get("components") instanceof Map<?, ?> patch) {
            patch.forEach((k, v) -> {
                String key = String.valueOf(k);
                DataComponentType<?> type = DataComponents.byId(key.startsWith("!") ? key.substring(1) : key);
                // An unknown component id is skipped here, where Minecraft's codec fails on it.
                if (type == null) return;
                if (key.startsWith("!")) stack.components.remove(type);
                else if (type.codec() != null) stack.components.put(type, type.codec().read(v));
            });
        }
        return stack;
    }
}
