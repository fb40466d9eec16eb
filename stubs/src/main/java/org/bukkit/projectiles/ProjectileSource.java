// Stand-in for Bukkit (org.bukkit.projectiles): something that can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
