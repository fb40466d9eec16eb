package tellarix.bot.loadout;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

import tellarix.i18n.VexText;

/**
 * Random gear: armour and weapons of a tier range, sometimes enchanted, plus fight supplies. Fills
 * the FFA loot chests that bots and players loot.
 */
public final class RandomGearGenerator {
    private RandomGearGenerator() {}

    /** The custom data flag a placed chest is recognised by. */
    private static final String LOOT_CHEST_TAG = "TellaRixLootChest";

    /** Item id prefixes by tier, 0..4. */
    private static final String[] ARMOUR_TIERS = {"leather", "chainmail", "iron", "diamond", "netherite"};
    private static final String[] WEAPON_TIERS = {"wooden", "stone", "iron", "diamond", "netherite"};
    private static final String[] ARMOUR_PIECES = {"helmet", "chestplate", "leggings", "boots"};
    private static final String[] WEAPON_KINDS = {"sword", "axe"};

    /** What random gear is drawn from; saved with the settings. */
    public static final class Config {
        /** Lowest and highest tier drawn (0..4). */
        public int minTier = 1;
        public int maxTier = 3;
        /** Chance (0..1) that a piece of armour or a weapon comes enchanted. */
        public double enchantChance = 0.35;
        /** Stacks put in one loot chest. */
        public int chestStacks = 9;
        /** Supplies besides armour and weapons: food, golden apples, pearls, a bow, a shield. */
        public boolean supplies = true;

        public void writeTo(JsonObject o) {
            o.addProperty("minTier", minTier);
            o.addProperty("maxTier", maxTier);
            o.addProperty("enchantChance", enchantChance);
            o.addProperty("chestStacks", chestStacks);
            o.addProperty("supplies", supplies);
        }

        public void readFrom(JsonObject o) {
            if (o.has("minTier")) minTier = clampTier(o.get("minTier").getAsInt());
            if (o.has("maxTier")) maxTier = clampTier(o.get("maxTier").getAsInt());
            if (maxTier < minTier) maxTier = minTier;
            if (o.has("enchantChance")) enchantChance = Math.max(0.0, Math.min(1.0, o.get("enchantChance").getAsDouble()));
            if (o.has("chestStacks")) chestStacks = Math.max(1, Math.min(27, o.get("chestStacks").getAsInt()));
            if (o.has("supplies")) supplies = o.get("supplies").getAsBoolean();
        }

        private static int clampTier(int t) {
            return Math.max(0, Math.min(4, t));
        }
    }

    /** Empties the container and puts {@code chestStacks} random stacks in random slots. */
    public static void populateFfaChest(Container chest, RegistryAccess access, Config cfg, Random rnd) {
        chest.clearContent();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < chest.getContainerSize(); i++) slots.add(i);
        Collections.shuffle(slots, rnd);
        int n = Math.min(cfg.chestStacks, slots.size());
        for (int i = 0; i < n; i++) {
            chest.setItem(slots.get(i), randomStack(access, cfg, rnd));
        }
        chest.setChanged();
    }

    private static ItemStack randomStack(RegistryAccess access, Config cfg, Random rnd) {
        int roll = rnd.nextInt(cfg.supplies ? 100 : 65);
        int tier = cfg.minTier + rnd.nextInt(Math.max(1, cfg.maxTier - cfg.minTier + 1));
        if (roll < 40) {
            ItemStack s = new ItemStack(tiered(ARMOUR_TIERS, tier, ARMOUR_PIECES[rnd.nextInt(ARMOUR_PIECES.length)]));
            maybeEnchant(s, access, Enchantments.PROTECTION, 4, cfg, rnd);
            return s;
        }
        if (roll < 65) {
            ItemStack s = new ItemStack(tiered(WEAPON_TIERS, tier, WEAPON_KINDS[rnd.nextInt(WEAPON_KINDS.length)]));
            maybeEnchant(s, access, Enchantments.SHARPNESS, 5, cfg, rnd);
            return s;
        }
        return switch (rnd.nextInt(6)) {
            case 0 -> new ItemStack(Items.GOLDEN_APPLE, 1 + rnd.nextInt(3));
            case 1 -> new ItemStack(Items.ENDER_PEARL, 2 + rnd.nextInt(7));
            case 2 -> new ItemStack(Items.COOKED_BEEF, 8 + rnd.nextInt(17));
            case 3 -> new ItemStack(Items.ARROW, 8 + rnd.nextInt(25));
            case 4 -> {
                ItemStack bow = new ItemStack(Items.BOW);
                maybeEnchant(bow, access, Enchantments.POWER, 5, cfg, rnd);
                yield bow;
            }
            default -> new ItemStack(Items.SHIELD);
        };
    }

    /** The item of this kind at the tier, or the nearest higher tier the game has. */
    private static Item tiered(String[] tiers, int tier, String kind) {
        for (int t = tier; t < tiers.length; t++) {
            var item = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(tiers[t] + "_" + kind));
            if (item.isPresent() && item.get() != Items.AIR) return item.get();
        }
        return Items.AIR;
    }

    private static void maybeEnchant(ItemStack s, RegistryAccess access, ResourceKey<Enchantment> which, int maxLevel,
                                     Config cfg, Random rnd) {
        if (rnd.nextDouble() >= cfg.enchantChance) return;
        var holder = access.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(which);
        s.enchant(holder, 1 + rnd.nextInt(maxLevel));
    }

    /** A chest that fills itself with random loot when placed. */
    public static ItemStack makeLootChestItem() {
        ItemStack chest = new ItemStack(Items.CHEST);
        chest.set(DataComponents.CUSTOM_NAME,
                VexText.literal("\u00A76FFA Loot Chest").setStyle(Style.EMPTY.withItalic(false)));
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(LOOT_CHEST_TAG, true);
        chest.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return chest;
    }
}
