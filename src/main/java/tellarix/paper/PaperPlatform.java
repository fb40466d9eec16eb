/*
 * Adapts the platform-neutral hook interface to Paper by keeping one handler list per hook kind
 * and having the Bukkit event methods on this same object walk those lists in registration order.
 * Register methods only append, so duplicates run twice and a handler added late is seen from the
 * next event on. Bukkit players and entities are unwrapped to their server-side handles before any
 * handler sees them. Input interceptors run at LOW and may cancel, while attack observers run at
 * MONITOR and only see attacks left uncancelled. Starting and stopping handlers are fired by the
 * plugin class, while tick and started handlers are fired by events.
 */
package tellarix.paper;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

import tellarix.access.PlayerBlocklist;
import tellarix.command.TellaRixCommand;
import tellarix.i18n.VexText;
import tellarix.platform.Platform;

/**
 * Paper's {@link Platform}: the handlers registered through it are driven by
 * Bukkit events, so this class doubles as the {@code Listener}.
 */
public final class PaperPlatform implements Platform, Listener {
    /**
     * Supplies the version, data folder, lifecycle manager and listener registration.
     */
    private final JavaPlugin plugin;

    /**
     * Each list is filled only by its register method and read only by the matching event method
     * or fire call.
     */
    private final List<Consumer<MinecraftServer>> ticks = new ArrayList<>();
    private final List<Consumer<MinecraftServer>> starting = new ArrayList<>();
    private final List<Consumer<MinecraftServer>> started = new ArrayList<>();
    private final List<Consumer<MinecraftServer>> stopping = new ArrayList<>();
    private final List<AttackEntityHandler> attacks = new ArrayList<>();
    private final List<UseItemHandler> uses = new ArrayList<>();
    private final List<UseBlockHandler> blockUses = new ArrayList<>();
    private final List<InputInterceptor> inputs = new ArrayList<>();

    /**
     * Registering in the constructor makes the listener methods live at once; until handlers are
     * added, the lists are empty and each event does nothing.
     */
    PaperPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ── identity & environment ──────────────────────────────────────────────

    @Override
    public String loaderName() {
        return "Paper";
    }

    @Override
    public String modVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean isClient() {
        return false;
    }

    @Override
    public boolean isModLoaded(String modId) {
        // Mod ids are lowercase slugs ("luckperms"); Bukkit names are "LuckPerms".
        String name = switch (modId) {
            case "luckperms" -> "LuckPerms";
            default -> modId;
        };
        // Any id other than luckperms is passed through unchanged, so it must already match the
        // Bukkit plugin name exactly; a plugin that is present but disabled counts as not loaded.
        return Bukkit.getPluginManager().isPluginEnabled(name);
    }

    // ── directories ─────────────────────────────────────────────────────────

    @Override
    public Path configDir() {
        return plugin.getDataFolder().toPath();
    }

    /**
     * The parent of the data folder is the shared plugins directory, not a TellaRix-owned folder.
     */
    @Override
    public Path extensionsDir() {
        // A data folder of plugins/X yields plugins; if the path had no parent this would return
        // null.
        return plugin.getDataFolder().toPath().getParent();
    }

    // ── lifecycle ───────────────────────────────────────────────────────────

    @Override
    public void onEndServerTick(Consumer<MinecraftServer> h) {
        // Run by onTickEnd after every tick; starting and stopping run through fireStarting and
        // fireStopping, and started runs on ServerLoadEvent.
        ticks.add(h);
    }

    @Override
    public void onServerStarting(Consumer<MinecraftServer> h) {
        starting.add(h);
    }

    @Override
    public void onServerStarted(Consumer<MinecraftServer> h) {
        started.add(h);
    }

    @Override
    public void onServerStopping(Consumer<MinecraftServer> h) {
        stopping.add(h);
    }

    // ── events ──────────────────────────────────────────────────────────────

    @Override
    public void onPlayerAttackEntity(AttackEntityHandler h) {
        // Attack handlers are observers: they return nothing and cannot cancel the attack.
        attacks.add(h);
    }

