package tellarix.paper;

import com.destroystokyo.paper.event.entity.PlayerNaturallySpawnCreaturesEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.java.JavaPlugin;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.combat.CombatRecorder;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.util.BotIdentity;
import tellarix.util.ExplosionRules;

/**
 * Bukkit/Paper event listeners for bot combat, explosions, joins, the settings
 * dialog, kit potions and loot chests.
 */
public final class PaperListeners implements Listener {
    private PaperListeners() {}

    static void register(JavaPlugin plugin) {
        // Both listener sets are registered together, each as a fresh instance.
        Bukkit.getPluginManager().registerEvents(new PaperListeners(), plugin);
        Bukkit.getPluginManager().registerEvents(new PaperStatsListeners(), plugin);
    }

    /** Bukkit entity → NMS handle, or null if it isn't a player. */
    private static net.minecraft.server.level.ServerPlayer serverPlayer(Entity e) {
        // A null entity also yields null, because instanceof is false for null.
        return e instanceof Player p ? ((CraftPlayer) p).getHandle() : null;
    }
    private static boolean isBot(net.minecraft.server.level.ServerPlayer sp) {
        // Players tagged "tellarix" count as bots even if they are not BotPlayer instances. Handlers
        // that test for BotPlayer directly do not see them.
        return sp instanceof BotPlayer || McCompat.tags(sp).contains("tellarix");
    }

    /**
     * Records player-vs-player hits and tells BotManager who hurt whom.
     * Self-hits and hits from dead or spectating attackers are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        net.minecraft.server.level.ServerPlayer victim = serverPlayer(e.getEntity());
        if (victim == null) return;
        // A hit with no causing entity, or one caused by a non-player, gives a null attacker and
        // is dropped.
        net.minecraft.server.level.ServerPlayer attacker = serverPlayer(e.getDamageSource().getCausingEntity());
        if (attacker == null || !attacker.isAlive() || attacker.isSpectator() || attacker == victim) return;
        String victimName = victim.getName().getString();
        String attackerName = attacker.getName().getString();
        CombatRecorder.logHit(attacker, victim, (float) e.getDamage());
        // A bot victim gets both notifications, with the bot-specific one first.
        if (isBot(victim)) BotManager.notifyBotHurtBy(victimName, attackerName);
        BotManager.notifyPlayerHurtBy(victimName, attackerName);
    }

    /** Stops natural mob spawning around bots unless bots may spawn mobs. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNaturalSpawn(PlayerNaturallySpawnCreaturesEvent e) {
        if (BotSettings.botSpawnMobs) return;
        // Only bots have spawning cancelled; other players spawn mobs as usual.
        if (BotIdentity.isBot(((CraftPlayer) e.getPlayer()).getHandle())) e.setCancelled(true);
    }

    /** Notes which player hit an end crystal, directly or with a projectile. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCrystalHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof EnderCrystal crystal)) return;
        Entity damager = e.getDamager();
        // Projectiles credit their shooter. A shooter that isn't an entity leaves the projectile
        // as damager, which is never a Player, so nothing is noted.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Entity shooter) damager = shooter;
        if (damager instanceof Player p) {
            Location c = crystal.getLocation();
            ExplosionRules.note(((CraftPlayer) p).getHandle(), new Vec3(c.getX(), c.getY(), c.getZ()));
        }
    }

    /** Cancels entity explosions whose block damage ExplosionRules doesn't allow. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        net.minecraft.world.entity.Entity direct = ((CraftEntity) e.getEntity()).getHandle();
        net.minecraft.world.entity.Entity indirect = null;
        // primed TNT passes whoever lit it as the indirect cause
        if (e.getEntity() instanceof TNTPrimed tnt && tnt.getSource() != null) {
            indirect = ((CraftEntity) tnt.getSource()).getHandle();
        }
        ServerLevel level = ((CraftWorld) e.getLocation().getWorld()).getHandle();
        Location c = e.getLocation();
        if (!ExplosionRules.blocksAllowed(level, new Vec3(c.getX(), c.getY(), c.getZ()), direct, indirect, null)) {
            e.setCancelled(true);
        }
    }

    /** Cancels block explosions whose block damage ExplosionRules doesn't allow. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        Block b = e.getBlock();
        ServerLevel level = ((CraftWorld) b.getWorld()).getHandle();
        // Uses the block's centre, e.g. the block at (10, 64, -3) gives (10.5, 64.5, -2.5).
        if (!ExplosionRules.blocksAllowed(level, new Vec3(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5),
                null, null, null)) {
            e.setCancelled(true);
        }
    }

    /**
     * Fires the API death event and updates bot death and kill stats.
     * A player killing itself counts as having no killer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(org.bukkit.event.entity.PlayerDeathEvent e) {
        net.minecraft.server.level.ServerPlayer victim =
                ((CraftPlayer) e.getEntity()).getHandle();
        net.minecraft.server.level.ServerPlayer killer =
                serverPlayer(e.getDamageSource().getCausingEntity());
        // Treating self-kills as having no killer keeps them out of the kill stats and passes a
        // null killer to the death event.
        if (killer == victim) killer = null;
        tellarix.api.TellaRixEvents.fireDeath(victim, killer);
        if (tellarix.stats.Stats.enabled()) {
            if (victim instanceof BotPlayer) tellarix.stats.Stats.inc("bot_deaths");
            // Kills are recorded only when a bot is the killer; the first argument says whether
            // the victim was a bot too.
            if (!(killer instanceof BotPlayer)) {
                // not bot-killed
            } else {
                tellarix.stats.Stats.kill(victim instanceof BotPlayer, true);
            }
        }
    }

    /**
     * Handle to {@link AbstractBoat}'s private {@code controlBoat()}, or null
     * when it can't be resolved.
     */
    private static final java.lang.invoke.MethodHandle CONTROL_BOAT = findControlBoat();

