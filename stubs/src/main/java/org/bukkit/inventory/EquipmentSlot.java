// Stand-in for Bukkit (org.bukkit.inventory): the hand an action uses.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
