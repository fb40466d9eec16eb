// Stand-in for the Minecraft server (net.minecraft.world.item): a player's item cooldowns, by item kind, timed by server ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class ItemCooldowns {

    /** Item kind to the server tick its cooldown ends. */
    private final Map<Item, Integer> endTicks = new HashMap<>();

    private static int now() {
        MinecraftServer server = MinecraftServer.getServer();
        return server == null ? 0 : server.getTickCount();
    }

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(stack.getItem());
        return end != null && now() < end;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        endTicks.put(stack.getItem(), now() + ticks);
    }
}