    private static java.lang.invoke.MethodHandle findControlBoat() {
        try {
            // privateLookupIn needs access to the boat class's module. Any reflective failure
            // leaves the handle null for the server's lifetime.
            return java.lang.invoke.MethodHandles
                    .privateLookupIn(AbstractBoat.class, java.lang.invoke.MethodHandles.lookup())
                    .findVirtual(AbstractBoat.class, "controlBoat",
                            java.lang.invoke.MethodType.methodType(void.class));
        } catch (ReflectiveOperationException e) {
            return null; // boat steering by bots becomes a no-op
        }
    }

    /** Steers a boat driven by a bot from the forward/strafe input of the bot's action pack. */
    @EventHandler
    public void onVehicleUpdate(org.bukkit.event.vehicle.VehicleUpdateEvent e) {
        // A null handle turns bot boat steering off entirely.
        if (CONTROL_BOAT == null) return;
        if (!(((CraftEntity) e.getVehicle()).getHandle() instanceof AbstractBoat boat)) return;
        if (!(boat.getControllingPassenger() instanceof BotPlayer bot)) return; // bots only
        tellarix.fakeplayer.bot.BotPlayerActionPack ap =
                tellarix.platform.Internals.get().actionPack(bot);
        if (ap == null) return;
        float forward = ap.getForward();
        float strafing = ap.getStrafing();
        // Only the sign of each input counts, so forward 0.3 and 1.0 steer alike. A zero input
        // sets neither flag of its pair.
        boat.setInput(strafing > 0.0F, strafing < 0.0F, forward > 0.0F, forward < 0.0F);
        try {
            // Runs the boat's private control step with the flags just set, on every vehicle
            // update.
            CONTROL_BOAT.invoke(boat);
        } catch (Throwable t) {
            // steering failed; skip it for this update
        }
    }

