// Stand-in for the Minecraft server (net.minecraft): entity predicates.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
    /** Living, not spectating, not the entity itself: what it can push. */
    public static Predicate<Entity> pushableBy(Entity entity) {
        return e -> e != entity && e.isAlive() && !e.isSpectator() && e instanceof LivingEntity;
    }
}
