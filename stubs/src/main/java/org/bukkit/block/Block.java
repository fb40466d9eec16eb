// Stand-in for Bukkit (org.bukkit.block): a block position in a world (implemented by CraftBlock).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    int getX();

    int getY();

    int getZ();

    World getWorld();

    Material getType();
}
