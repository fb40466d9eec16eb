// Stand-in for the Minecraft server (net.minecraft.world.item): the item kinds, registered by id in BuiltInRegistries.ITEM, with their default components and tags.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;

public final class Items {

    private static final Map<TagKey<Item>, List<Item>> TAGGED = new LinkedHashMap<>();
    private static final int USE_FOREVER = 72000;
    /** Tier: {sword damage bonus, axe damage bonus, durability, mining speed}. */
    private static final Map<String, float[]> TIERS = new LinkedHashMap<>();

    static {
        TIERS.put("wooden", new float[] {3, 6, 59, 2});
        TIERS.put("stone", new float[] {4, 8, 131, 4});
        TIERS.put("iron", new float[] {5, 8, 250, 6});
        TIERS.put("golden", new float[] {3, 6, 32, 12});
        TIERS.put("diamond", new float[] {6, 8, 1561, 8});
        TIERS.put("netherite", new float[] {7, 9, 2031, 9});
    }


    public static final Item AIR = item("air", new Item(64, 0));
    public static final Item STICK = item("stick", new Item(64, 0));
    public static final Item FEATHER = item("feather", new Item(64, 0));
    public static final Item PAPER = item("paper", new Item(64, 0));
    public static final Item BOOK = item("book", new Item(64, 0));
    public static final Item WRITABLE_BOOK = item("writable_book", new Item(1, 0));
    public static final Item KNOWLEDGE_BOOK = item("knowledge_book", new Item(1, 0));
    public static final Item NAME_TAG = item("name_tag", new Item(64, 0));
    public static final Item CLOCK = item("clock", new Item(64, 0));
    public static final Item COMPASS = item("compass", new Item(64, 0));
    public static final Item FILLED_MAP = item("filled_map", new Item(64, 0));
    public static final Item RABBIT_FOOT = item("rabbit_foot", new Item(64, 0));
    public static final Item HEART_OF_THE_SEA = item("heart_of_the_sea", new Item(64, 0));
    public static final Item BREEZE_ROD = item("breeze_rod", new Item(64, 0));
    public static final Item ENDER_EYE = item("ender_eye", new Item(64, 0));
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", new Item(64, 0));
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item(1, 0));
    /**
     * Ender pearls, snowballs and eggs are plain items in this stub, so using them does nothing,
     * where Minecraft throws them.
     */
    public static final Item ENDER_PEARL = item("ender_pearl", new Item(16, 0));
    public static final Item WIND_CHARGE = item("wind_charge", new WindChargeItem());
    public static final Item SNOWBALL = item("snowball", new Item(16, 0));
    public static final Item EGG = item("egg", new Item(16, 0));
    public static final Item FIREWORK_ROCKET = item("firework_rocket", new Item(64, 0));
    public static final Item END_CRYSTAL = item("end_crystal", new Item(64, 0));
    public static final Item TNT_MINECART = item("tnt_minecart", new Item(1, 0));
    public static final Item BUCKET = item("bucket", new BucketItem(16, false));
    public static final Item WATER_BUCKET = item("water_bucket", new BucketItem(1, true));
    public static final Item ARROW = item("arrow", new Item(64, 0), ItemTags.ARROWS);
    public static final Item GOAT_HORN = item("goat_horn", new Item(1, 140)
            .with(DataComponents.INSTRUMENT, InstrumentComponent.byId(Identifier.withDefaultNamespace("ponder_goat_horn"))));

    public static final Item POTION = item("potion", new Item(1, 32));
    public static final Item SPLASH_POTION = item("splash_potion", new SplashPotionItem());
    /**
     * A plain item with no use in this stub, while Minecraft's lingering potion is thrown like the
     * splash potion.
     */
    public static final Item LINGERING_POTION = item("lingering_potion", new Item(1, 0));
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 12.8F, false);
    public static final Item CHORUS_FRUIT = food("chorus_fruit", 4, 2.4F, true);
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 9.6F, true);
    public static final Item ENCHANTED_GOLDEN_APPLE = food("enchanted_golden_apple", 4, 9.6F, true);

    public static final Item OBSIDIAN = block("obsidian", 64);
    public static final Item CRYING_OBSIDIAN = block("crying_obsidian", 64);
    public static final Item COBWEB = block("cobweb", 64);
    public static final Item GLOWSTONE = block("glowstone", 64);
    public static final Item RESPAWN_ANCHOR = block("respawn_anchor", 64);
    public static final Item TNT = block("tnt", 64);
    public static final Item SCAFFOLDING = block("scaffolding", 64);
    public static final Item GLASS_PANE = block("glass_pane", 64);
    public static final Item CHEST = block("chest", 64);
    public static final Item ENDER_CHEST = block("ender_chest", 64);
    public static final Item SHULKER_BOX = block("shulker_box", 1);
    public static final Item HOPPER = block("hopper", 64);
    public static final Item NOTE_BLOCK = block("note_block", 64);
    public static final Item END_ROD = block("end_rod", 64);
    public static final Item BARRIER = block("barrier", 64);
    public static final Item RAIL = item("rail", new BlockItem(64), ItemTags.RAILS);
    public static final Item POWERED_RAIL = item("powered_rail", new BlockItem(64), ItemTags.RAILS);
    public static final Item DETECTOR_RAIL = item("detector_rail", new BlockItem(64), ItemTags.RAILS);
    public static final Item ACTIVATOR_RAIL = item("activator_rail", new BlockItem(64), ItemTags.RAILS);
    public static final Item SKELETON_SKULL = worn(block("skeleton_skull", 64), EquipmentSlot.HEAD);
    public static final Item WITHER_SKELETON_SKULL = worn(block("wither_skeleton_skull", 64), EquipmentSlot.HEAD);
    public static final Item ZOMBIE_HEAD = worn(block("zombie_head", 64), EquipmentSlot.HEAD);

    public static final Item IRON_SWORD = tool("iron", "sword");
    public static final Item IRON_PICKAXE = tool("iron", "pickaxe");
    public static final Item SHEARS = item("shears", durable(new Item(1, 0), 238).with(DataComponents.TOOL, new Tool(5.0F)));
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", durable(new Item(1, 0), 64));
    public static final Item FISHING_ROD = item("fishing_rod", durable(new Item(1, 0), 64));
    public static final Item SHIELD = item("shield", durable(new Item(1, USE_FOREVER), 336)
            .with(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(5)));
    public static final Item BOW = item("bow", durable(new BowItem(), 384));
    public static final Item CROSSBOW = item("crossbow", durable(new CrossbowItem(), 465));
    /**
     * A plain item here, so letting go of a use throws nothing, unlike Minecraft's trident.
     */
    public static final Item TRIDENT = item("trident", weapon(durable(new Item(1, USE_FOREVER), 250), 8.0, -2.9));
    /**
     * A plain item here, with no extra damage from falling, unlike Minecraft's mace.
     */
    public static final Item MACE = item("mace", weapon(durable(new Item(1, 0), 500), 5.0, -3.4));
    public static final Item ELYTRA = item("elytra", worn(durable(new Item(1, 0), 432), EquipmentSlot.CHEST));
    public static final Item DIAMOND_CHESTPLATE = armour("diamond", "chestplate");
    public static final Item NETHERITE_HELMET = armour("netherite", "helmet");
    public static final Item NETHERITE_CHESTPLATE = armour("netherite", "chestplate");
    public static final Item NETHERITE_LEGGINGS = armour("netherite", "leggings");
    public static final Item NETHERITE_BOOTS = armour("netherite", "boots");

    static {
        item("spectral_arrow", new Item(64, 0), ItemTags.ARROWS);
        item("tipped_arrow", new Item(64, 0), ItemTags.ARROWS);
        for (String tier : TIERS.keySet()) {
            for (String kind : List.of("sword", "axe", "pickaxe", "shovel", "hoe", "spear")) tool(tier, kind);
            if (!tier.equals("wooden") && !tier.equals("stone")) {
                for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) armour(tier, piece);
            }
        }
        for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry")) {
            item(wood + "_log", new BlockItem(64), ItemTags.LOGS);
            block(wood + "_planks", 64);
        }
        for (DyeColor c : DyeColor.values()) {
            block(c.getSerializedName() + "_stained_glass_pane", 64);
            block(c.getSerializedName() + "_shulker_box", 1);
            item(c.getSerializedName() + "_dye", new Item(64, 0));
        }
        TAGGED.forEach((tag, items) -> BuiltInRegistries.ITEM.bindTag(tag, items.toArray(Item[]::new)));
    }

    @SafeVarargs
    private static Item item(String id, Item item, TagKey<Item>... tags) {
        Identifier key = Identifier.withDefaultNamespace(id);
        if (BuiltInRegistries.ITEM.containsKey(key)) return BuiltInRegistries.ITEM.getValue(key);
        BuiltInRegistries.ITEM.register(key, item);
        for (TagKey<Item> t : tags) TAGGED.computeIfAbsent(t, k -> new ArrayList<>()).add(item);
        return item;
    }

    private static Item block(String id, int stack) {
        return item(id, new BlockItem(stack));
    }

    private static Item food(String id, int nutrition, float saturation, boolean always) {
        return item(id, new Item(64, 32).with(DataComponents.FOOD, new FoodProperties(nutrition, saturation, always)));
    }

    private static Item durable(Item item, int uses) {
        return item.with(DataComponents.MAX_DAMAGE, uses).with(DataComponents.DAMAGE, 0);
    }

    private static Item worn(Item item, EquipmentSlot slot) {
        return item.with(DataComponents.EQUIPPABLE, new Equippable(slot));
    }

    /** A melee weapon adding {@code damage} and {@code speed} to the holder's attack damage and speed. */
    private static Item weapon(Item item, double damage, double speed) {
        return item.with(DataComponents.WEAPON, new Weapon(1)).with(DataComponents.ATTRIBUTE_MODIFIERS,
                new ItemAttributeModifiers(List.of(
                        new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE, damage, EquipmentSlot.MAINHAND),
                        new ItemAttributeModifiers.Entry(Attributes.ATTACK_SPEED, speed, EquipmentSlot.MAINHAND))));
    }

    private static Item tool(String tier, String kind) {
        float[] t = TIERS.get(tier);
        Item item = durable(new Item(1, kind.equals("spear") ? USE_FOREVER : 0), (int) t[2]);
        double bonus = t[0] - 3;
        switch (kind) {
            case "sword" -> weapon(item, t[0], -2.4);
            // Every axe tier gets -3.0 attack speed here; in Minecraft, wooden and stone axes have
            // -3.2 and iron axes -3.1.
            case "axe" -> weapon(item, t[1], -3.0);
            case "pickaxe" -> weapon(item, 1 + bonus, -2.8);
            case "shovel" -> weapon(item, 1.5 + bonus, -3.0);
            case "spear" -> weapon(item, t[0] - 1, -2.8).with(DataComponents.PIERCING_WEAPON, new PiercingWeapon(4.5))
                    .with(DataComponents.KINETIC_WEAPON, new KineticWeapon(15, 10, 4.5));
            // Hoes get no attack modifiers in this stub, while Minecraft gives each hoe tier its
            // own damage and speed.
            default -> { }
        }
        if (!kind.equals("sword") && !kind.equals("spear")) item.with(DataComponents.TOOL, new Tool(t[3]));
        TagKey<Item> tag = switch (kind) {
            case "sword" -> ItemTags.SWORDS;
            case "axe" -> ItemTags.AXES;
            case "pickaxe" -> ItemTags.PICKAXES;
            case "shovel" -> ItemTags.SHOVELS;
            case "hoe" -> ItemTags.HOES;
            default -> null;
        };
        return tag == null ? item(tier + "_" + kind, item) : item(tier + "_" + kind, item, tag);
    }

    private static Item armour(String tier, String piece) {
        EquipmentSlot slot = switch (piece) {
            case "helmet" -> EquipmentSlot.HEAD;
            case "chestplate" -> EquipmentSlot.CHEST;
            case "leggings" -> EquipmentSlot.LEGS;
            default -> EquipmentSlot.FEET;
        };
        int base = switch (tier) {
            case "iron" -> 15;
            case "golden" -> 7;
            case "diamond" -> 33;
            default -> 37;
        };
        int[] perSlot = {11, 16, 15, 13};
        int i = List.of("helmet", "chestplate", "leggings", "boots").indexOf(piece);
        // Armour points by piece, and toughness, for iron, golden, diamond and netherite.
        int[][] points = switch (tier) {
            case "iron" -> new int[][] {{2, 6, 5, 2}, {0}};
            case "golden" -> new int[][] {{2, 5, 3, 1}, {0}};
            case "diamond" -> new int[][] {{3, 8, 6, 3}, {2}};
            default -> new int[][] {{3, 8, 6, 3}, {3}};
        };
        // Netherite pieces get no knockback resistance here, unlike Minecraft, where each adds
        // 0.1.
        return item(tier + "_" + piece, worn(durable(new Item(1, 0), base * perSlot[i]), slot)
                .with(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                        new ItemAttributeModifiers.Entry(Attributes.ARMOR, points[0][i], slot),
                        new ItemAttributeModifiers.Entry(Attributes.ARMOR_TOUGHNESS, points[1][0], slot)))));
    }
}
