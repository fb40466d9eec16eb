// Stand-in for the Minecraft server (net.minecraft.world.item.component): which instrument a goat horn plays.
package net.minecraft.world.item.component;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Instrument;

public record InstrumentComponent(Holder<Instrument> instrument) {

    /** The goat horn instruments, by id. */
    private static final Registry<Instrument> INSTRUMENTS =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("instrument")));

    static {
        for (String name : "ponder sing seek feel admire call yearn dream".split(" ")) {
            Identifier id = Identifier.withDefaultNamespace(name + "_goat_horn");
            INSTRUMENTS.register(id, new Instrument(
                    new SoundEvent(Identifier.withDefaultNamespace("item.goat_horn.sound." + name), Optional.empty()), 256.0F));
        }
    }

    /** Saved as the instrument id. */
    public static final Codec<InstrumentComponent> CODEC = Codec.of(
            c -> c.instrument.unwrapKey().orElseThrow().identifier().toString(),
            o -> byId(Identifier.parse(String.valueOf(o))));

    /** The component for an instrument id; throws for an unknown one. */
    public static InstrumentComponent byId(Identifier id) {
        return new InstrumentComponent(INSTRUMENTS.get(id).orElseThrow(() -> new IllegalArgumentException("no instrument " + id)));
    }
}
