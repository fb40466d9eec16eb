// Stand-in for Bukkit (org.bukkit.inventory): an item stack as events hand it out (CraftItemStack carries the server's stack).
package org.bukkit.inventory;

public class ItemStack {
}
