package tellarix.paper;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.server.ServerCommandEvent;

import tellarix.command.LegacyCommands;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.stats.Stats;
import tellarix.stats.VipWatch;

/**
 * Bukkit-side stats tallies (commands, kills, damage, blocks, armor, totems),
 * plus the rewrite of legacy command syntax.
 *
 * <p>The tallies run at MONITOR; most use {@code ignoreCancelled = true}, so a
 * cancelled event doesn't count.
 */
public final class PaperStatsListeners implements Listener {
    /**
     * Null for a null entity, a non-player, or a player whose handle is not a BotPlayer.
     */
    private static BotPlayer bot(Entity e) {
        return e instanceof Player p && ((CraftPlayer) p).getHandle() instanceof BotPlayer b ? b : null;
    }

    /**
     * LOWEST so later listeners and the dispatcher see the rewritten syntax. A null from rewrite
     * leaves the message unchanged.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void legacyPlayerCommand(PlayerCommandPreprocessEvent e) {
        String r = LegacyCommands.rewrite(e.getMessage());
        if (r != null) e.setMessage(r);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void legacyServerCommand(ServerCommandEvent e) {
        String r = LegacyCommands.rewrite(e.getCommand());
        if (r != null) e.setCommand(r);
    }

    // ── commands ────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        // Bot commands are left out of both VipWatch and the stats tally.
        if (bot(e.getPlayer()) != null) return; // own bots are skipped
        String raw = e.getMessage();
        // VipWatch is called whether or not Stats is enabled; tallyCommand checks that on its own.
        if (raw != null) {
            String cmd = raw.startsWith("/") ? raw.substring(1) : raw;
            // Example: "/tellarix  Spawn x" gives ["tellarix", "Spawn", "x"], recorded as "spawn". A
            // blank message yields one empty part, which matches no root.
            String[] parts = cmd.trim().split("\\s+");
            if (parts.length > 0) {
                String root = parts[0].toLowerCase(Locale.ROOT);
                if (root.equals("tellarix") || root.equals("tellarix:tellarix")) {
                    ServerPlayer h = ((CraftPlayer) e.getPlayer()).getHandle();
                    VipWatch.command(h, parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "bare", MinecraftServer.getServer());
                }
            }
        }
        tallyCommand(e.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent e) {
        // Command blocks and other non-console senders are not tallied.
        if (!(e.getSender() instanceof ConsoleCommandSender)) return; // only the console counts
        tallyCommand(e.getCommand());
    }

    /** Strip the slash and, for a {@code tellarix} root, tally its subcommand ({@code "bare"} when none). */
    private static void tallyCommand(String raw) {
        if (!Stats.enabled() || raw == null) return;
        String cmd = raw.startsWith("/") ? raw.substring(1) : raw;
        String[] parts = cmd.trim().split("\\s+");
        if (parts.length == 0) return;
        String root = parts[0].toLowerCase(Locale.ROOT);
        if (!root.equals("tellarix") && !root.equals("tellarix:tellarix")) return;
        Stats.command(parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "bare");
    }

    // ── kills ───────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent e) {
        if (!Stats.enabled()) return;
        // only non-player deaths caused by a bot are counted here
        if (e.getEntity() instanceof Player) return;
        // The causing entity is the one responsible, such as a projectile's shooter, so ranged bot
        // kills count too.
        if (bot(e.getDamageSource().getCausingEntity()) != null) {
            Stats.kill(false, false);
        }
    }

    // ── damage ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!Stats.enabled()) return;
        if (bot(e.getDamageSource().getCausingEntity()) == null) return;
        if (!(((CraftEntity) e.getEntity()).getHandle() instanceof LivingEntity victim)) return;
        if (victim instanceof BotPlayer) return;
        // Remember a player victim for the armor-break check below (UUID only).
        if (victim instanceof ServerPlayer) {
            // One slot only: each new bot hit on a player replaces the previous victim.
            lastBotHitVictim = victim.getUUID();
            lastBotHitTick = Bukkit.getCurrentTick();
        }

        // health and absorption actually lost, capped at what the victim had
        double absorbed = e.isApplicable(EntityDamageEvent.DamageModifier.ABSORPTION)
            ? -e.getDamage(EntityDamageEvent.DamageModifier.ABSORPTION) : 0.0;
        // The ABSORPTION modifier is negative and final damage already has it subtracted, so it is
        // added back. Example: final 6 with absorption -4 against health 3 and absorption 4 gives
        // min(10, 7) = 7.
        double lost = Math.min(e.getFinalDamage() + Math.max(0, absorbed),
            victim.getHealth() + victim.getAbsorptionAmount());
        // Rounded to a whole number, so a loss under 0.5 adds 0.
        if (lost > 0) Stats.add("damage_dealt", Math.round(lost));
    }

    // ── blocks ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (Stats.enabled() && bot(e.getPlayer()) != null) Stats.inc("blocks_placed");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        if (Stats.enabled() && bot(e.getPlayer()) != null) Stats.inc("blocks_mined");
    }

    // ── armor ───────────────────────────────────────────────────────────────

    /** The last player a bot damaged, and the tick it happened on. */
    private static UUID lastBotHitVictim = null;
    /**
     * -1 means no bot hit recorded yet. Both fields are static and shared by all instances.
     */
    private static int lastBotHitTick = -1;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onItemBreak(PlayerItemBreakEvent e) {
        if (!Stats.enabled()) return;
        // Converted to a vanilla stack to read the EQUIPPABLE component.
        ItemStack stack = CraftItemStack.asNMSCopy(e.getBrokenItem());
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        // Only head, chest, legs and feet equipment counts; held items and non-equippables are
        // ignored.
        if (eq == null || eq.slot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR
                || stack.is(Items.ELYTRA)) return; // elytra is flight, never armor
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        // A bot's own armor breaking counts as used; anyone else's counts as broken only when a
        // bot hurt them last or hit them on this same tick.
        if (p instanceof BotPlayer) Stats.inc("armor_used");
        else if (p.getLastHurtByMob() instanceof BotPlayer
            // or a bot hit this player on this same tick
            || (p.getUUID().equals(lastBotHitVictim) && lastBotHitTick == Bukkit.getCurrentTick()))
            Stats.inc("armor_broken");
    }

    // ── totems ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onResurrect(EntityResurrectEvent e) {
        if (!Stats.enabled()) return;
        if (bot(e.getEntity()) != null) {
            // a bot's own totem popped
            Stats.inc("totems_popped");
            return;
        }
        // another entity's totem popped after damage caused by a bot
        EntityDamageEvent last = e.getEntity().getLastDamageCause();
        // getLastDamageCause can be null, for example when the entity has taken no recorded
        // damage.
        if (last != null && bot(last.getDamageSource().getCausingEntity()) != null) Stats.inc("totems_forced");
    }
}
