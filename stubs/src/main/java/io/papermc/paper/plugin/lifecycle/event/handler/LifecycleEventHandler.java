// Stand-in for Paper (io.papermc.paper.plugin.lifecycle.event.handler): a handler of one lifecycle event type.
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
