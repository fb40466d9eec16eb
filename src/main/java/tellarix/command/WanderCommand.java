package tellarix.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.i18n.VexText;
import tellarix.team.TeamManager;
import tellarix.wander.WanderAreas;

/**
 * {@code /tellarix wander <bots> <radius> [<x y z>]} — give one or more bots a wander area.
 * Centred on the position you give, or — with no position — on "here" (your position, or the bot's
 * own current spot in the console). The area is previewed when it is set.
 *
 * <p>{@link #teamNode(String)} builds the same command for every bot in a team.</p>
 */
public final class WanderCommand {
    private WanderCommand() {}

    /**
     * Only sources at gamemaster permission level or above see or run this command.
     */
    private static boolean op(CommandSourceStack s) {
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(s);
    }

    /** The full {@code wander} command node at {@code /tellarix wander …}. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The stop and show literals take no radius, so they pass -1, which apply never reads in
        // those modes. The radius is limited to 3 to 64 blocks.
        return Commands.literal("wander").requires(WanderCommand::op)
            // /tellarix wander <bots> … — bots wander around "here".
            // … stop        — turn their wandering off
            // … show        — re-display their wander area
            .then(Commands.argument("botName", BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST)
                .then(Commands.literal("stop").executes(ctx -> forBots(ctx, null, -1, Mode.STOP)))
                .then(Commands.literal("show").executes(ctx -> forBots(ctx, null, -1, Mode.SHOW)))
                .then(Commands.argument("radius", IntegerArgumentType.integer(3, 64))
                    .executes(ctx -> forBots(ctx, null, IntegerArgumentType.getInteger(ctx, "radius"), Mode.SET))
                    .then(Commands.argument("pos", Vec3Argument.vec3()).executes(ctx -> forBots(ctx,
                        Vec3Argument.getVec3(ctx, "pos"), IntegerArgumentType.getInteger(ctx, "radius"), Mode.SET)))));
    }

    /** {@code wander} as a team branch: {@code <name> <team> <radius> [<x y z>]}. */
    public static LiteralArgumentBuilder<CommandSourceStack> teamNode(String name) {
        // This is the same tree as node(), but it resolves a team name instead of a bot target.
        return Commands.literal(name).requires(WanderCommand::op)
            // <name> <team> … — every bot in a team wanders around "here".
            .then(Commands.argument("teamName", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(TeamManager.teamNames(), b))
                .then(Commands.literal("stop").executes(ctx -> forTeam(ctx, null, -1, Mode.STOP)))
                .then(Commands.literal("show").executes(ctx -> forTeam(ctx, null, -1, Mode.SHOW)))
                .then(Commands.argument("radius", IntegerArgumentType.integer(3, 64))
                    .executes(ctx -> forTeam(ctx, null, IntegerArgumentType.getInteger(ctx, "radius"), Mode.SET))
                    .then(Commands.argument("pos", Vec3Argument.vec3()).executes(ctx -> forTeam(ctx,
                        Vec3Argument.getVec3(ctx, "pos"), IntegerArgumentType.getInteger(ctx, "radius"), Mode.SET)))));
    }

    private enum Mode { SET, STOP, SHOW }

    /** Targets the wildcard-resolved bot(s). {@code pos == null} means "here" (the source or the bot). */
    private static int forBots(CommandContext<CommandSourceStack> ctx, Vec3 pos, int radius, Mode mode) {
        List<String> names = new ArrayList<>();
        // n counts the names the target resolved to. With zero there is nothing to apply, so the
        // command returns 0.
        int n = BotTargetArgument.runForEach(ctx, "botName", names::add);
        if (n == 0) {
            return 0;
        }
        return apply((CommandSourceStack) ctx.getSource(), names, pos, radius, mode, null);
    }

