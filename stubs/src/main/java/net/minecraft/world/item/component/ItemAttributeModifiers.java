// Stand-in for the Minecraft server (net.minecraft.world.item.component): the attribute bonuses an item gives while worn or held.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;

public record ItemAttributeModifiers(List<Entry> modifiers) {

    /** Adds {@code amount} to {@code attribute} while the item is in {@code slot}. */
    public record Entry(Holder<Attribute> attribute, double amount, EquipmentSlot slot) {
    }

    /** The attribute's value from {@code base} plus every bonus of this item for that slot. */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double v = base;
        for (Entry e : modifiers) {
            if (e.slot == slot && e.attribute.equals(attribute)) v += e.amount;
        }
        return v;
    }
}
