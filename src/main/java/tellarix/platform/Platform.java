package tellarix.platform;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Loader-agnostic surface, installed once by the loader entrypoint. Engine-common code
 *  reaches the loader through here. */
public interface Platform {

	/** Holds the installed Platform; the field is volatile so an install is visible to all threads. */
	final class Holder { static volatile Platform INSTANCE; private Holder() {} }

	/**
	 * Throws instead of returning null, so a missing loader entrypoint shows up at the first call
	 * with a message saying what to do.
	 */
	static Platform get() {
		Platform p = Holder.INSTANCE;
		if (p == null) throw new IllegalStateException(
			"[TellaRix] Platform not installed — the loader entrypoint must call Platform.install(...) first");
		return p;
	}

	/** Whether a Platform has been installed; {@link #get()} throws otherwise. */
	static boolean isInstalled() { return Holder.INSTANCE != null; }

	/**
	 * Installs the loader's Platform. Throws if a different instance is already installed;
	 * installing the same instance again is allowed.
	 */
	static void install(Platform p) {
		if (p == null) throw new IllegalArgumentException("platform");
		Platform existing = Holder.INSTANCE;
		// Uses an identity comparison, so an equal but distinct instance still counts as a
		// conflict.
		if (existing != null && existing != p) {
			// The message names the loader that is already installed, read from the existing
			// instance.
			throw new IllegalStateException("[TellaRix] Platform already installed: " + existing.loaderName());
		}
		// Reached on the first install and when the same instance is installed again, which
		// changes nothing.
		Holder.INSTANCE = p;
	}

	String loaderName();
	String modVersion();
	boolean isClient();
	boolean isModLoaded(String modId);
	Path configDir();
	Path extensionsDir();

	// ---- server-tick lifecycle ----
	/** Called at the end of each server tick. */
	void onEndServerTick(Consumer<MinecraftServer> handler);
	/** Called while the server is starting. */
	void onServerStarting(Consumer<MinecraftServer> handler);
	/** Called once the server has started. */
	void onServerStarted(Consumer<MinecraftServer> handler);
	/** Called while the server is stopping. */
	void onServerStopping(Consumer<MinecraftServer> handler);

	// ---- command registration ----
	/** Registers commands through the loader's command registration. */
	void registerCommands(Consumer<CommandDispatcher<CommandSourceStack>> registrar);

	// ---- player input events ----
	/** Fired when a player attacks an entity. */
	void onPlayerAttackEntity(AttackEntityHandler handler);

	/** Fired when a player uses an item in a hand. */
	void onPlayerUseItem(UseItemHandler handler);

	/** Fired when a player right-clicks a block. */
	void onPlayerUseBlock(UseBlockHandler handler);

	/** Registers a server-side input interceptor. */
	void addInputInterceptor(InputInterceptor interceptor);

	// ---- typed event handlers ----

	@FunctionalInterface
	interface AttackEntityHandler {
		/** @param attacker the attacking player; @param target the entity being hit. */
		void onAttack(ServerPlayer attacker, Entity target);
	}

	@FunctionalInterface
	interface UseItemHandler {
		/** Called when a player uses an item; returns the handler's result for the use. */
		boolean onUseItem(ServerPlayer player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack);
	}

	/**
	 * Returns nothing, so a block-use handler can observe the use but cannot cancel it.
	 */
	@FunctionalInterface
	interface UseBlockHandler {
		/** Called with the player and the position of the block used. */
		void onUseBlock(ServerPlayer player, net.minecraft.core.BlockPos pos);
	}

	/** Optional interceptor for player input. The boolean methods default to
	 *  {@code false} (pass-through). */
	interface InputInterceptor {
		/** @return true to intercept (cancel) the input; false to pass through. */
		default boolean onEntityClick(ServerPlayer bot, net.minecraft.world.entity.Entity target, boolean isLeft) { return false; }
		/**
		 * Same contract as onEntityClick: true cancels the click and false passes it through.
		 * isLeft tells a left click from a right click.
		 */
		default boolean onBlockClick(ServerPlayer bot, net.minecraft.core.BlockPos pos, boolean isLeft) { return false; }
		/** Fired when a player swings. */
		default void onSwing(ServerPlayer bot) { }
		/** @return true to cancel the hotbar change; false to allow. */
		default boolean onHotbarChange(ServerPlayer bot, int oldSlot, int newSlot) { return false; }
	}

	/** Optional point-of-view recorder; absent by default. */
	interface PovRecorder {
		void start(String callsign);
		void stopAll();
	}

	/**
	 * Empty unless a loader overrides this, so callers must check presence before calling start or
	 * stopAll.
	 */
	default java.util.Optional<PovRecorder> povRecorder() { return java.util.Optional.empty(); }
}
