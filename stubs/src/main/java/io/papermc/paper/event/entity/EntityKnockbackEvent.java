// Stand-in for Paper (io.papermc.paper.event.entity): knockback of an entity; only its cause is used.
package io.papermc.paper.event.entity;

public final class EntityKnockbackEvent {
    public enum Cause {
        UNKNOWN
    }
}
