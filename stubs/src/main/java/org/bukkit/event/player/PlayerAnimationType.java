// Stand-in for Bukkit (org.bukkit.event.player): the kind of player animation.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
