// Stand-in for the Minecraft server (net.minecraft): the particle kinds the plug-in shows.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType("wax_off");
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");
}
