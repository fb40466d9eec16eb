// Stand-in for Bukkit (org.bukkit.event): the base of every event; listeners get it by its exact class.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** The cancel state of the events that implement {@link Cancellable}, kept here once for all of them. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum Result {
        DENY, DEFAULT
    }
}
