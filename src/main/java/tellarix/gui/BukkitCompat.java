package tellarix.gui;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Paper-side bookkeeping for TellaRix menus that no block opens.
 */
final class BukkitCompat {

    /**
     * The player each menu was built for. A block-less menu has no other record of its viewer,
     * which the host's inventory view of the menu is made from. Weak keys, so a closed menu is
     * not kept alive.
     */
    private static final Map<AbstractContainerMenu, Player> VIEWERS = new WeakHashMap<>();

    private BukkitCompat() {}

    /** Records whose inventory the menu shows; call first in the menu's constructor. */
    static void setMenuPlayer(AbstractContainerMenu menu, Inventory viewerInventory) {
        synchronized (VIEWERS) {
            VIEWERS.put(menu, viewerInventory.player);
        }
    }
}
