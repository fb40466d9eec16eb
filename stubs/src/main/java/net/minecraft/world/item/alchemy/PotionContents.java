// Stand-in for the Minecraft server (net.minecraft.world.item.alchemy): what a potion item holds (potion kind, colour, extra effects, name).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
                             List<MobEffectInstance> customEffects, Optional<String> customName) {

    /** Saved: the custom colour and name, and all effects (the potion kind's ones among the custom ones). */
    public static final Codec<PotionContents> CODEC = Codec.of(PotionContents::write, PotionContents::read);

    /** The potion kind's effects, then the extra ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().effects()));
        all.addAll(customEffects);
        return all;
    }

    /**
     * Unlike the server's codec, which saves the potion id apart from the custom effects, this
     * stub writes no potion key and puts the potion kind's effects among the custom ones, so a
     * read copy has no potion kind.
     */
    private static Object write(PotionContents c) {
        Map<String, Object> out = new LinkedHashMap<>();
        c.customColor.ifPresent(v -> out.put("custom_color", v));
        c.customName.ifPresent(v -> out.put("custom_name", v));
        List<Object> effects = new ArrayList<>();
        for (MobEffectInstance e : c.getAllEffects())
            effects.add(Map.of("id", e.getEffect().value().getDescriptionId().replace("effect.minecraft.", ""),
                    "duration", e.getDuration(), "amplifier", e.getAmplifier()));
        if (!effects.isEmpty()) out.put("custom_effects", effects);
        return out;
    }

    private static PotionContents read(Object plain) {
        Map<?, ?> m = (Map<?, ?>) plain;
        List<MobEffectInstance> effects = new ArrayList<>();
        if (m.get("custom_effects") instanceof List<?> l) for (Object o : l) {
            Map<?, ?> e = (Map<?, ?>) o;
            Holder<MobEffect> kind = MobEffects.byName((String) e.get("id"));
            if (kind != null) effects.add(new MobEffectInstance(kind, ((Number) e.get("duration")).intValue(),
                    ((Number) e.get("amplifier")).intValue()));
        }
        return new PotionContents(Optional.empty(),
                Optional.ofNullable((Number) m.get("custom_color")).map(Number::intValue),
                effects, Optional.ofNullable((String) m.get("custom_name")));
    }
}
