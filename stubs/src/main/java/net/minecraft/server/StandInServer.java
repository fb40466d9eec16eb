// Stand-in for the Minecraft server (net.minecraft): the host's start (server, plug-ins, console lines, client actions, ticks) for the main and for tests.
package net.minecraft.server;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.google.common.collect.LinkedHashMultimap;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.channel.embedded.EmbeddedChannel;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The host's part: makes the server in a run folder, enables plug-ins, runs typed lines (console and
 * player commands, what a client would send, ticks) and keeps every printed line (messages as
 * {@code [name] text}, and the log). {@link Main} wires standard input to it; tests call it directly.
 */
public final class StandInServer {
    private final MinecraftServer server;
    private final PrintStream echo;
    private final List<String> output = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Players joined by a line: their client drives their living tick. */
    private final List<ServerPlayer> clients = new ArrayList<>();
    private final Handler logHandler;
    private final Handler[] otherLogHandlers;
    private boolean stopped;

    private StandInServer(Path runDir, PrintStream echo) {
        this.echo = echo;
        this.server = new MinecraftServer(runDir.toAbsolutePath().normalize());
        MinecraftServer.messageOutput = (name, text) -> print("[" + name + "] " + text.getString());
        logHandler = new Handler() {
            @Override public void publish(LogRecord r) {
                String text = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + getFormatter().formatMessage(r);
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    text += System.lineSeparator() + w.toString().stripTrailing();
                }
                print(text);
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logHandler.setFormatter(new java.util.logging.SimpleFormatter());
        Logger root = Logger.getLogger("");
        otherLogHandlers = root.getHandlers();
        for (Handler h : otherLogHandlers) root.removeHandler(h);
        root.addHandler(logHandler);
        registerVanillaCommands(server.getCommands().getDispatcher());
    }

    /** Starts the server in {@code runDir}, echoing output to standard output, and enables each jar in {@code <run>/plugins/}. */
    public static StandInServer start(Path runDir) throws IOException {
        return start(runDir, System.out);
    }

    /** As {@link #start(Path)}, echoing output to {@code echo} (null: keep it only). */
    public static StandInServer start(Path runDir, PrintStream echo) throws IOException {
        StandInServer s = new StandInServer(runDir, echo);
        List<JavaPlugin> loaded = new ArrayList<>();
        Path dir = s.server.getServerDirectory().resolve("plugins");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> jars = Files.list(dir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try {
                        loaded.add((JavaPlugin) Bukkit.getPluginManager().loadPlugin(jar.toFile()));
                    } catch (ReflectiveOperationException | IOException | RuntimeException e) {
                        Logger.getLogger("Server").log(java.util.logging.Level.SEVERE, "Could not load " + jar, e);
                    }
                }
            }
        }
        s.enable(loaded.toArray(JavaPlugin[]::new));
        return s;
    }

    /** Makes the plug-in from its main class (plugin.yml found on the class path) and enables it. */
    public <T extends JavaPlugin> T enable(Class<T> main) throws ReflectiveOperationException {
        T plugin = main.getDeclaredConstructor().newInstance();
        enable(plugin);
        return plugin;
    }

    /** Enables the plug-ins, runs their COMMANDS handlers, then fires ServerLoadEvent. */
    public void enable(JavaPlugin... toEnable) {
        for (JavaPlugin p : toEnable) {
            Bukkit.getPluginManager().enablePlugin(p);
            if (!p.isEnabled()) continue;
            plugins.add(p);
            p.getLifecycleManager().runCommandHandlers(server.getCommands().getDispatcher());
        }
        fire(new ServerLoadEvent());
    }

    public MinecraftServer server() {
        return server;
    }

    /** A snapshot of every line printed so far. */
    public synchronized List<String> output() {
        return List.copyOf(output);
    }

    public boolean isRunning() {
        return !stopped;
    }

    /** Runs one typed line; returns the lines printed while it ran. */
    public List<String> line(String line) {
        int from;
        synchronized (this) {
            from = output.size();
        }
        String[] w = line.trim().split("\\s+");
        if (line.trim().startsWith("/")) {
            consoleCommand(line.trim().substring(1));
        } else switch (w[0]) {
            case "as" -> {
                ServerPlayer p = player(w, 1);
                String cmd = line.trim().split("\\s+", 3).length > 2 ? line.trim().split("\\s+", 3)[2] : "";
                if (p != null) playerCommand(p, cmd.startsWith("/") ? cmd : "/" + cmd);
            }
            case "join" -> join(w);
            case "quit" -> {
                ServerPlayer p = player(w, 1);
                if (p != null) quit(p);
            }
            case "attack" -> {
                ServerPlayer p = player(w, 1);
                Entity target = w.length > 2 ? entity(w[2]) : null;
                if (p != null && target == null) print("[Console] No entity " + (w.length > 2 ? w[2] : ""));
                if (p != null && target != null) {
                    p.attack(target);
                    p.swing(InteractionHand.MAIN_HAND);
                }
            }
            case "use" -> {
                ServerPlayer p = player(w, 1);
                if (p != null) use(p);
            }
            case "place" -> {
                ServerPlayer p = player(w, 1);
                if (p != null && w.length > 4)
                    place(p, new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
            }
            case "hold" -> {
                ServerPlayer p = player(w, 1);
                if (p != null && w.length > 2) hold(p, Integer.parseInt(w[2]));
            }
            case "look" -> {
                ServerPlayer p = player(w, 1);
                if (p != null && w.length > 3) {
                    p.setYRot(Float.parseFloat(w[2]));
                    p.setXRot(Float.parseFloat(w[3]));
                }
            }
            case "swing" -> {
                ServerPlayer p = player(w, 1);
                if (p != null) {
                    fire(new PlayerAnimationEvent(p.getBukkitEntity(), PlayerAnimationType.ARM_SWING));
                    p.swing(InteractionHand.MAIN_HAND);
                }
            }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "stop" -> stop();
            case "" -> { }
            default -> print("[Console] Unknown line: " + line);
        }
        synchronized (this) {
            return List.copyOf(output.subList(from, output.size()));
        }
    }

    /** Runs n server ticks; each first runs the living tick of the players a client drives. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            clients.removeIf(p -> server.getPlayerList().getPlayer(p.getUUID()) != p);
            for (ServerPlayer p : List.copyOf(clients)) p.doTick();
            server.tickServer();
        }
    }

    /** Disables the plug-ins (last enabled first) and stops the server. */
    public void stop() {
        if (stopped) return;
        for (int i = plugins.size() - 1; i >= 0; i--) Bukkit.getPluginManager().disablePlugin(plugins.get(i));
        plugins.clear();
        server.halt();
        stopped = true;
        Logger.getLogger("").removeHandler(logHandler);
        for (Handler h : otherLogHandlers) Logger.getLogger("").addHandler(h);
    }

    // ---- lines ----

    private void consoleCommand(String command) {
        ServerCommandEvent e = fire(new ServerCommandEvent(Bukkit.getServer().getConsoleSender(), command));
        if (!e.isCancelled()) dispatch(server.createCommandSourceStack(), e.getCommand());
    }

    private void playerCommand(ServerPlayer p, String message) {
        PlayerCommandPreprocessEvent e = fire(new PlayerCommandPreprocessEvent(p.getBukkitEntity(), message));
        if (e.isCancelled()) return;
        String cmd = e.getMessage();
        dispatch(p.createCommandSourceStack(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
    }

    private void dispatch(CommandSourceStack source, String command) {
        try {
            server.getCommands().getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(java.util.logging.Level.SEVERE, "Command failed: " + command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** A client connects: a connection over an embedded channel, placed through the player list. */
    private void join(String[] w) {
        if (w.length < 2) return;
        if (server.getPlayerList().getPlayerByName(w[1]) != null) {
            print("[Console] " + w[1] + " is already online");
            return;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes()), w[1],
                new PropertyMap(LinkedHashMultimap.create()));
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        if (w.length >= 5) p.snapTo(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0);
        else p.snapTo(0.5, Level.GROUND_TOP + 1, 0.5, 0, 0);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.channel = new EmbeddedChannel();
        server.getPlayerList().placeNewPlayer(connection, p, new CommonListenerCookie(profile, 0, p.clientInformation(), false));
        clients.add(p);
    }

    /** The client closes its connection. */
    private void quit(ServerPlayer p) {
        p.disconnect();
        server.getPlayerList().remove(p);
        p.connection.connection.handleDisconnection();
        clients.remove(p);
    }

    /** A right click in the air, per hand, until one hand's item does something. */
    private void use(ServerPlayer p) {
        for (InteractionHand hand : InteractionHand.values()) {
            EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND;
            PlayerInteractEvent e = fire(new PlayerInteractEvent(p.getBukkitEntity(), Action.RIGHT_CLICK_AIR, null, slot));
            if (e.isCancelled() || e.useItemInHand() == Event.Result.DENY) continue;
            if (p.gameMode.useItem(p, p.level(), p.getItemInHand(hand), hand).consumesAction()) return;
        }
    }

    /** A right click with the main hand on the top of a block: a held block is placed on it. */
    private void place(ServerPlayer p, BlockPos pos) {
        PlayerInteractEvent e = fire(new PlayerInteractEvent(p.getBukkitEntity(), Action.RIGHT_CLICK_BLOCK,
                new CraftWorld(p.level()).getBlockAt(pos.getX(), pos.getY(), pos.getZ()), EquipmentSlot.HAND));
        if (e.isCancelled() || e.useItemInHand() == Event.Result.DENY) return;
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private void hold(ServerPlayer p, int slot) {
        if (slot < 0 || slot > 8) return;
        PlayerItemHeldEvent e = fire(new PlayerItemHeldEvent(p.getBukkitEntity(), p.getInventory().getSelectedSlot(), slot));
        if (!e.isCancelled()) p.getInventory().setSelectedSlot(slot);
    }

    // ---- vanilla commands ----

    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> d) {
        ArgumentType<String> id = r -> {
            int start = r.getCursor();
            while (r.canRead() && r.peek() != ' ') r.skip();
            return r.getString().substring(start, r.getCursor());
        };
        // Only an online player's name is accepted here, while Minecraft's /op and /deop take game
        // profiles and need the admin permission level.
        d.register(Commands.literal("op").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", StringArgumentType.word()).executes(c -> op(c, true))));
        d.register(Commands.literal("deop").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", StringArgumentType.word()).executes(c -> op(c, false))));
        d.register(Commands.literal("list").executes(c -> {
            List<String> names = server.getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
            // The maximum is fixed at 20 in this stub, while Minecraft's /list reports the
            // server's configured player limit.
            c.getSource().sendSuccess(() -> Component.literal("There are " + names.size() + " of a max of 20 players online: "
                    + String.join(", ", names)), false);
            return names.size();
        }));
        d.register(Commands.literal("say").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("message", StringArgumentType.greedyString()).executes(c -> {
                    Entity who = c.getSource().getEntity();
                    server.getPlayerList().broadcastSystemMessage(Component.literal("[" + (who == null ? "Server" : who.getName().getString())
                            + "] " + StringArgumentType.getString(c, "message")), false);
                    return 1;
                })));
        // The item is a bare id read up to the next space, with no components, and the count has
        // no upper bound; Minecraft caps it at a hundred stacks and drops what does not fit, while
        // here the result of the inventory add is ignored.
        d.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("item", id).executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // The target is one player or entity name or a UUID, and the coordinates must be absolute
        // numbers, while Minecraft's /tp takes entity selectors and relative coordinates.
        d.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", StringArgumentType.word())
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg()).executes(this::tp))))));
        // The target is one name or UUID, and a living target is set to zero health and dies from
        // a generic damage source without being hurt, while Minecraft's /kill takes selectors,
        // defaults to the sender and kills through its generic-kill damage.
        d.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", StringArgumentType.word()).executes(c -> {
                    Entity e = entity(StringArgumentType.getString(c, "target"));
                    if (e == null) return fail(c, "No entity was found");
                    if (e instanceof LivingEntity living && living.isAlive()) {
                        living.setHealth(0.0F);
                        living.die(new DamageSource(DamageTypes.GENERIC));
                    } else {
                        e.discard();
                    }
                    c.getSource().sendSuccess(() -> Component.literal("Killed " + e.getName().getString()), true);
                    return 1;
                })));
        // Only a block id is read, and its default state is placed, while Minecraft's /setblock
        // also takes block-state properties and a replace, keep or destroy mode.
        d.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("block", id).executes(c -> {
                                            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(c.getArgument("block", String.class)));
                                            if (block == null) return fail(c, "Unknown block " + c.getArgument("block", String.class));
                                            BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"),
                                                    IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
                                            c.getSource().getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
                                            c.getSource().sendSuccess(() -> Component.literal("Changed the block at "
                                                    + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                                            return 1;
                                        }))))));
    }

    private int op(CommandContext<CommandSourceStack> c, boolean op) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player"));
        if (p == null) return fail(c, "No player was found");
        if (op) server.getPlayerList().op(p.getGameProfile());
        else server.getPlayerList().deop(p.getGameProfile());
        c.getSource().sendSuccess(() -> Component.literal("Made " + p.getScoreboardName()
                + (op ? " a server operator" : " no longer a server operator")), true);
        return 1;
    }

    private int give(CommandContext<CommandSourceStack> c, int count) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player"));
        if (p == null) return fail(c, "No player was found");
        String name = c.getArgument("item", String.class);
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(name));
        if (item == null) return fail(c, "Unknown item " + name);
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
            left -= stack.getCount();
            p.getInventory().add(stack);
        }
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + BuiltInRegistries.ITEM.getKey(item).getPath()
                + "] to " + p.getScoreboardName()), true);
        return 1;
    }

    private int tp(CommandContext<CommandSourceStack> c) {
        Entity e = entity(StringArgumentType.getString(c, "target"));
        if (e == null) return fail(c, "No entity was found");
        double x = DoubleArgumentType.getDouble(c, "x"), y = DoubleArgumentType.getDouble(c, "y"), z = DoubleArgumentType.getDouble(c, "z");
        if (e instanceof ServerPlayer p && fire(new PlayerTeleportEvent(p.getBukkitEntity())).isCancelled()) return 0;
        e.snapTo(x, y, z, e.getYRot(), e.getXRot());
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + e.getName().getString() + " to "
                + x + ", " + y + ", " + z), true);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> c, String message) {
        c.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    // ---- helpers ----

    private ServerPlayer player(String[] w, int i) {
        ServerPlayer p = w.length > i ? server.getPlayerList().getPlayerByName(w[i]) : null;
        if (p == null) print("[Console] No player " + (w.length > i ? w[i] : ""));
        return p;
    }

    /** A player by name, else a live entity in any level by name or UUID. */
    private Entity entity(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p != null) return p;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e.getName().getString().equalsIgnoreCase(name) || e.getUUID().toString().equals(name)) return e;
            }
        }
        return null;
    }

    private static <E extends Event> E fire(E event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private void print(String text) {
        synchronized (this) {
            output.add(text);
        }
        if (echo != null) echo.println(text);
    }
}
