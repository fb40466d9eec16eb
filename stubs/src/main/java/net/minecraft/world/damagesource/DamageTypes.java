// Stand-in for the Minecraft server (net.minecraft): the damage kinds.
package net.minecraft.world.damagesource;

public final class DamageTypes {
    /**
     * Direct values here, whereas the game holds registry keys instead.
     */
    public static final DamageType GENERIC = new DamageType("generic");
    public static final DamageType PLAYER_ATTACK = new DamageType("player");
    public static final DamageType ARROW = new DamageType("arrow");
    public static final DamageType ON_FIRE = new DamageType("onFire");
    public static final DamageType BAD_RESPAWN_POINT = new DamageType("badRespawnPoint");
    public static final DamageType EXPLOSION = new DamageType("explosion");
}
