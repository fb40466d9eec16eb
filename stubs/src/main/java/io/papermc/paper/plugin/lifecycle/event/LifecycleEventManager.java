// Stand-in for Paper (io.papermc.paper.plugin.lifecycle.event): a plug-in's lifecycle handlers; the host runs the COMMANDS ones.
package io.papermc.paper.plugin.lifecycle.event;

import com.mojang.brigadier.CommandDispatcher;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;

import org.bukkit.plugin.Plugin;

public final class LifecycleEventManager {
    private final Plugin owner;
    private final Map<LifecycleEventType<?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    public LifecycleEventManager(Plugin owner) {
        this.owner = owner;
    }

    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<E> handler) {
        handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /**
     * Runs the COMMANDS handlers in registration order; what they register goes into {@code dispatcher},
     * under the plain label and under "&lt;plug-in name in lower case&gt;:label".
     */
    @SuppressWarnings("unchecked")
    public void runCommandHandlers(CommandDispatcher<CommandSourceStack> dispatcher) {
        ReloadableRegistrarEvent<Commands> event =
            new ReloadableRegistrarEvent<>(new Commands(dispatcher, owner.getName().toLowerCase(Locale.ROOT)));
        for (LifecycleEventHandler<?> h : handlers.getOrDefault(LifecycleEvents.COMMANDS, List.of())) {
            ((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) h).run(event);
        }
    }
}