    @Override
    public void onPlayerUseItem(UseItemHandler h) {
        // The first use-item handler that returns true stops the rest and denies the item use.
        uses.add(h);
    }

    @Override
    public void onPlayerUseBlock(UseBlockHandler h) {
        blockUses.add(h);
    }

    @Override
    public void addInputInterceptor(InputInterceptor h) {
        // Every onPanel listener consults these interceptors, and a true result cancels the
        // underlying event, except for swings, whose results are ignored.
        inputs.add(h);
    }

    /**
     * Called from TellaRixPaper.onEnable after core init, so handlers registered during init are
     * already in the list.
     */
    void fireStarting(MinecraftServer server) {
        // Handlers run in registration order; an exception from one propagates out of forEach and
        // skips the rest.
        starting.forEach(h -> h.accept(server));
    }

    /**
     * Only reached from onDisable, and only when both the platform and the server were set during
     * enable.
     */
    void fireStopping(MinecraftServer server) {
        stopping.forEach(h -> h.accept(server));
    }

    // ── commands ────────────────────────────────────────────────────────────

    @Override
    public void registerCommands(Consumer<CommandDispatcher<CommandSourceStack>> registrar) {
        // Paper owns command registration through its own lifecycle event, so
        // the given registrar is unused; TellaRix's tree is built and registered here.
        plugin.getLifecycleManager().registerEventHandler(
            LifecycleEvents.COMMANDS,
            (ReloadableRegistrarEvent<Commands> event) -> {
                // Because the COMMANDS event is reloadable, this lambda can run again, and each
                // run builds a fresh tree instead of reusing an earlier node.
                LiteralCommandNode node = TellaRixCommand.tree().build();
                // Registers the node with TellaRix as its description and no aliases.
                event.registrar().register(node, "TellaRix", List.of());
            }
        );
    }

    // ── bukkit listeners ────────────────────────────────────────────────────

    @EventHandler
    public void onTickEnd(ServerTickEndEvent e) {
        // The server is looked up on every event rather than cached.
        MinecraftServer server = MinecraftServer.getServer();
        for (Consumer<MinecraftServer> h : ticks) h.accept(server);
    }

