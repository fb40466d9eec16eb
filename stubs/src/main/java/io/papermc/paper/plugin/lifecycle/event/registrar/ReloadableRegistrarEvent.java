// Stand-in for Paper (io.papermc.paper.plugin.lifecycle.event.registrar): a lifecycle event (fired at start and on reload) that hands out a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public final class ReloadableRegistrarEvent<R> {
    private final R registrar;

    public ReloadableRegistrarEvent(R registrar) {
        this.registrar = registrar;
    }

    public R registrar() {
        return registrar;
    }
}
