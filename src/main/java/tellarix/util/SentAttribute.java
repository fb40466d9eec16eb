/*
 * Mutable holder pairing an attribute base value with its modifier set.
 */
package tellarix.util;

import java.util.Set;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class SentAttribute {

    public double base;
    public Set<AttributeModifier> modifiers;
}
