// Stand-in for Paper (io.papermc.paper.plugin.lifecycle.event.types): a kind of lifecycle event, carrying events of type E.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
