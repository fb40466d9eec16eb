/*
 * Runs configured server commands when game events happen: death, kill, totem-pop and bot-spawn
 * hooks call fire, which picks the matching triggers, fills in placeholders and dispatches each
 * command. All triggers live in one shared static list and are persisted as a JSON array in
 * tellarix_when.json. load must run before add, remove or clear, because it resets the list and
 * the id counter that those methods then save back. The static depth counter and the per-tick run
 * counter, kept across calls, stop commands that set off further events from running without
 * limit.
 */
package tellarix.when;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;
import tellarix.api.TellaRixEvents;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.nick.NickManager;
import tellarix.team.TeamManager;

/**
 * Configured command reactions to game events. A trigger binds one event kind (plus an
 * optional subject filter matching a name or team) to a command line:
 * <pre>  when death        say {player} died at {x} {y} {z}</pre>
 *
 * <p>Commands run from the server's command source, with output suppressed, at the
 * subject's level and position. Nested triggering is limited to {@link #MAX_DEPTH} levels
 * and at most {@link #MAX_RUNS_PER_TICK} commands run per tick.
 */
public final class WhenTriggers {
	/**
	 * An event's id is its lower-cased constant name. parse matches that id ignoring case and
	 * returns null for unknown text, so a stored trigger with an unrecognised event is dropped on
	 * load.
	 */
	public enum Event {
		DEATH("anyone dies"),
		BOTDEATH("a bot dies"),
		PLAYERDEATH("a real player dies"),
		KILL("someone kills someone ({player} is the killer)"),
		TOTEMPOP("a bot pops a totem"),
		BOTSPAWN("a bot spawns"),
		TEAMWIPED("the last living bot of a team dies");

		public final String help;

		Event(String help) {
			this.help = help;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public static Event parse(String s) {
			for (Event e : values()) if (e.id().equalsIgnoreCase(s)) return e;
			return null;
		}
	}

	/**
	 * A null who means the trigger reacts to any subject.
	 */
	public record Trigger(int id, Event event, String who, String command) {
	}

	/**
	 * Copy-on-write iteration in fire and save works on a snapshot, so a change to the list during
	 * a pass cannot throw.
	 */
	private static final List<Trigger> TRIGGERS = new CopyOnWriteArrayList<>();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final int MAX_DEPTH = 3;
	private static final int MAX_RUNS_PER_TICK = 64;

	/**
	 * After load this is one past the highest stored id, so new ids do not collide with loaded
	 * ones.
	 */
	private static int nextId = 1;
	private static int depth;

	private WhenTriggers() {
	}

	public static void register() {
		TellaRixEvents.registerDeathListener(WhenTriggers::onDeath);
	}

	private static void onDeath(ServerPlayer victim, ServerPlayer killer) {
		if (TRIGGERS.isEmpty()) return;
		// A victim counts as a bot when it carries the tellarix tag.
		boolean bot = McCompat.tags(victim).contains("tellarix");
		fire(Event.DEATH, victim, victim, killer, null);
		fire(bot ? Event.BOTDEATH : Event.PLAYERDEATH, victim, victim, killer, null);
		// KILL is fired with the killer as subject, and only when there is a killer other than the
		// victim.
		if (killer != null && killer != victim) {
			fire(Event.KILL, killer, victim, killer, null);
		}
		if (bot) {
			TeamManager.BotTeam team = TeamManager.getTeamForMember(NickManager.realName(victim));
			if (team != null && noneAlive(victim, team)) {
				fire(Event.TEAMWIPED, victim, victim, killer, team.getName());
			}
		}
	}

	public static void totemPop(ServerPlayer bot) {
		if (!TRIGGERS.isEmpty()) fire(Event.TOTEMPOP, bot, bot, null, null);
	}

	public static void botSpawn(ServerPlayer bot) {
		if (!TRIGGERS.isEmpty()) fire(Event.BOTSPAWN, bot, bot, null, null);
	}

	/**
	 * The dying bot is skipped because it may still count as alive at this point. Names that do
	 * not resolve to a player count as not alive.
	 */
	private static boolean noneAlive(ServerPlayer dying, TeamManager.BotTeam team) {
		MinecraftServer server = dying.level().getServer();
		for (String name : team.getBotNames()) {
			ServerPlayer p = BotManager.resolvePlayerOrBotByName(server, name);
			if (p != null && p != dying && p.isAlive()) return false;
		}
		return true;
	}

