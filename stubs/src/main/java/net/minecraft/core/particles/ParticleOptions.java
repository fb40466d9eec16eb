// Stand-in for the Minecraft server (net.minecraft): a particle to show, with its options.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