    /** Targets every bot in a team. {@code pos == null} means "here". */
    private static int forTeam(CommandContext<CommandSourceStack> ctx, Vec3 pos, int radius, Mode mode) {
        String teamName = StringArgumentType.getString(ctx, "teamName");
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            ctx.getSource().sendFailure(VexText.literal("[TellaRix] No team named '§e" + teamName + "§r'."));
            return 0;
        }
        // The names are copied so apply works on a list of its own.
        java.util.List<String> names = new ArrayList<>(team.getBotNames());
        if (names.isEmpty()) {
            ctx.getSource().sendFailure(VexText.literal("[TellaRix] Team §e" + team.getName() + "§r has no bots."));
            return 0;
        }
        return apply((CommandSourceStack) ctx.getSource(), names, pos, radius, mode, team.getName());
    }

    /** Sets, stops or shows the named bots' areas; a preview is drawn once per distinct area. */
    private static int apply(CommandSourceStack src, java.util.List<String> names, Vec3 pos, int radius, Mode mode, String team) {
        MinecraftServer server = src.getServer();
        // A team name wins over a count. One bot shows its name, and three bots show "3 bot(s)".
        String who = team != null ? "Team §e" + team + "§r"
            : names.size() == 1 ? "§e" + names.get(0) + "§r" : "§e" + names.size() + "§r bot(s)";

        if (mode == Mode.STOP) {
            int stopped = 0;
            for (String name : names) {
                if (WanderAreas.clear(server, name)) stopped++;
            }
            final int s = stopped;
            src.sendSuccess(() -> VexText.literal("[TellaRix] " + who + " stopped wandering (" + s + " had an area)."), false);
            // Stop reports success even when no bot had an area, so 0 stopped still returns 1.
            return Math.max(1, stopped);
        }

        if (mode == Mode.SHOW) {
            // Re-draw each bot's own fixed area (the centre saved with it), not a new one at "here".
            Set<String> shown = new HashSet<>();
            for (String name : names) {
                WanderAreas.Area a = WanderAreas.get(name);
                if (a == null) {
                    continue;
                }
                // Bots that share a dimension, centre block and radius share one key, so their
                // area is drawn once.
                String k = a.dimension() + a.centreBlock() + a.radius();
                if (!shown.add(k)) {
                    continue; // each distinct area once.
                }
                // An area whose dimension is not loaded is skipped but still counted in shown.
                ServerLevel level = levelOf(src, a.dimension());
                if (level != null) {
                    WanderAreas.preview(level, a.centre(), a.radius());
                }
            }
            if (shown.isEmpty()) {
                src.sendFailure(VexText.literal("[TellaRix] " + who + " has no wander area. Set one with §e/tellarix wander <bot> <radius>§r."));
                return 0;
            }
            // This returns the number of distinct areas, not the number of bots.
            return shown.size();
        }

        // An explicit position wins, then the player's own position. A console or non-player
        // source leaves this null, and each bot then centres on itself.
        Vec3 shared = pos != null ? pos : (src.getEntity() instanceof ServerPlayer sp ? sp.position() : null);
        Set<String> drawn = new HashSet<>();
        int set = 0;
        for (String name : names) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(name);
            // With a shared centre the bot need not be online. Without one, an offline bot has no
            // centre and is skipped.
            Vec3 centre = shared != null ? shared : (bot != null ? bot.position() : null);
            if (centre == null) {
                continue;
            }
            // bot is non-null here whenever shared is null, because the centre check above already
            // skipped that case.
            ServerLevel level = shared != null ? src.getLevel() : bot.level();
            if (!(level instanceof ServerLevel sl)) {
                continue;
            }
            // levelOf looks levels up by this same string form.
            String dim = sl.dimension().identifier().toString();
            WanderAreas.set(server, name, new WanderAreas.Area(dim, centre.x, centre.y, centre.z, radius));
            // All areas in one call have the same radius, so dimension plus centre block is enough
            // to draw each area once.
            if (drawn.add(dim + BlockPos.containing(centre))) {
                WanderAreas.preview(sl, centre, radius);
            }
            // This counts every bot given an area, including offline bots that got the shared
            // centre.
            set++;
        }

        if (set == 0) {
            src.sendFailure(VexText.literal("[TellaRix] None of those bots are online to give an area to."));
            return 0;
        }
        final int s = set;
        src.sendSuccess(() -> VexText.literal("[TellaRix] " + who + " will wander within §e" + radius + "§r blocks ("
            + s + " bot(s)). The green ring shows the area; §e/tellarix wander <bot> stop§r ends it."), false);
        return set;
    }

    /** The live level for a dimension string, or {@code null}. */
    private static ServerLevel levelOf(CommandSourceStack src, String dim) {
        // This is a linear scan over the loaded levels. It returns null when none match, for
        // example for an unloaded dimension.
        for (ServerLevel l : src.getServer().getAllLevels()) {
            if (l.dimension().identifier().toString().equals(dim)) {
                return l;
            }
        }
        return null;
    }
}