    @EventHandler
    public void onLoad(ServerLoadEvent e) {
        MinecraftServer server = MinecraftServer.getServer();
        // ServerLoadEvent fires on reloads as well as on startup, and the load type is not
        // checked, so started handlers can run more than once.
        for (Consumer<MinecraftServer> h : started) h.accept(server);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(PrePlayerAttackEntityEvent e) {
        // Because this runs at MONITOR with ignoreCancelled, an attack cancelled by an interceptor
        // in onPanelAttack never reaches these handlers.
        ServerPlayer attacker = ((CraftPlayer) e.getPlayer()).getHandle();
        Entity target = ((CraftEntity) e.getAttacked()).getHandle();
        for (AttackEntityHandler h : attacks) h.onAttack(attacker, target);
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        // Block-use handlers run before any of the filters below, even for interactable blocks or
        // events already cancelled, because this listener does not ignore cancelled events.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null) {
            Block b = e.getClickedBlock();
            ServerPlayer clicker = ((CraftPlayer) e.getPlayer()).getHandle();
            BlockPos pos = new BlockPos(b.getX(), b.getY(), b.getZ());
            for (UseBlockHandler h : blockUses) h.onUseBlock(clicker, pos);
        }
        // From here on only right-clicks matter; left-clicks and physical actions stop here.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.getHand() == null) return;
        // Right-clicking an interactable block without sneaking goes to the
        // block, not to the held item.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null
                && e.getClickedBlock().getType().isInteractable() && !e.getPlayer().isSneaking()) return;
        ServerPlayer sp = ((CraftPlayer) e.getPlayer()).getHandle();
        // Every hand other than the off hand, including the main hand, maps to MAIN_HAND.
        InteractionHand hand = e.getHand() == EquipmentSlot.OFF_HAND
            ? InteractionHand.OFF_HAND
            : InteractionHand.MAIN_HAND;
        // The stack comes from the server player's hand, not from the event's item.
        ItemStack stack = sp.getItemInHand(hand);
        for (UseItemHandler h : uses) {
            if (h.onUseItem(sp, hand, stack)) {
                // Only item use is denied; the block interaction itself is not blocked by this
                // call.
                e.setUseItemInHand(Event.Result.DENY);
                return;
            }
        }
    }

    // ── input panel interception (LOW priority) ─────────────────────────────

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPanelAttack(PrePlayerAttackEntityEvent e) {
        // Without interceptors, the method returns before any handle unwrapping.
        if (inputs.isEmpty()) return;
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        Entity target = ((CraftEntity) e.getAttacked()).getHandle();
        for (InputInterceptor h : inputs) {
            // True marks a left-click attack, and panelUseEntity passes false for right-clicks;
            // cancelling at LOW happens before the MONITOR onAttack.
            if (h.onEntityClick(p, target, true)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPanelUseEntity(PlayerInteractEntityEvent e) {
        panelUseEntity(e);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPanelUseEntityAt(PlayerInteractAtEntityEvent e) {
        // subclass event; handled the same way as the plain entity click
        panelUseEntity(e);
    }

    /**
     * Both entity-click listeners share this path, and the first interceptor that returns true
     * cancels the click and ends the loop.
     */
    private void panelUseEntity(PlayerInteractEntityEvent e) {
        if (inputs.isEmpty()) return;
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        Entity target = ((CraftEntity) e.getRightClicked()).getHandle();
        for (InputInterceptor h : inputs) {
            if (h.onEntityClick(p, target, false)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPanelBlock(PlayerInteractEvent e) {
        // This listener lacks ignoreCancelled, so interceptors also see clicks that are already
        // cancelled; clicks with no block, such as air clicks, are skipped.
        if (inputs.isEmpty() || e.getClickedBlock() == null) return;
        // For example, LEFT_CLICK_BLOCK gives attack true, RIGHT_CLICK_BLOCK gives false, and any
        // other action returns at the next line.
        boolean attack = e.getAction() == Action.LEFT_CLICK_BLOCK;
        if (!attack && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        Block b = e.getClickedBlock();
        BlockPos pos = new BlockPos(b.getX(), b.getY(), b.getZ());
        for (InputInterceptor h : inputs) {
            if (h.onBlockClick(p, pos, attack)) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPanelSwing(PlayerAnimationEvent e) {
        // Only arm swings are forwarded, and at MONITOR with results unused, so a swing is never
        // cancelled here.
        if (inputs.isEmpty() || e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        for (InputInterceptor h : inputs) h.onSwing(p);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPanelScroll(PlayerItemHeldEvent e) {
        if (inputs.isEmpty()) return;
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        boolean cancel = false;
        // Using |= instead of || means every interceptor sees the change; for results false, true,
        // false, all three are called and cancel ends true.
        for (InputInterceptor h : inputs) cancel |= h.onHotbarChange(p, e.getPreviousSlot(), e.getNewSlot());
        if (cancel) e.setCancelled(true);
    }

    /**
     * Per-player blocklist: refuses TellaRix commands from blocked players.
     * Runs LOWEST and cancels, with a refusal message sent to the player.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockedPlayerCommand(PlayerCommandPreprocessEvent e) {
        // Non-TellaRix commands return here untouched, and LOWEST lets the refusal cancel the
        // command before later listeners run.
        if (!PlayerBlocklist.isTellaRixCommand(e.getMessage())) return;
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        // The block check uses the game-profile name, while the refusal text below is built from
        // the Bukkit name.
        if (!PlayerBlocklist.isBlocked(p.getGameProfile().name())) return;
        e.setCancelled(true);
        p.sendSystemMessage(VexText.literal(p,
            PlayerBlocklist.refusal(e.getPlayer().getName())));
    }
}
