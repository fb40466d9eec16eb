// Stand-in for the Minecraft server (net.minecraft): the "a player was hurt" advancement trigger.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public class EntityHurtPlayerTrigger {
    /** The stand-in loads no advancements, so no criterion listens and nothing progresses. */
    public void trigger(ServerPlayer player, DamageSource source, float dealt, float taken, boolean blocked) {
    }
}
