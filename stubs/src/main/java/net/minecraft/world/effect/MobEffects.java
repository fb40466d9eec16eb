// Stand-in for the Minecraft server (net.minecraft): the effect kinds this stand-in knows.
package net.minecraft.world.effect;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public final class MobEffects {
    /** The kinds by name (first, so the constants below can fill it). */
    private static final Map<String, Holder<MobEffect>> BY_NAME = new HashMap<>();

    public static final Holder<MobEffect> SPEED = of("speed");
    public static final Holder<MobEffect> JUMP_BOOST = of("jump_boost");
    public static final Holder<MobEffect> REGENERATION = of("regeneration");
    public static final Holder<MobEffect> RESISTANCE = of("resistance");
    public static final Holder<MobEffect> INVISIBILITY = of("invisibility");
    public static final Holder<MobEffect> STRENGTH = of("strength");
    public static final Holder<MobEffect> FIRE_RESISTANCE = of("fire_resistance");
    public static final Holder<MobEffect> INSTANT_HEALTH = of("instant_health");
    public static final Holder<MobEffect> ABSORPTION = of("absorption");

    private static Holder<MobEffect> of(String name) {
        Holder<MobEffect> h = Holder.direct(new MobEffect("effect.minecraft." + name));
        BY_NAME.put(name, h);
        return h;
    }

    /** The kind saved under {@code name} (its description id without "effect.minecraft."), or null. */
    public static Holder<MobEffect> byName(String name) { return BY_NAME.get(name); }
}
