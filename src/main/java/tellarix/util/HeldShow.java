/*
 * Makes players tracking a bot see it holding a given item in its main hand for a set number of
 * server ticks, without changing the bot's real inventory. show records a copy of the shown item,
 * the real main-hand stack and an end tick, and sends one equipment packet at once. tick must run
 * once per server tick: it resends the shown item until the end tick is reached or the real held
 * stack changes, then sends the real stack and drops the entry. Entries for removed or dead bots
 * are dropped with no restore packet.
 */
package tellarix.util;

import com.mojang.datafixers.util.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class HeldShow {

    private static final class Shown {

        ItemStack shown;
        ItemStack real;
        long until;
    }

    /**
     * Keys are weak, so an entry does not keep a discarded player object reachable.
     */
    private static final Map<ServerPlayer, Shown> ACTIVE = new WeakHashMap<>();

    private HeldShow() {
    }

    public static void show(ServerPlayer bot, ItemStack item, int ticks) {
        if (item.isEmpty() || !(bot.level() instanceof ServerLevel level))
            return;
        // A second show on the same bot reuses its entry and overwrites item, real stack and end
        // tick.
        Shown s = ACTIVE.computeIfAbsent(bot, k -> new Shown());
        s.shown = item.copy();
        // Compared by reference in tick, so putting any other stack object in the main hand ends
        // the display early.
        s.real = bot.getMainHandItem();
        // Example: server tick count 1000 with ticks 40 gives 1040, and tick restores the real
        // item once now reaches 1040.
        s.until = level.getServer().getTickCount() + ticks;
        send(bot, s.shown);
    }

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty())
            return;
        long now = server.getTickCount();
        Iterator<Map.Entry<ServerPlayer, Shown>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerPlayer, Shown> e = it.next();
            ServerPlayer bot = e.getKey();
            Shown s = e.getValue();
            if (bot.isRemoved() || !bot.isAlive()) {
                it.remove();
                continue;
            }
            // Expired or the real held item changed: restore what the bot actually holds.
            if (now >= s.until || bot.getMainHandItem() != s.real) {
                send(bot, bot.getMainHandItem());
                it.remove();
                continue;
            }
            // Resending every tick also reaches players who begin tracking the bot during the
            // display.
            send(bot, s.shown);
        }
    }

    private static void send(ServerPlayer bot, ItemStack stack) {
        if (!(bot.level() instanceof ServerLevel level))
            return;
        // The stack is copied into the packet, so later changes to the stored stack are not seen
        // in what is sent.
        level.getChunkSource().sendToTrackingPlayers(bot,
                (Packet<?>) new ClientboundSetEquipmentPacket(bot.getId(),
                        List.of(Pair.of(EquipmentSlot.MAINHAND, stack.copy()))));
    }
}
