// Stand-in for Bukkit (org.bukkit.event): the base of every event; listeners get it by its exact class.
package org.bukkit.event;

public abstract class Event {
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
