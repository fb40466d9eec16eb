// Stand-in for the Minecraft server (net.minecraft): the one server (tick counter, task queue, players, levels, commands).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import org.bukkit.Bukkit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private static volatile MinecraftServer instance;

    /**
     * Every message to a player or the console ends here as (recipient name, text). By default it prints
     * {@code [name] text}; a test or the start may replace it.
     */
    public static volatile BiConsumer<String, Component> messageOutput =
            (name, text) -> System.out.println("[" + name + "] " + text.getString());

    private final Path serverDirectory;
    private final Thread serverThread;
    private final Queue<TickTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final long[] tickTimesNanos = new long[100];
    private volatile boolean running = true;
    private int tickCount;

    /** Creates the server in the run folder, on the calling thread, with the levels the code names. */
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.serverThread = Thread.currentThread();
        instance = this;
        this.playerList = new PlayerList(this);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public static MinecraftServer getServer() {
        return instance;
    }

    /** One server tick: runs the tasks that are due, ticks the levels and connections, then fires ServerTickEndEvent (counted in the tick's time). */
    public void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        for (int n = pendingTasks.size(); n > 0; n--) {
            TickTask task = pendingTasks.poll();
            if (task == null) break;
            if (task.getTick() <= tickCount) task.run();
            else pendingTasks.add(task);
        }
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.connection.tick();
        Bukkit.getPluginManager().callEvent(new ServerTickEndEvent());
        tickTimesNanos[(tickCount - 1) % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public void schedule(TickTask task) {
        pendingTasks.add(task);
    }

    /** Runs the task on the server thread at the next tick. */
    public void execute(Runnable task) {
        schedule(new TickTask(tickCount + 1, task));
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    /** The server stops: {@link #isRunning()} turns false. */
    public void halt() {
        running = false;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimesNanos.length);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return sum / n;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** A place in the world folder, {@code <run>/world}. */
    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.SERVER;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** The console's command source: every permission, in the overworld at the world spawn (on the ground at its origin). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(CommandSourceStack.CONSOLE_NAME, new Vec3(0.5, Level.GROUND_TOP + 1, 0.5), overworld(),
                Commands.LEVEL_OWNERS, null, this);
    }

    /** Delivers a message to the named player or the console (see {@link #messageOutput}). */
    public void sendMessage(String name, Component text) {
        messageOutput.accept(name, text);
    }
}
