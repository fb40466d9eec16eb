// Stand-in for Bukkit (org.bukkit.entity): primed TNT and who lit it.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();
}
