// Stand-in for the Minecraft server (net.minecraft.world.item.alchemy): a brewed potion kind and its effects.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public record Potion(List<MobEffectInstance> effects) {
}