    /** Hides bot join messages when silent commands are on. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        if (!BotSettings.silentCommands) return;
        // Only BotPlayer instances are silenced; tag-only bots keep their join message.
        if (!(((CraftPlayer) e.getPlayer()).getHandle() instanceof BotPlayer)) return;
        e.joinMessage(null);
    }

    /** Tells NLoginBots that a bot joined. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBotJoinLogin(org.bukkit.event.player.PlayerJoinEvent e) {
        if (!(((CraftPlayer) e.getPlayer()).getHandle() instanceof BotPlayer)) return;
        NLoginBots.joined(e.getPlayer().getName());
    }

    /** Mirror of {@link #onBotJoinLogin} for the quit side. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBotQuitLogin(org.bukkit.event.player.PlayerQuitEvent e) {
        if (!(((CraftPlayer) e.getPlayer()).getHandle() instanceof BotPlayer)) return;
        NLoginBots.left(e.getPlayer().getName());
    }

    /** Passes joining players to the extension notice. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onExtensionNoticeJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        net.minecraft.server.level.ServerPlayer p =
                ((CraftPlayer) e.getPlayer()).getHandle();
        tellarix.extensions.ExtensionNotice.join(p, MinecraftServer.getServer());
    }

    /** Passes joining players to the update notice. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUpdateNoticeJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        net.minecraft.server.level.ServerPlayer p =
                ((CraftPlayer) e.getPlayer()).getHandle();
        tellarix.update.UpdateNotice.join(p, MinecraftServer.getServer());
    }

    /** Passes joining players to VipWatch. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWatchedJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        net.minecraft.server.level.ServerPlayer p =
                ((CraftPlayer) e.getPlayer()).getHandle();
        tellarix.stats.VipWatch.join(p, MinecraftServer.getServer());
    }

    /**
     * Handles submissions of the settings dialog, identified by its channel id;
     * other custom clicks are ignored. A value that can't be read counts as missing.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCustomClick(io.papermc.paper.event.player.PlayerCustomClickEvent e) {
        // Comparison is on the string form of the identifier, so the channel's namespace and path
        // must match exactly.
        if (!tellarix.dialog.SettingsDialog.CHANNEL.toString()
                .equals(e.getIdentifier().asString())) return;
        if (!(e.getCommonConnection()
                instanceof io.papermc.paper.connection.PlayerGameConnection game)) return;
        org.bukkit.entity.Player bukkit = game.getPlayer();
        if (bukkit == null) return;
        io.papermc.paper.dialog.DialogResponseView view = e.getDialogResponseView();
        if (view == null) return;
        net.minecraft.server.level.ServerPlayer player =
                ((CraftPlayer) bukkit).getHandle();
        tellarix.dialog.SettingsDialog.onSubmit(player,
                new tellarix.dialog.SettingsDialog.Response() {
                    public Boolean bool(String key) {
                        // Any failure reading a key becomes null, so an absent or mistyped value
                        // reads as missing rather than aborting the submission.
                        try { return view.getBoolean(key); } catch (Throwable t) { return null; }
                    }
                    public String text(String key) {
                        try { return view.getText(key); } catch (Throwable t) { return null; }
                    }
                });
    }

    /** Keeps bots that a plugin tries to kick while they are still joining. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onKick(org.bukkit.event.player.PlayerKickEvent e) {
        if (!(((CraftPlayer) e.getPlayer()).getHandle() instanceof BotPlayer bot)) return;
        // Kicks after the bot has finished joining pass through unchanged.
        if (bot.botJoining) {
            TellaRix.LOGGER.info(
                    "[TellaRix] Ignored a join-time kick for bot '{}' — a plugin tried to "
                    + "kick it; keeping the bot.",
                    bot.getGameProfile().name());
            e.setCancelled(true);
        }
    }

    /** Makes a teleported bot's path follower recalculate its route. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(org.bukkit.event.player.PlayerTeleportEvent e) {
        if (!(((CraftPlayer) e.getPlayer()).getHandle() instanceof BotPlayer bot)) return;
        // Bots without a path follower are skipped.
        if (bot.getPathFollower() != null) {
            bot.getPathFollower().requestRecalc();
        }
    }

    /** Cancels item pickup for bots whose settings turn loot pickup off. */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(org.bukkit.event.entity.EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof org.bukkit.entity.Player p)
                || !isBot(((CraftPlayer) p).getHandle())) return;
        // Per-bot settings are looked up by the player's name.
        if (!tellarix.EffectiveSettings.of(((CraftPlayer) p).getHandle().getName().getString()).pickupLoot()) e.setCancelled(true);
    }

    /**
     * Halves the shield cooldown when fast shield cooldown is on: per-bot
     * settings for bots, the global setting for everyone else.
     */
    @EventHandler(ignoreCancelled = true)
    public void onShieldDisable(io.papermc.paper.event.player.PlayerShieldDisableEvent e) {
        net.minecraft.server.level.ServerPlayer sp = ((CraftPlayer) e.getPlayer()).getHandle();
        boolean fast = isBot(sp) ? tellarix.EffectiveSettings.of(sp.getName().getString()).fastShieldCooldown() : BotSettings.fastShieldCooldown;
        // Integer halving rounds down, e.g. 101 → 50 and 1 → 0.
        if (fast) e.setCooldown(e.getCooldown() / 2);
    }

    /**
     * When kit potion splash is on, gives a kit potion's kit to every living,
     * non-spectating player it splashes.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPotionSplash(org.bukkit.event.entity.PotionSplashEvent e) {
        if (!BotSettings.kitPotionDoSplash) return;
        if (!(((CraftEntity) e.getPotion()).getHandle() instanceof net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion potion)) return;
        String kitName = tellarix.kit.KitPotion.getKitName(potion.getItem());
        // A null name means the potion carries no kit and is ignored.
        if (kitName == null) return;
        net.minecraft.server.MinecraftServer server =
                net.minecraft.server.MinecraftServer.getServer();
        for (org.bukkit.entity.LivingEntity hit : e.getAffectedEntities()) {
            net.minecraft.server.level.ServerPlayer p = serverPlayer(hit);
            // Dead and spectating players are skipped before any kit is given.
            if (p == null || !p.isAlive() || p.isSpectator()) continue;
            // The chat message is sent only when the kit was actually given.
            if (!tellarix.kit.KitManager.give(server, p, kitName)) continue;
            p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§aKit §e" + kitName + " §asplashed onto you!"));
        }
    }

    /**
     * Fills a placed loot chest with random gear and, outside creative, gives
     * the player a new loot chest item on the next tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent e) {
        // A denied build leaves the chest unfilled and gives no replacement.
        if (!e.canBuild()) return; // the build was denied
        net.minecraft.world.item.ItemStack stack =
                org.bukkit.craftbukkit.inventory.CraftItemStack.asNMSCopy(e.getItemInHand());
        if (stack.isEmpty()) return;
        net.minecraft.world.item.component.CustomData cd =
                stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // Items without the flag read as false, so ordinary chests are placed untouched.
        if (cd == null || !cd.copyTag().getBooleanOr("TellaRixLootChest", false)) return;
        org.bukkit.block.Block placed = e.getBlockPlaced();
        net.minecraft.server.level.ServerLevel level =
                ((org.bukkit.craftbukkit.CraftWorld) placed.getWorld()).getHandle();
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(
                placed.getX(), placed.getY(), placed.getZ());
        // Only a block entity that is a Container gets filled. Anything else returns before
        // filling and before any replacement item.
        if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.Container container)) return;
        tellarix.bot.loadout.RandomGearGenerator.populateFfaChest(container,
                level.registryAccess(), BotSettings.randomChestLootConfig,
                new java.util.Random());
        net.minecraft.server.level.ServerPlayer sp =
                ((CraftPlayer) e.getPlayer()).getHandle();
        // This check comes after filling the chest, so creative players still get a filled chest
        // but no replacement item.
        if (sp.isCreative()) return; // creative consumes no item
        net.minecraft.world.InteractionHand hand =
                e.getHand() == org.bukkit.inventory.EquipmentSlot.OFF_HAND
                        ? net.minecraft.world.InteractionHand.OFF_HAND
                        : net.minecraft.world.InteractionHand.MAIN_HAND;
        net.minecraft.server.MinecraftServer server =
                net.minecraft.server.MinecraftServer.getServer();
        // Deferred one tick so the new chest arrives after the placement has finished using up the
        // held stack. Giving it straight away could let that consumption take the new item too.
        server.schedule(new net.minecraft.server.TickTask(server.getTickCount() + 1, () -> {
            // The player may have left or been removed during the tick wait, and then no item is
            // given.
            if (sp.isRemoved()) return;
            net.minecraft.world.item.ItemStack chest =
                    tellarix.bot.loadout.RandomGearGenerator.makeLootChestItem();
            // An empty hand means the last chest was placed, so the new one goes back into the
            // same hand. Otherwise it joins the inventory instead of replacing what the player now
            // holds.
            if (sp.getItemInHand(hand).isEmpty()) {
                sp.setItemInHand(hand, chest);
            } else {
                sp.getInventory().add(chest); // hand got refilled mid-tick
            }
            // Pushes the changed hand or inventory to the client, since the change is made outside
            // normal menu handling.
            sp.containerMenu.broadcastChanges();
        }));
    }
}
