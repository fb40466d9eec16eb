// Stand-in for Bukkit (org.bukkit): a world (implemented by CraftWorld).
package org.bukkit;

public interface World {
    int getSimulationDistance();
}
