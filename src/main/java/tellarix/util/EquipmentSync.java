package tellarix.util;

import net.minecraft.server.level.ServerPlayer;

import tellarix.platform.Internals;

/**
 * Applies a changed hand or armour item at once instead of on the player's next tick.
 */
public final class EquipmentSync {

    private EquipmentSync() {}

    /**
     * Runs the equipment change check now: the new held item's attribute modifiers (attack damage,
     * attack speed, reach) take effect before the next attack, and trackers are sent the change.
     */
    public static void syncNow(ServerPlayer bot) {
        Internals.get().detectEquipmentUpdates(bot);
    }
}
