package tellarix.compat;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Host menu base for TellaRix menus that have no block behind them. The viewer is passed on for
 * hosts whose menus need it; subclasses register it with {@code BukkitCompat.setMenuPlayer}.
 */
public abstract class VexMenuBase extends AbstractContainerMenu {

    protected VexMenuBase(MenuType<?> type, int containerId, Inventory viewer) {
        super(type, containerId);
    }
}
