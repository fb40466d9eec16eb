package tellarix.wander;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;

/**
 * Per-bot wander areas, keyed by lower-cased bot name, kept in memory and saved to
 * {@value #FILE} in the server directory.
 */
public final class WanderAreas {
	public static final int MIN_RADIUS = 3;
	public static final int MAX_RADIUS = 64;

	private static final String FILE = "tellarix_wander.json";

	public record Area(String dimension, double x, double y, double z, int radius) {
		public Vec3 centre() {
			return new Vec3(x, y, z);
		}

		public BlockPos centreBlock() {
			return BlockPos.containing(x, y, z);
		}
	}

	/**
	 * Keys are lower-cased bot names, so get, set and clear match a bot whatever case its name is
	 * given in.
	 */
	private static final Map<String, Area> AREAS = new ConcurrentHashMap<>();

	private WanderAreas() {
	}

	private static String key(String botName) {
		return botName.toLowerCase(Locale.ROOT);
	}

	public static Area get(String botName) {
		return AREAS.get(key(botName));
	}

	public static void set(MinecraftServer server, String botName, Area area) {
		AREAS.put(key(botName), area);
		save(server);
	}

	public static boolean clear(MinecraftServer server, String botName) {
		boolean had = AREAS.remove(key(botName)) != null;
		if (had) save(server);
		return had;
	}

	public static void load(MinecraftServer server) {
		// Clearing first means a missing file leaves no areas. A parse error part-way keeps only
		// the entries read before it.
		AREAS.clear();
		Path p = server.getServerDirectory().resolve(FILE);
		if (!Files.exists(p)) return;
		try {
			JsonObject root = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : root.entrySet()) {
				JsonObject a = e.getValue().getAsJsonObject();
				// The stored radius is clamped into MIN_RADIUS..MAX_RADIUS, e.g. r=100 becomes 64
				// and r=1 becomes 3.
				AREAS.put(e.getKey(), new Area(
					a.get("dim").getAsString(),
					a.get("x").getAsDouble(), a.get("y").getAsDouble(), a.get("z").getAsDouble(),
					Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, a.get("r").getAsInt()))));
			}
		} catch (Exception ex) {
			TellaRix.LOGGER.warn("[TellaRix] Could not read {}: {}", FILE, ex.toString());
		}
	}

	private static void save(MinecraftServer server) {
		JsonObject root = new JsonObject();
		AREAS.forEach((name, a) -> {
			JsonObject o = new JsonObject();
			o.addProperty("dim", a.dimension());
			o.addProperty("x", a.x());
			o.addProperty("y", a.y());
			o.addProperty("z", a.z());
			o.addProperty("r", a.radius());
			root.add(name, o);
		});
		try {
			// The whole map is rewritten on every change. A failed write is only logged, and the
			// in-memory change stays.
			Files.writeString(server.getServerDirectory().resolve(FILE), root.toString(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			TellaRix.LOGGER.warn("[TellaRix] Could not write {}: {}", FILE, ex.toString());
		}
	}

	// ---- on-demand "preview" ring ----------------------------------------------------------

	/** One ring of particles around a proposed area, shown for a short while. */
	private record Preview(ServerLevel level, Vec3 centre, int radius, double[] ys, int startTick) {
	}

	/**
	 * Guarded by synchronizing on the list itself, in both preview and tick.
	 */
	private static final List<Preview> PREVIEWS = new ArrayList<>();

	private static final int GROW_TICKS = 20;
	private static final int HOLD_TICKS = 8 * 20;

	/**
	 * Shows a ring around the proposed area: it grows out from the centre over
	 * {@link #GROW_TICKS} ticks, holds for {@link #HOLD_TICKS} ticks and then disappears
	 * on its own. Ground heights of the full-size ring are precomputed here.
	 */
	public static void preview(ServerLevel level, Vec3 centre, int radius) {
		int points = ringPoints(radius);
		double[] ys = new double[points];
		for (int i = 0; i < points; i++) {
			double a = 2 * Math.PI * i / points;
			// Heights are sampled once at full radius, so the held ring does not rescan the ground
			// on each update.
			ys[i] = groundY(level, centre.x + Math.cos(a) * radius, centre.y, centre.z + Math.sin(a) * radius);
		}
		synchronized (PREVIEWS) {
			PREVIEWS.add(new Preview(level, centre, radius, ys, level.getServer().getTickCount()));
		}
	}

	private static int ringPoints(int radius) {
		// Six points per block of radius, kept within 24..360. Radius 3 gives 24, radius 10 gives
		// 60, and radius 64 gives 360 instead of 384.
		return Math.max(24, Math.min(360, radius * 6));
	}

	/**
	 * The ground height under {@code (x, z)}: scanning from 4 blocks above {@code y} down to
	 * 8 below, the first position with a collidable block below and an empty one at the feet,
	 * slightly raised. Falls back to {@code y} when none is found.
	 */
	private static double groundY(ServerLevel level, double x, double y, double z) {
		int bx = (int) Math.floor(x);
		int bz = (int) Math.floor(z);
		int by = (int) Math.floor(y);
		// Scanning downwards returns the highest standing spot in the 13-block window.
		for (int dy = 4; dy >= -8; dy--) {
			BlockPos feet = new BlockPos(bx, by + dy, bz);
			if (!level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
				&& level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) {
				// The 0.15 lift keeps particles just above the surface.
				return feet.getY() + 0.15;
			}
		}
		return y + 0.15;
	}

	/**
	 * Drives the growth animation and removal of every previewed ring, sending the
	 * particles to nearby players in the ring's level.
	 */
	public static void tick(MinecraftServer server) {
		int now = server.getTickCount();
		// Only update every 4 ticks.
		if ((now & 3) != 0) return;
		synchronized (PREVIEWS) {
			Iterator<Preview> it = PREVIEWS.iterator();
			while (it.hasNext()) {
				Preview p = it.next();
				int age = now - p.startTick();
				// A ring lives 20 + 160 = 180 ticks. Because updates come every 4 ticks, it goes
				// at the first update past that.
				if (age > GROW_TICKS + HOLD_TICKS) {
					it.remove();
					continue;
				}
				// Growth fraction: at age 8, frac is 0.4, so a radius-10 ring is drawn at 4. The
				// 0.5 floor avoids a zero-size ring at age 0.
				double frac = Math.min(1.0, age / (double) GROW_TICKS);
				double r = Math.max(0.5, p.radius() * frac);
				int n = p.ys().length;
				for (ServerPlayer viewer : p.level().players()) {
					// Only players within radius + 96 blocks of the centre are sent particles.
					if (viewer.position().distanceTo(p.centre()) > p.radius() + 96) continue;
					for (int i = 0; i < n; i++) {
						double a = 2 * Math.PI * i / n;
						double x = p.centre().x + Math.cos(a) * r;
						double z = p.centre().z + Math.sin(a) * r;
						// While growing, heights are rescanned at the current radius, because the
						// precomputed ones belong to the full-size ring.
						double y = frac < 1.0 ? groundY(p.level(), x, p.centre().y, z) : p.ys()[i];
						p.level().sendParticles(viewer, ParticleTypes.HAPPY_VILLAGER, true, true,
							x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
					}
					if (frac >= 1.0) {
						p.level().sendParticles(viewer, ParticleTypes.HAPPY_VILLAGER, true, true,
							p.centre().x, p.centre().y + 0.3, p.centre().z, 3, 0.15, 0.3, 0.15, 0.0);
					}
				}
			}
		}
	}
}
