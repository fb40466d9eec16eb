// Stand-in for Bukkit (org.bukkit.event.entity): an entity takes damage; the damage is split into modifiers (BASE first).
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageModifier {
        BASE, ABSORPTION
    }

    private final DamageSource damageSource;
    private final Map<DamageModifier, Double> modifiers;

    /** {@code modifiers} holds BASE and any reductions (negative amounts) that apply. */
    public EntityDamageEvent(Entity damagee, DamageSource damageSource, Map<DamageModifier, Double> modifiers) {
        super(damagee);
        this.damageSource = damageSource;
        this.modifiers = new EnumMap<>(modifiers);
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public double getDamage() {
        return getDamage(DamageModifier.BASE);
    }

    public double getDamage(DamageModifier modifier) {
        return modifiers.getOrDefault(modifier, 0.0);
    }

    public boolean isApplicable(DamageModifier modifier) {
        return modifiers.containsKey(modifier);
    }

    /** The damage left after every modifier. */
    public double getFinalDamage() {
        double sum = 0;
        for (double d : modifiers.values()) sum += d;
        return sum;
    }
}
