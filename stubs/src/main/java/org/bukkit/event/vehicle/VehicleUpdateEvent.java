// Stand-in for Bukkit (org.bukkit.event.vehicle): a vehicle ticks.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, not a VehicleEvent.
 */
public class VehicleUpdateEvent extends Event {
    private final Entity vehicle;

    public VehicleUpdateEvent(Entity vehicle) {
        this.vehicle = vehicle;
    }

    public Entity getVehicle() {
        return vehicle;
    }
}
