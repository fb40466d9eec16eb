// Stand-in for Paper (io.papermc.paper.plugin.lifecycle.event.types): the lifecycle event types plug-ins can handle.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    /** Fired when the server (re)builds its commands; handlers register theirs through {@link Commands}. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>("commands");
}
