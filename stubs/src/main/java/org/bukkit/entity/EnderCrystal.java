// Stand-in for Bukkit (org.bukkit.entity): an end crystal.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
