package tellarix.compat;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;

import tellarix.i18n.VexLang;

/**
 * TellaRix menu base class. Clicks are captured in {@link #current} and handed to the
 * {@code vexClicked} hook; {@code vanillaClick} runs the vanilla click with the captured click type.
 */
public abstract class VexMenu extends VexMenuBase {
    /**
     * This is non-null only while clicked is running.
     */
    private ContainerInput current;

    protected VexMenu(MenuType<?> type, int containerId, Inventory viewer) {
        super(type, containerId, viewer);
    }

    /** Capture the click and dispatch to the {@code vexClicked} hook through {@link VexLang#run}. */
    @Override
    public final void clicked(int slotId, int button, ContainerInput type, Player player) {
        // The click type is captured before the hook runs so that isPlainClick and vanillaClick
        // can read it. The finally block resets it even if the hook throws.
        this.current = type;
        try {
            boolean quick = type == ContainerInput.QUICK_MOVE;
            VexLang.run(player, () -> vexClicked(slotId, button, quick, player));
        } finally {
            this.current = null;
        }
    }

    /** The click logic subclasses override; {@code quick} is set for a quick-move click. */
    protected abstract void vexClicked(int slotId, int button, boolean quick, Player player);

    /** Whether the current click was a pickup or quick-move click. */
    protected final boolean isPlainClick() {
        // Outside a click, current is null, so this returns false.
        return current == ContainerInput.PICKUP || current == ContainerInput.QUICK_MOVE;
    }

    /** Run the vanilla click with the current click type. */
    protected final void vanillaClick(int slotId, int button, Player player) {
        // Called outside clicked, this passes a null click type.
        super.clicked(slotId, button, current, player);
    }
}
