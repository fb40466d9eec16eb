package tellarix.compat;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;

import tellarix.i18n.VexLang;

/**
 * Anvil menu base: each click is first offered to {@link #interceptClick} in the clicking
 * player's language, as {@link VexMenu} does for chest menus, and runs the vanilla click only
 * when the hook leaves it.
 */
public abstract class VexAnvilMenu extends AnvilMenu {

    protected VexAnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId, inventory, access);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        // A pickup or quick-move click is plain; drags, swaps, throws and clones are not.
        boolean plain = type == ContainerInput.PICKUP || type == ContainerInput.QUICK_MOVE;
        boolean handled = VexLang.call(player, () -> interceptClick(slotId, plain, player));
        if (!handled) super.clicked(slotId, button, type, player);
    }

    /** The click hook; true when it handled the click and the vanilla click must not run. */
    protected abstract boolean interceptClick(int slotId, boolean plainClick, Player player);
}
