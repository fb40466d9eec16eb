// Stand-in for the Minecraft server (net.minecraft): the advancement criterion triggers the code fires.
package net.minecraft.advancements.triggers;

public final class CriteriaTriggers {
    public static final EntityHurtPlayerTrigger ENTITY_HURT_PLAYER = new EntityHurtPlayerTrigger();
    public static final PlayerHurtEntityTrigger PLAYER_HURT_ENTITY = new PlayerHurtEntityTrigger();
}