	private static void fire(Event event, ServerPlayer subject, ServerPlayer victim,
							 ServerPlayer killer, String teamName) {
		MinecraftServer server = subject.level().getServer();
		// Once MAX_DEPTH nested commands are already running, further events fire nothing.
		if (server == null || depth >= MAX_DEPTH) return;
		String name = NickManager.realName(subject);
		if (teamName == null) {
			TeamManager.BotTeam t = TeamManager.getTeamForMember(name);
			teamName = t == null ? "" : t.getName();
		}
		for (Trigger t : TRIGGERS) {
			if (t.event() != event) continue;
			// The filter matches the real name, the scoreboard name or the team name, ignoring
			// case.
			if (t.who() != null && !t.who().equalsIgnoreCase(name)
				&& !t.who().equalsIgnoreCase(subject.getScoreboardName())
				&& !t.who().equalsIgnoreCase(teamName)) continue;
			// The counter restarts whenever the server tick changes. With 65 matches in one tick,
			// the 65th returns and ends this event's pass.
			if (server.getTickCount() != runsTick) {
				runsTick = server.getTickCount();
				runsThisTick = 0;
			}
			if (++runsThisTick > MAX_RUNS_PER_TICK) return;
			// Unknown killer or victim placeholders become empty. For a subject at block 10, 64,
			// -3, "say {player} died at {x} {y} {z}" becomes "say Name died at 10 64 -3".
			String cmd = t.command()
				.replace("{player}", name)
				.replace("{victim}", victim == null ? "" : victim.getScoreboardName())
				.replace("{killer}", killer == null ? "" : killer.getScoreboardName())
				.replace("{team}", teamName)
				.replace("{x}", Integer.toString(subject.getBlockX()))
				.replace("{y}", Integer.toString(subject.getBlockY()))
				.replace("{z}", Integer.toString(subject.getBlockZ()));
			CommandSourceStack src = server.createCommandSourceStack()
				.withSuppressedOutput()
				.withLevel(subject.level())
				.withPosition(subject.position());
			// Raising depth before executing lets a nested fire from this command see it. The
			// finally block restores depth even when the command throws.
			depth++;
			try {
				server.getCommands().getDispatcher().execute(cmd, src);
			} catch (Exception e) {
				TellaRix.LOGGER.warn("[TellaRix] when #{} ({}) failed: {} - {}",
					t.id(), event.id(), cmd, e.getMessage());
			} finally {
				depth--;
			}
		}
	}

	/**
	 * Starting at -1 makes the first compare in fire reset the counter.
	 */
	private static int runsTick = -1;
	private static int runsThisTick;

	// ---- storage --------------------------------------------------------------------------

	public static Trigger add(MinecraftServer server, Event event, String who, String command) {
		String cmd = command.strip();
		// A leading slash is removed because the dispatcher parses commands without one.
		if (cmd.startsWith("/")) cmd = cmd.substring(1);
		Trigger t = new Trigger(nextId++, event, who, cmd);
		TRIGGERS.add(t);
		save(server);
		return t;
	}

	public static boolean remove(MinecraftServer server, int id) {
		boolean removed = TRIGGERS.removeIf(t -> t.id() == id);
		if (removed) save(server);
		return removed;
	}

	/**
	 * Returns the number of triggers removed and saves even when there were none.
	 */
	public static int clear(MinecraftServer server) {
		int n = TRIGGERS.size();
		TRIGGERS.clear();
		save(server);
		return n;
	}

	public static List<Trigger> list() {
		// Callers get a copy, so changing it leaves the stored triggers as they are.
		return new ArrayList<>(TRIGGERS);
	}

	private static Path file(MinecraftServer server) {
		return server.getServerDirectory().resolve("tellarix_when.json");
	}

	public static void load(MinecraftServer server) {
		TRIGGERS.clear();
		nextId = 1;
		Path f = file(server);
		if (!Files.exists(f)) return;
		try {
			JsonElement root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
			for (JsonElement el : root.getAsJsonArray()) {
				JsonObject o = el.getAsJsonObject();
				Event e = Event.parse(o.get("event").getAsString());
				if (e == null) continue; // an unknown event: skip it, keep the rest
				int id = o.get("id").getAsInt();
				// A missing or JSON-null who loads as null, meaning no filter.
				String who = o.has("who") && !o.get("who").isJsonNull() ? o.get("who").getAsString() : null;
				TRIGGERS.add(new Trigger(id, e, who, o.get("command").getAsString()));
				nextId = Math.max(nextId, id + 1);
			}
		} catch (Exception e) {
			TellaRix.LOGGER.warn("[TellaRix] could not read {}: {}", f, e.toString());
		}
	}

	private static void save(MinecraftServer server) {
		JsonArray arr = new JsonArray();
		for (Trigger t : TRIGGERS) {
			JsonObject o = new JsonObject();
			o.addProperty("id", t.id());
			o.addProperty("event", t.event().id());
			if (t.who() != null) o.addProperty("who", t.who());
			o.addProperty("command", t.command());
			arr.add(o);
		}
		Path f = file(server);
		try {
			// Writing to a temporary file and then moving it over the real one means a failed
			// write leaves the previous file in place.
			Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
			Files.writeString(tmp, GSON.toJson(arr), StandardCharsets.UTF_8);
			Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			TellaRix.LOGGER.warn("[TellaRix] could not save {}: {}", f, e.toString());
		}
	}
}
