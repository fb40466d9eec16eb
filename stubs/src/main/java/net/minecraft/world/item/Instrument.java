// Stand-in for the Minecraft server (net.minecraft.world.item): a goat horn's sound and range.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;

public record Instrument(SoundEvent sound, float range) {
}
