package tellarix.platform;

import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;

import tellarix.fakeplayer.bot.BotPlayerActionPack;
import tellarix.net.SettingsSnapshot;

/** Loader-specific engine operations the engine-common code cannot reach itself. */
public interface Internals {

	/**
	 * Interface fields are implicitly static final, so the mutable instance lives in this nested
	 * class. Volatile makes an install visible to threads that call get() later.
	 */
	final class Holder { static volatile Internals INSTANCE; private Holder() {} }

	/**
	 * Fails fast instead of returning null, so engine call sites can always assume an instance
	 * exists.
	 */
	static Internals get() {
		Internals i = Holder.INSTANCE;
		if (i == null) throw new IllegalStateException("[TellaRix] Internals not installed");
		return i;
	}

	/**
	 * Unlike Platform.install, a later install silently replaces an earlier one. Only null is
	 * rejected.
	 */
	static void install(Internals internals) {
		if (internals == null) throw new IllegalArgumentException("internals");
		Holder.INSTANCE = internals;
	}

	// ---- network ----
	void setConnectionChannel(Connection connection, Channel channel);

	// ---- fake player identity ----
	void setGameProfile(Player player, GameProfile profile);

	// ---- chunk tracking ----
	ChunkMap.TrackedEntity trackedEntity(ChunkMap chunkMap, int entityId);

	// ---- equipment / damage ----
	void detectEquipmentUpdates(LivingEntity player);
	boolean checkTotemDeathProtection(LivingEntity player, DamageSource source);
	void playSecondaryHurtSound(LivingEntity player, DamageSource source);
	void setLastDamage(LivingEntity player, DamageSource source, long gameTime);
	void disableBlocking(BlocksAttacks blockable, ServerLevel level, LivingEntity player, float amount, ItemStack item, LivingEntity target);

	// ---- action pack ----
	BotPlayerActionPack actionPack(ServerPlayer player);

	// ---- settings bridge (no-ops by default) ----

	/** Whether the client of this player has announced the settings channel. Defaults to false. */
	default boolean hasSettingsClient(ServerPlayer player) {
		return false;
	}

	/** Sends a settings snapshot to the client. No-op by default. */
	default void sendSettings(ServerPlayer player, SettingsSnapshot snapshot) {}

	/** Sets a fake player's tab-list latency (ping). */
	void setLatency(ServerPlayer player, int latency);

	/** The server's listener channel futures; empty by default. */
	default List<ChannelFuture> serverChannels(MinecraftServer server) {
		// List.of() is immutable, so callers must not add to the returned list.
		return List.of();
	}

	/** The address the player joined with; null by default. */
	default String joinAddress(ServerPlayer player) {
		// Callers must handle null when no address is known.
		return null;
	}

	/** Sets whether the player affects mob spawning. No-op by default. */
	default void setAffectsSpawning(ServerPlayer player, boolean affectsSpawning) {}

	/** Sets a bot's simulation distance in chunks. No-op by default. */
	default void setBotSimulationDistance(ServerPlayer bot, int distance, boolean sticky) {}

	/**
	 * Swaps a player's main inventory storage {@code NonNullList} in place via reflection. The swap
	 * only happens when exactly one instance {@code NonNullList} field exists on
	 * {@link net.minecraft.world.entity.player.Inventory} and it holds the list returned by
	 * {@code getNonEquipmentItems()}. Returns whether the swap succeeded.
	 */
	default boolean replaceInventoryItems(net.minecraft.world.entity.player.Inventory inventory, net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items) {
		try {
			java.lang.reflect.Field found = null;
			// Only instance fields whose declared type is exactly NonNullList count. Static fields
			// and fields typed as a subclass are skipped.
			for (java.lang.reflect.Field f : net.minecraft.world.entity.player.Inventory.class.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType() != net.minecraft.core.NonNullList.class) continue;
				if (found != null) return false; // ambiguous — refuse to guess
				found = f;
			}
			if (found == null) return false;
			// The field need not be public, so access is forced. A refusal surfaces as a
			// RuntimeException and is caught below.
			found.setAccessible(true);
			// Only swap the main-storage field (its content is the exact list returned by getNonEquipmentItems).
			if (found.get(inventory) != inventory.getNonEquipmentItems()) return false;
			found.set(inventory, items);
			// Confirms that the getter now reads the swapped field. If this returns false, the
			// field has still already been replaced.
			return inventory.getNonEquipmentItems() == items;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any reflective or runtime failure reports false instead of propagating.
			return false;
		}
	}

	/** Whether end-server-tick work is already counted in the server's tick times. Defaults to true. */
	default boolean endTickCountedInTickTimes() { return true; }

	/** The sprint-speed attribute modifier to apply, or null by default. */
	default net.minecraft.world.entity.ai.attributes.AttributeModifier sprintSpeedModifier() { return null; }

	/** The full chunk at a chunk position, or null if it is not loaded. */
	default net.minecraft.world.level.chunk.LevelChunk fullChunkNow(ServerLevel level, int cx, int cz) {
		// Callers must handle null rather than assume the chunk is present.
		return level.getChunkSource().getChunkNow(cx, cz);
	}

	// ---- onGroundNoBlocks (unsupported unless overridden) ----

	/** Reads the entity's {@code onGroundNoBlocks} flag. */
	default boolean onGroundNoBlocks(net.minecraft.world.entity.Entity entity) {
		// Throws rather than returning a guess, so callers may use these two methods only with an
		// implementation that overrides both.
		throw new UnsupportedOperationException("onGroundNoBlocks is Fabric-only");
	}

	/** Writes the entity's {@code onGroundNoBlocks} flag. */
	default void setOnGroundNoBlocks(net.minecraft.world.entity.Entity entity, boolean value) {
		throw new UnsupportedOperationException("onGroundNoBlocks is Fabric-only");
	}

	/** Clears a bot's pending respawn wait. No-op by default. */
	default void clearRespawnWait(ServerPlayer bot) {}
}
