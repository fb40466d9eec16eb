// Stand-in for the Minecraft server (net.minecraft): the "a player hurt an entity" advancement trigger.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class PlayerHurtEntityTrigger {
    /** The stand-in loads no advancements, so no criterion listens and nothing progresses. */
    public void trigger(ServerPlayer player, Entity entity, DamageSource source, float dealt, float taken, boolean blocked) {
    }
}
