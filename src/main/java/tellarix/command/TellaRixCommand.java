/*
 * Builds the /tellarix Brigadier command tree, hooks it into the platform's command registration,
 * and runs a per-tick step that hands gear to newly spawned bots. tree() builds one node with
 * every subcommand, lets VexLang.wrapCommands walk it, then copies its command and children onto a
 * fresh root builder, because registration takes a builder. Most leaves are made with lit(), which
 * carries the gamemaster check, while the predicate on the root shuts blocked players out of
 * everything. Handlers report through say(), and its return value becomes the command result.
 * Spawning with gear is split across two steps: queue() stores a consumer in GEAR under the bot's
 * name, and giveGear() runs it at the end of a later server tick, once that bot can be resolved.
 */
package tellarix.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.DifficultyKnobs;
import tellarix.DifficultyParams;
import tellarix.EffectiveSettings;
import tellarix.SettingsPersistence;
import tellarix.access.PlayerBlocklist;
import tellarix.bot.BotManager;
import tellarix.bot.ai.BotHide;
import tellarix.bot.ai.FollowFormation;
import tellarix.bot.loadout.RandomGearGenerator;
import tellarix.combat.CombatRecorder;
import tellarix.dialog.SettingsDialog;
import tellarix.extensions.ExtensionNotice;
import tellarix.gui.TellaRixSettingsMenu;
import tellarix.i18n.VexLang;
import tellarix.i18n.VexText;
import tellarix.kit.KitCli;
import tellarix.kit.KitManager;
import tellarix.kit.KitPotion;
import tellarix.march.TeamMarch;
import tellarix.march.TeamMine;
import tellarix.march.TeamSurround;
import tellarix.name.NamePoolStorage;
import tellarix.net.SettingsNet;
import tellarix.nick.NickCli;
import tellarix.nick.SkinStorage;
import tellarix.nick.TeamSkinCli;
import tellarix.nullsys.NullGrief;
import tellarix.panel.ControlPanel;
import tellarix.path.BotPath;
import tellarix.path.PathCli;
import tellarix.path.PathManager;
import tellarix.platform.Platform;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamCommand;
import tellarix.team.TeamCreateCli;
import tellarix.team.TeamHornSummon;
import tellarix.team.TeamManager;
import tellarix.team.TeamTargetsCli;
import tellarix.voice.VoiceLines;
import tellarix.when.WhenTriggers;

/**
 * The {@code /tellarix} command tree. A path whose work has a handler ({@code SettingsCli},
 * {@code KitCli}, {@code TeamCreateCli}, …) calls it; the rest do their work here through the
 * existing APIs. Everything needs gamemaster level except {@code team leave} and {@code language},
 * and a blocked player gets none of it.
 */
public final class TellaRixCommand {
    /**
     * Everything here is static, so instances are never made.
     */
    private TellaRixCommand() {}

    /** Gear for bots still waiting in the spawn queue, by lower-case name; given once they are in. */
    private static final Map<String, Consumer<ServerPlayer>> GEAR = new ConcurrentHashMap<>();

    /**
     * Both hooks are needed: the first puts the tree on the dispatcher, and the second is the only
     * place GEAR is drained, so without it queued gear would never be handed out.
     */
    public static void register() {
        // tree() is called inside the callback, so each registration gets node objects of its own.
        Platform.get().registerCommands(d -> d.register(tree()));
        Platform.get().onEndServerTick(TellaRixCommand::giveGear);
    }

    /** The whole tree, built anew on each call, with every command run in its source's language. */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // A blocked player fails this predicate on the root, so the whole tree is hidden from them
        // and refused, including the parts that skip the gamemaster check.
        Predicate<CommandSourceStack> allowed = s -> !PlayerBlocklist.isBlocked(s);
        // The tree is built into a real node, not left as a builder, so that VexLang.wrapCommands
        // below can walk the finished nodes.
        LiteralCommandNode<CommandSourceStack> built = Commands.literal("tellarix").requires(allowed)
            .executes(c -> say(c.getSource(), 1, "TellaRix " + Platform.get().modVersion() + "."))
            .then(settings(false))
            .then(toggle("tag", "tags", false, "on", "off"))
            .then(difficulty())
            .then(lit("teamdifficulty").then(team().then(lit("preset").then(preset()
                .executes(c -> preset(c.getSource(), s(c, "team"), s(c, "preset")))))))
            .then(lit("teamplaystyle").then(team().then(word("style", s -> lower(BotSettings.PlayStyle.values()))
                .executes(TellaRixCommand::teamPlayStyle))))
            .then(spawn())
            .then(lit("kill").then(bots().executes(c -> forBots(c, "removed", n -> BotManager.removeBot(c.getSource().getServer(), n)))))
            .then(lit("attack")
                .then(lit("stop").then(bots().executes(c -> forBots(c, "stopped attacking", BotManager::clearAttackTarget))))
                .then(word("target", TellaRixCommand::players).then(bots().executes(c -> known(c, "target") == null ? 0
                    : forBots(c, "attacking §e" + s(c, "target") + "§r", n -> BotManager.setAttackTarget(n, s(c, "target")))))))
            .then(lit("follow").then(bots()
                .then(lit("stop").executes(c -> forBots(c, "stopped following", BotManager::clearFollowTarget)))
                .then(word("player", TellaRixCommand::players).executes(c -> follow(c, "none", 0))
                    .then(formation().executes(c -> follow(c, s(c, "formation"), 0))
                        .then(Commands.argument("size", IntegerArgumentType.integer(1))
                            .executes(c -> follow(c, s(c, "formation"), IntegerArgumentType.getInteger(c, "size"))))))))
            .then(lit("goto").then(march(bots().then(lit("stop").executes(c -> forBots(c, "stopped", TeamMarch::stopSolo))),
                (c, d) -> forBots(c, "on the way", n -> TeamMarch.startSolo(n, d, dim(c.getSource()), TeamMarch.Arrival.hold())))))
            .then(lit("hide").then(bots().executes(c -> hide(c, true)).then(lit("stop").executes(c -> hide(c, false)))))
            .then(lit("record")
                .then(lit("start").executes(c -> record(c.getSource(), true, null))
                    .then(word("focus", TellaRixCommand::players).executes(c -> record(c.getSource(), true, s(c, "focus")))))
                .then(lit("stop").executes(c -> record(c.getSource(), false, null))))
            .then(WanderCommand.node())
            .then(teams())
            .then(lit("createkit").then(Commands.argument("name", StringArgumentType.word()).executes(TellaRixCommand::createKit)))
            .then(lit("givekit").then(lit("list").executes(c -> KitCli.listKits(c.getSource(), c.getSource().getServer())))
                .then(lit("random").then(kits(c -> randomKits(c.getSource(), s(c, "kits"))))
                    .then(lit("team").then(team().then(kits(c -> KitCli.giveRandomToTeam(c.getSource(),
                        c.getSource().getServer(), s(c, "team"), s(c, "kits")))))))
                .then(kit()
                    .then(lit("all").executes(c -> KitCli.giveToAll(c.getSource(), c.getSource().getServer(), s(c, "kit"))))
                    .then(lit("team").then(team().executes(c -> KitCli.giveToTeam(c.getSource(),
                        c.getSource().getServer(), s(c, "team"), s(c, "kit")))))
                    .then(word("player", TellaRixCommand::players).executes(c -> KitCli.giveToPlayer(c.getSource(),
                        c.getSource().getServer(), s(c, "kit"), s(c, "player"))))))
            .then(lit("deletekit").then(lit("list").executes(c -> KitCli.listKits(c.getSource(), c.getSource().getServer())))
                .then(kit().executes(c -> KitCli.deleteKit(c.getSource(), c.getSource().getServer(), s(c, "kit")))))
            .then(lit("kitsettings").then(kit().executes(c -> kitEnder(c, "show"))
                .then(lit("addenderchest").executes(c -> kitEnder(c, "save")))
                .then(lit("removeenderchest").executes(c -> kitEnder(c, "remove")))))
            .then(lit("updatekit").then(kit().executes(c -> KitCli.updateKit(c.getSource(), c.getSource().getServer(), s(c, "kit")))
                .then(Commands.argument("ender", BoolArgumentType.bool()).executes(c -> KitCli.updateKit(c.getSource(),
                    c.getSource().getServer(), s(c, "kit"), BoolArgumentType.getBool(c, "ender"))))))
            .then(lit("kitid").then(kit().executes(c -> KitCli.getKitId(c.getSource(), c.getSource().getServer(), s(c, "kit")))))
            .then(lit("givekitid")
                .then(lit("all").then(kitId(c -> KitCli.giveAllKitId(c.getSource(), c.getSource().getServer(), s(c, "id")))))
                .then(lit("team").then(team().then(kitId(c -> KitCli.giveTeamKitId(c.getSource(),
                    c.getSource().getServer(), s(c, "team"), s(c, "id"))))))
                .then(kitId(c -> KitCli.giveKitId(c.getSource(), c.getSource().getServer(), s(c, "id")))))
            .then(lit("kitpotion").then(kit().executes(c -> !KitManager.exists(c.getSource().getServer(), s(c, "kit"))
                ? say(c.getSource(), 0, "Kit '§e" + s(c, "kit") + "§r' not found. Run §e/tellarix givekit list§r.")
                : give(c.getSource(), KitPotion.create(s(c, "kit")), "a §e" + s(c, "kit") + "§r kit potion"))))
            .then(lit("lootchest").executes(c -> give(c.getSource(), RandomGearGenerator.makeLootChestItem(), "an §6FFA Loot Chest§r")))
            .then(path())
            .then(lit("nick").then(word("target", TellaRixCommand::players).then(Commands.argument("name", StringArgumentType.word())
                .executes(c -> NickCli.nick(c.getSource(), s(c, "target"), s(c, "name"), null))
                .then(word("skin", s -> SkinStorage.list(s.getServer()))
                    .executes(c -> NickCli.nick(c.getSource(), s(c, "target"), s(c, "name"), s(c, "skin")))))))
            .then(lit("unnick").then(word("target", TellaRixCommand::players).executes(c -> NickCli.stop(c.getSource(), s(c, "target")))))
            .then(when())
            .then(lit("voicelines").executes(c -> {
                    // The second argument false keeps this report from being broadcast to other
                    // operators.
                    c.getSource().sendSuccess(() -> VexText.literal(VoiceLines.describe(c.getSource().getServer())), false);
                    return 1;
                })
                .then(lit("reload").executes(c -> {
                    CommandSourceStack src = c.getSource();
                    // Each message the reload produces is sent as a success through say; the
                    // command returns 1 whatever those messages say.
                    VoiceLines.reload(src.getServer(), msg -> say(src, 1, msg));
                    return 1;
                })))
            .then(Commands.literal("language").then(word("language", s -> {
                    // A new list is made so that adding "auto" does not change the collection
                    // VexLang.codes() returns.
                    List<String> codes = new ArrayList<>(VexLang.codes());
                    codes.add("auto");
                    return codes;
                }).executes(TellaRixCommand::language)))
            .then(lit("panel").executes(c -> panel(c.getSource(), 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                    .executes(c -> panel(c.getSource(), IntegerArgumentType.getInteger(c, "count")))))
            .then(lit("extensions").executes(c -> {
                ExtensionNotice.send(c.getSource());
                return 1;
            }))
            .build();
        // This runs before the children are copied onto the new root, so the copied children are
        // the nodes after wrapping.
        VexLang.wrapCommands(built);
        // The command is read from built after wrapping, so the root's bare /tellarix gets
        // whatever wrapCommands left there; the same predicate is set again because a builder does
        // not carry over the node's requirement.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("tellarix").requires(allowed).executes(built.getCommand());
        // The child node objects are shared, not rebuilt, so the wrapped executors and
        // requirements stay as they are.
        built.getChildren().forEach(root::then);
        return root;
    }

    // ── shapes ──────────────────────────────────────────────────────────────

    private static boolean op(CommandSourceStack s) {
        // LEVEL_GAMEMASTERS is permission level 2; the check builds a fresh predicate and tests it
        // on each call.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(s);
    }

    /** A literal only gamemasters see. */
    private static LiteralArgumentBuilder<CommandSourceStack> lit(String name) {
        // Because the requirement sits on the literal, a non-op gets no suggestion for it and
        // cannot run anything beneath it.
        return Commands.literal(name).requires(TellaRixCommand::op);
    }

    /**
     * Suggestions only: options is evaluated against the source on each completion request, but
     * any value of the type is accepted, and the handlers do the checking.
     */
    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> arg(String name, ArgumentType<T> type,
                                                                         Function<CommandSourceStack, Iterable<String>> options) {
        return Commands.argument(name, type).suggests((c, b) -> SharedSuggestionProvider.suggest(options.apply(c.getSource()), b));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name,
                                                                            Function<CommandSourceStack, Iterable<String>> options) {
        // StringArgumentType.word() reads one unquoted word, so names with spaces cannot be given
        // here.
        return arg(name, StringArgumentType.word(), options);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> team() {
        // Team names are only suggested; a name that doesn't exist is caught later by team(src,
        // name), which reports it.
        return word("team", s -> TeamManager.teamNames());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> kit() {
        // The kit list is read from the server at suggestion time, so new kits show up without
        // re-registering.
        return word("kit", s -> KitManager.list(s.getServer()));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> bots() {
        // The argument type comes from BotTargetArgument.target(), which may be the platform's
        // replacement form, so the value is read back as a String by name and not through a typed
        // getter.
        return Commands.argument("bots", BotTargetArgument.target()).suggests(BotTargetArgument.SUGGEST);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> formation() {
        // The formation word is passed through as typed; the receivers decide what a name that
        // isn't known means.
        return word("formation", s -> FollowFormation.names());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> preset() {
        // Suggested as lower-case enum names; preset() upper-cases the input again before looking
        // it up.
        return word("preset", s -> lower(BotSettings.Difficulty.values()));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> kits(com.mojang.brigadier.Command<CommandSourceStack> run) {
        // A greedy string takes the rest of the line, so this argument must stay last; the raw
        // text is split by KitCli.parseKitList or KitCli.giveRandomToTeam.
        return arg("kits", StringArgumentType.greedyString(), s -> KitManager.list(s.getServer())).executes(run);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> kitId(com.mojang.brigadier.Command<CommandSourceStack> run) {
        // A greedy argument, so a kit id may contain spaces; it is handed on unparsed.
        return Commands.argument("id", StringArgumentType.greedyString()).executes(run);
    }

    /** {@code <name> <value>}: one setting set through SettingsCli under a name of its own. */
    private static LiteralArgumentBuilder<CommandSourceStack> toggle(String name, String key, boolean forTeam, String... values) {
        // The literal name and the settings key may differ (e.g. "tag" sets "tags"), and the
        // suggested values are a hint only, since SettingsCli.apply gets whatever word was typed.
        return lit(name).then(word("value", s -> Arrays.asList(values)).executes(c -> SettingsCli.apply(c.getSource(),
            scope(c, forTeam), key, s(c, "value"))));
    }

    /** {@code settings [list | <setting> [<value…>]]}, global or for the {@code team} argument. */
    private static LiteralArgumentBuilder<CommandSourceStack> settings(boolean forTeam) {
        // With forTeam true, scope() reads the "team" argument from the context, so settings(true)
        // only works when attached below team(); the value is greedy to allow values with spaces.
        return lit("settings").executes(c -> openSettings(c.getSource(), scope(c, forTeam)))
            .then(lit("list").executes(c -> SettingsCli.listAll(c.getSource(), scope(c, forTeam))))
            .then(Commands.argument("setting", StringArgumentType.word())
                .suggests((c, b) -> SettingsCli.suggestSettings(c.getSource(), b))
                .executes(c -> SettingsCli.showOne(c.getSource(), scope(c, forTeam), s(c, "setting")))
                .then(Commands.argument("value", StringArgumentType.greedyString())
                    .suggests((c, b) -> SettingsCli.suggestValues(c.getSource(), b, s(c, "setting")))
                    .executes(c -> SettingsCli.apply(c.getSource(), scope(c, forTeam), s(c, "setting"), s(c, "value")))));
    }

    /** {@code <pos> | <player>} after a goto; {@code run} gets the destination. */
    private static <B extends ArgumentBuilder<CommandSourceStack, B>> B march(B node,
            ToIntBiFunction<CommandContext<CommandSourceStack>, TeamMarch.Destination> run) {
        // Adds both branches to node and returns the same builder so it can be chained; the player
        // branch stops with 0 when known() finds nobody online, and so run is never called with a
        // missing player.
        return node.then(Commands.argument("pos", Vec3Argument.vec3())
                .executes(c -> run.applyAsInt(c, TeamMarch.Destination.at(Vec3Argument.getVec3(c, "pos")))))
            .then(word("player", TellaRixCommand::players)
                .executes(c -> known(c, "player") == null ? 0 : run.applyAsInt(c, TeamMarch.Destination.following(s(c, "player")))));
    }

    // ── settings, difficulty ────────────────────────────────────────────────

    private static GameplaySettingsScope scope(CommandContext<CommandSourceStack> c, boolean forTeam) {
        // A team scope carries only the typed name; whether that team exists is checked later
        // through scope.teamExists().
        return forTeam ? GameplaySettingsScope.forTeam(s(c, "team")) : GameplaySettingsScope.global();
    }

    /**
     * The settings screen: the client mod's panel when the player has it, else the dialog (global)
     * or the chest menu (team). The console gets the list.
     */
    private static int openSettings(CommandSourceStack src, GameplaySettingsScope scope) {
        // From the console, or when the team scope names no existing team, the settings are listed
        // as text and no screen is opened.
        ServerPlayer p = src.getPlayer();
        if (p == null || !scope.teamExists()) return SettingsCli.listAll(src, scope);
        // SettingsNet.send returning true means the client mod's panel took over, so neither
        // fallback screen is opened.
        if (SettingsNet.send(p, scope.teamName())) return 1;
        // The global scope gets the dialog; a team scope gets the chest menu bound to that team's
        // name.
        if (!scope.isTeamScope()) SettingsDialog.openCategories(p);
        else p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new TellaRixSettingsMenu(id, inv, scope.teamName()),
            Component.literal("TellaRix Settings")));
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> difficulty() {
        // Three branches: list shows every knob with its current value, preset applies a whole
        // preset, and <knob> <value> changes a single knob.
        return lit("difficulty")
            .then(lit("list").executes(c -> {
                StringBuilder sb = new StringBuilder("Difficulty knobs (§e/tellarix difficulty <knob> <value>§r):");
                // Each line shows the knob's key, its label and its current value from
                // BotSettings.difficultyParams, in DifficultyKnobs.ALL order.
                for (DifficultyKnobs.Knob k : DifficultyKnobs.ALL)
                    sb.append("\n  §e").append(k.key()).append("§r ").append(k.label()).append(": §f")
                        .append(k.shown(BotSettings.difficultyParams));
                return say(c.getSource(), 1, sb.toString());
            }))
            .then(lit("preset").then(preset().executes(c -> preset(c.getSource(), null, s(c, "preset")))))
            .then(word("knob", s -> DifficultyKnobs.ALL.stream().map(DifficultyKnobs.Knob::key).toList())
                .then(Commands.argument("value", StringArgumentType.greedyString()).executes(c -> {
                    // byKey returns null for an unknown key, and that case is reported before any
                    // change is made.
                    DifficultyKnobs.Knob k = DifficultyKnobs.byKey(s(c, "knob"));
                    if (k == null) return say(c.getSource(), 0, "Unknown knob '§e" + s(c, "knob") + "§r'. See §e/tellarix difficulty list§r.");
                    try {
                        // set parses the value and changes the live params; a value it rejects
                        // throws IllegalArgumentException, whose message is shown as is and
                        // nothing is saved.
                        String shown = DifficultyKnobs.set(BotSettings.difficultyParams, k, s(c, "value"));
                        return changed(c.getSource(), k.label() + " is now §e" + shown + "§r.");
                    } catch (IllegalArgumentException e) {
                        return say(c.getSource(), 0, e.getMessage());
                    }
                })));
    }

    /** A difficulty preset for everyone ({@code team} null) or for one team. */
    private static int preset(CommandSourceStack src, String teamName, String raw) {
        // parse upper-cases the input, so "normal" looks up NORMAL; if the enum has no such
        // constant the result is null, and the failure lists the valid names.
        BotSettings.Difficulty d = parse(BotSettings.Difficulty.class, raw);
        if (d == null) return say(src, 0, "Unknown difficulty '§e" + raw + "§r'. Try: "
            + String.join(", ", lower(BotSettings.Difficulty.values())) + ".");
        // A null teamName is how difficulty preset reaches this method, as opposed to
        // teamdifficulty.
        if (teamName == null) {
            BotSettings.difficulty = d;
            // The params are rebuilt from the preset, so any knob changed earlier through
            // difficulty <knob> is overwritten.
            BotSettings.difficultyParams = DifficultyParams.forPreset(d);
            return changed(src, "Difficulty is now §e" + raw.toLowerCase(Locale.ROOT) + "§r.");
        }
        TeamManager.BotTeam t = team(src, teamName);
        if (t == null) return 0;
        t.difficulty = d;
        // Only this team's copy changes; the global difficulty is left as it is.
        t.difficultyParams = DifficultyParams.forPreset(d);
        return changed(src, "Team §e" + t.getName() + "§r difficulty is now §e" + raw.toLowerCase(Locale.ROOT) + "§r.");
    }

    /** Every bot of the team gets the play style. */
    private static int teamPlayStyle(CommandContext<CommandSourceStack> c) {
        // The result is the number of bots in the team, not 1, so a caller sees how many were
        // changed.
        CommandSourceStack src = c.getSource();
        BotSettings.PlayStyle style = parse(BotSettings.PlayStyle.class, s(c, "style"));
        if (style == null) return say(src, 0, "Unknown play style '§e" + s(c, "style") + "§r'. Try: "
            + String.join(", ", lower(BotSettings.PlayStyle.values())) + ".");
        TeamManager.BotTeam t = team(src, s(c, "team"));
        if (t == null) return 0;
        // An empty team is refused, so reindexPlayStyles is not run for nothing.
        if (t.getBotNames().isEmpty()) return say(src, 0, "Team §e" + t.getName() + "§r has no bots.");
        // Styles are keyed by bot name and overwrite any earlier style those bots had.
        for (String bot : t.getBotNames()) BotSettings.playStyles.put(bot, style);
        // Runs after all the puts, so the index is rebuilt once with the whole team in it.
        BotSettings.reindexPlayStyles();
        // changed() saves and clears the cache; its return of 1 is ignored in favour of the bot
        // count.
        changed(src, "Team §e" + t.getName() + "§r plays §e" + s(c, "style").toLowerCase(Locale.ROOT) + "§r.");
        return t.getBotNames().size();
    }

    /** Saves and drops the cached per-bot settings after a change, and says so. */
    private static int changed(CommandSourceStack src, String msg) {
        // Saving comes first, then the cache is cleared so the next read of per-bot settings picks
        // up the change.
        SettingsPersistence.save(src.getServer());
        EffectiveSettings.invalidate();
        return say(src, 1, msg);
    }

    // ── bots ────────────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<CommandSourceStack> spawn() {
        // A kit can only be given after both a name and a position, because the gear argument is
        // attached only under name then pos.
        return lit("spawn").executes(c -> spawn(c, null, null, null))
            .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> spawn(c, null, Vec3Argument.getVec3(c, "pos"), null)))
            .then(Commands.argument("name", StringArgumentType.word()).executes(c -> spawn(c, s(c, "name"), null, null))
                .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> spawn(c, s(c, "name"), Vec3Argument.getVec3(c, "pos"), null))
                    .then(gear().executes(c -> spawn(c, s(c, "name"), Vec3Argument.getVec3(c, "pos"), s(c, "kit"))))));
    }

    /** A kit name or {@code randomgear}. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> gear() {
        // "randomgear" is added to the real kit names; gear(src, kit, cfg) checks for it
        // case-insensitively.
        return word("kit", s -> {
            List<String> kits = new ArrayList<>(KitManager.list(s.getServer()));
            kits.add("randomgear");
            return kits;
        });
    }

    /**
     * A null kit gives a null gear, which simply means no gear; a non-null kit with a null gear
     * means gear() has already reported a refusal, so nothing is queued.
     */
    private static int spawn(CommandContext<CommandSourceStack> c, String name, Vec3 pos, String kit) {
        CommandSourceStack src = c.getSource();
        Consumer<ServerPlayer> gear = gear(src, kit, BotSettings.randomGearConfig);
        if (kit != null && gear == null) return 0;
        // The global name pool and, through gear, the global random gear config are used;
        // massSpawn uses the team's own.
        String n = queue(src, name, pos, BotSettings.namePool, gear);
        return n == null ? 0 : say(src, 1, "Spawning §e" + n + "§r.");
    }

    /** {@code team <team> massspawn <amount> <kit|randomgear>}: new bots that join the team. */
    private static int massSpawn(CommandContext<CommandSourceStack> c) {
        // Here the kit argument is always present, so a null gear means either the team is missing
        // (team() has said so) or gear() refused; both return 0.
        CommandSourceStack src = c.getSource();
        TeamManager.BotTeam t = team(src, s(c, "team"));
        Consumer<ServerPlayer> gear = t == null ? null : gear(src, s(c, "kit"), t.randomGearConfig);
        if (gear == null) return 0;
        List<String> added = new ArrayList<>();
        // Each bot is queued at the source's position under a name from the team's pool; the loop
        // stops at the first refusal, so an amount of 5 whose third queue fails adds 2 bots and
        // reports the failure for the third.
        for (int i = IntegerArgumentType.getInteger(c, "amount"); i > 0; i--) {
            String n = queue(src, null, null, t.namePool, gear);
            if (n == null) break;
            added.add(n);
        }
        if (added.isEmpty()) return 0;
        // LinkedHashSet keeps the current roster order, puts the new names after it and drops any
        // duplicate before the roster is replaced.
        Set<String> roster = new LinkedHashSet<>(t.getBotNames());
        roster.addAll(added);
        TeamManager.setTeamBots(t.getName(), roster);
        // Saved once after the whole roster change, not once per bot.
        SettingsPersistence.save(src.getServer());
        return say(src, added.size(), "Spawning §e" + added.size() + "§r bot(s) into team §e" + t.getName() + "§r.");
    }

    /** What a new bot is given once it is in (a kit or random gear); null for no kit or after a refusal. */
    private static Consumer<ServerPlayer> gear(CommandSourceStack src, String kit, RandomGearGenerator.Config cfg) {
        // No kit is not a refusal, so nothing is said.
        if (kit == null) return null;
        // Every kit spawn, random gear included, is gated on advancedSpawn.
        if (!BotSettings.advancedSpawn) {
            say(src, 0, "Spawning with a kit is off. Turn it on with §e/tellarix settings advancedspawn on§r.");
            return null;
        }
        // populateFfaChest works on any Container, so the bot's inventory is cleared and then
        // filled with chestStacks random stacks in random slots; cfg is captured by reference, so
        // a change to that config before the bot arrives is what the bot gets.
        if (kit.equalsIgnoreCase("randomgear"))
            return b -> RandomGearGenerator.populateFfaChest(b.getInventory(), b.level().registryAccess(), cfg, new Random());
        MinecraftServer server = src.getServer();
        // The kit is checked to exist now, but given only when the bot is in; the server reference
        // is captured for that later call.
        if (KitManager.exists(server, kit)) return b -> KitManager.give(server, b, kit);
        say(src, 0, "Kit '§e" + kit + "§r' not found. Run §e/tellarix givekit list§r.");
        return null;
    }

    /** Queues one bot at {@code pos} (the source's spot when null); its name, or null after saying why not. */
    private static String queue(CommandSourceStack src, String name, Vec3 pos, String pool, Consumer<ServerPlayer> gear) {
        MinecraftServer server = src.getServer();
        // Without a name, the next name is drawn from the given pool.
        String n = name != null ? name : NamePoolStorage.nextName(server, pool);
        // Without a position, the bot spawns where the source is, and it faces the source entity's
        // yaw and pitch, or 0 and 0 for a source with no entity such as the console.
        Vec3 at = pos != null ? pos : src.getPosition();
        Entity e = src.getEntity();
        // Any refusal from queueSpawn gets the same message, whatever the cause.
        if (!BotManager.queueSpawn(server, n, at.x, at.y, at.z, e == null ? 0 : e.getYRot(), e == null ? 0 : e.getXRot(), dim(src))) {
            say(src, 0, "Can't spawn '§e" + n + "§r': a bot name is 3-16 letters, digits or _ and not taken.");
            return null;
        }
        // Stored under the lower-case name; queueing the same name again replaces the earlier
        // gear. Without gear no entry is made.
        if (gear != null) GEAR.put(n.toLowerCase(Locale.ROOT), gear);
        return n;
    }

    /** Hands queued bots their gear once they are in the game. */
    private static void giveGear(MinecraftServer server) {
        // Runs at the end of every server tick, so the empty case returns without walking the map.
        if (GEAR.isEmpty()) return;
        GEAR.entrySet().removeIf(e -> {
            // Names that are no longer tracked (the spawn failed or the bot was removed) are
            // dropped without their gear.
            if (!BotManager.isTrackedBotName(e.getKey())) return true;
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, e.getKey());
            // A tracked bot that can't be resolved yet keeps its entry for a later tick; a
            // resolved one gets its gear once and then leaves the map.
            if (bot != null) e.getValue().accept(bot);
            return bot != null;
        });
    }

    /** Runs {@code perBot} for each bot of the {@code bots} argument and reports "N bot(s) {@code what}". */
    private static int forBots(CommandContext<CommandSourceStack> c, String what, Consumer<String> perBot) {
        // runForEach has already sent the no-match failure, so 0 returns without a second message.
        int n = BotTargetArgument.runForEach(c, "bots", perBot);
        return n == 0 ? 0 : say(c.getSource(), n, "§e" + n + "§r bot(s) " + what + ".");
    }

    private static int follow(CommandContext<CommandSourceStack> c, String shape, int size) {
        // fromString yields NONE for names it doesn't know, so NONE counts as valid only when
        // "none" was actually typed; e.g. a misspelt shape gives NONE but fails this check.
        FollowFormation.Type f = FollowFormation.fromString(shape);
        if (f == FollowFormation.Type.NONE && !shape.equalsIgnoreCase("none")) return say(c.getSource(), 0,
            "Unknown formation '§e" + shape + "§r'. Try: none, " + String.join(", ", FollowFormation.names()) + ".");
        // When no size was given, size is 0 and is passed on as is.
        String target = s(c, "player");
        // The target must be online now; the follow is then set on every matched bot.
        return known(c, "player") == null ? 0
            : forBots(c, "following §e" + target + "§r", n -> BotManager.setFollowTarget(n, target, f, size));
    }

    /**
     * Matched bots that are not online are still counted in the report, but nothing is done for
     * them.
     */
    private static int hide(CommandContext<CommandSourceStack> c, boolean start) {
        MinecraftServer server = c.getSource().getServer();
        return forBots(c, start ? "hiding" : "done hiding", n -> {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, n);
            if (bot != null && start) BotHide.start(bot);
            else if (bot != null) BotHide.stop(bot);
        });
    }

    /** Starts recording combat, around {@code focus} when it is given, or stops and writes it. */
    private static int record(CommandSourceStack src, boolean start, String focus) {
        // The POV recorders, when the platform has them, are stopped before the combat log is
        // written.
        if (!start) {
            Platform.get().povRecorder().ifPresent(Platform.PovRecorder::stopAll);
            // stop returns null when nothing was recorded, or a text beginning with "ERROR: " that
            // is shown as a failure; anything else is the file that was written.
            String file = CombatRecorder.stop(src.getServer());
            return file == null ? say(src, 0, "Nothing was recorded.")
                : say(src, file.startsWith("ERROR: ") ? 0 : 1, "Combat recording: §e" + file + "§r.");
        }
        // The start time is taken from the wall clock; a POV recording is started only when a
        // focus player was given.
        CombatRecorder.start(focus, System.currentTimeMillis());
        if (focus != null) Platform.get().povRecorder().ifPresent(r -> r.start(focus));
        return say(src, 1, "Recording combat" + (focus != null ? " around §e" + focus + "§r" : "")
            + ". §e/tellarix record stop§r writes it to tellarix-recordings/.");
    }

    // ── teams ───────────────────────────────────────────────────────────────

    /** {@code team …}: the roster editor, wander, leave, and everything under {@code team <team>}. */
    private static LiteralArgumentBuilder<CommandSourceStack> teams() {
        // The "team" literal itself has no gamemaster requirement, so leave is open to every
        // non-blocked player, while the siblings built with lit(), and team() through its
        // requires(op), need op.
        return Commands.literal("team")
            .then(Commands.literal("leave").executes(TellaRixCommand::leave))
            .then(WanderCommand.teamNode("wander"))
            .then(lit("skins").executes(c -> TeamSkinCli.list(c.getSource())))
            .then(lit("create").then(team().executes(c -> TeamCreateCli.show(c.getSource(), s(c, "team")))
                .then(roster("addbot", TeamCreateCli::addBot, true))
                .then(roster("removebot", TeamCreateCli::removeBot, true))
                .then(roster("addplayer", TeamCreateCli::addPlayer, false))
                .then(roster("removeplayer", TeamCreateCli::removePlayer, false))
                .then(lit("clearbots").executes(c -> TeamCreateCli.clearBots(c.getSource(), s(c, "team"))))
                .then(lit("clearplayers").executes(c -> TeamCreateCli.clearPlayers(c.getSource(), s(c, "team"))))
                .then(lit("clear").executes(c -> TeamCreateCli.clearRoster(c.getSource(), s(c, "team"))))))
            .then(team().requires(TellaRixCommand::op)
                .then(settings(true))
                .then(toggle("spread-out", "spread-out", true, "true", "false"))
                .then(lit("members").then(lit("remove").then(word("player", s -> players(s))
                    .executes(c -> TeamCreateCli.removePlayer(c.getSource(), s(c, "team"), s(c, "player"))))))
                .then(targets())
                .then(lit("revenge").then(word("value", s -> List.of("on", "off", "toggle"))
                    .executes(c -> TeamTargetsCli.setRevenge(c.getSource(), s(c, "team"), s(c, "value")))))
                .then(orders())
                .then(lit("skin").then(lit("clear").executes(c -> TeamSkinCli.clear(c.getSource(), s(c, "team"))))
                    .then(word("skin", s -> SkinStorage.list(s.getServer(), "tellarix_teamskins"))
                        .executes(c -> TeamSkinCli.set(c.getSource(), s(c, "team"), s(c, "skin")))))
                .then(lit("massspawn").then(Commands.argument("amount", IntegerArgumentType.integer(1))
                    .then(gear().executes(TellaRixCommand::massSpawn))))
                .then(march(lit("goto").then(lit("stop").executes(c -> stopped(c, TeamMarch.stop(s(c, "team")) != null, "marching"))),
                    TellaRixCommand::teamGoto))
                .then(lit("mine").then(lit("stop").executes(c -> stopped(c, TeamMine.stop(s(c, "team")) != null, "mining")))
                    .then(Commands.argument("from", Vec3Argument.vec3()).then(Commands.argument("to", Vec3Argument.vec3())
                        .executes(TellaRixCommand::mine))))
                .then(lit("surround").then(lit("stop").executes(c -> stopped(c, TeamSurround.stop(s(c, "team")) != null, "surrounding")))
                    .then(word("player", TellaRixCommand::players).executes(c -> surround(c, TeamSurround.DEFAULT_RADIUS, TeamSurround.DEFAULT_ENGAGE))
                        .then(Commands.argument("radius", DoubleArgumentType.doubleArg(TeamSurround.MIN_RADIUS, TeamSurround.MAX_RADIUS))
                            .executes(c -> surround(c, DoubleArgumentType.getDouble(c, "radius"), TeamSurround.DEFAULT_ENGAGE))
                            .then(Commands.argument("engage", DoubleArgumentType.doubleArg(0))
                                .executes(c -> surround(c, DoubleArgumentType.getDouble(c, "radius"), DoubleArgumentType.getDouble(c, "engage")))))))
                .then(lit("grief").then(lit("stop").executes(c -> stopped(c, NullGrief.stop(c.getSource().getServer(), s(c, "team")) > 0, "griefing")))
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(1)).then(Commands.argument("tnt", IntegerArgumentType.integer(0))
                        .executes(c -> grief(c, false))
                        .then(Commands.argument("fire", BoolArgumentType.bool()).executes(c -> grief(c, BoolArgumentType.getBool(c, "fire"))))))));
    }

    /** {@code roster <team> <word> <name>} of the roster editor; bots or online players suggested. */
    private static LiteralArgumentBuilder<CommandSourceStack> roster(String name, Handler3 run, boolean bots) {
        // bots picks the suggestion source, bot names or online humans; the team name is read from
        // the enclosing create <team> argument.
        return lit(name).then(Commands.argument("name", StringArgumentType.word())
            .suggests((c, b) -> bots ? TeamCreateCli.suggestBots(c.getSource(), b) : TeamCreateCli.suggestOnlineHumans(c.getSource(), b))
            .executes(c -> run.run(c.getSource(), s(c, "team"), s(c, "name"))));
    }

    /** A handler taking the source, the team and one more word. */
    private interface Handler3 {
        /**
         * Lets the roster and target handlers be passed as method references with one signature.
         */
        int run(CommandSourceStack src, String team, String arg);
    }

    /** {@code targets …} of a team. */
    private static LiteralArgumentBuilder<CommandSourceStack> targets() {
        // Bare targets shows the team's current targets; mode takes a word that TeamTargetsCli
        // validates.
        return lit("targets").executes(c -> TeamTargetsCli.show(c.getSource(), s(c, "team")))
            .then(lit("mode").then(Commands.argument("mode", StringArgumentType.word())
                .suggests((c, b) -> TeamTargetsCli.suggestModes(c.getSource(), b))
                .executes(c -> TeamTargetsCli.setMode(c.getSource(), s(c, "team"), s(c, "mode")))))
            .then(target("add", TeamTargetsCli::addTarget, false))
            .then(target("remove", TeamTargetsCli::removeTarget, false))
            .then(target("addteam", TeamTargetsCli::addTargetTeam, true))
            .then(target("removeteam", TeamTargetsCli::removeTargetTeam, true))
            .then(lit("clear").executes(c -> TeamTargetsCli.clearTargets(c.getSource(), s(c, "team"))))
            .then(lit("clearteams").executes(c -> TeamTargetsCli.clearTargetTeams(c.getSource(), s(c, "team"))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> target(String name, Handler3 run, boolean teams) {
        // With teams true the suggestions are the other teams; otherwise they are the players this
        // team may attack. Both read the team from the context.
        return lit(name).then(Commands.argument("name", StringArgumentType.word())
            .suggests((c, b) -> teams ? TeamTargetsCli.suggestOtherTeams(c.getSource(), b, s(c, "team"))
                : TeamTargetsCli.suggestAttackablePlayers(c.getSource(), b, s(c, "team")))
            .executes(c -> run.run(c.getSource(), s(c, "team"), s(c, "name"))));
    }

    /** {@code orders …}: the team's battle orders (TeamCommand). */
    private static LiteralArgumentBuilder<CommandSourceStack> orders() {
        // orders is kept in a variable so the loop below can add the toggle literals to it before
        // it is returned.
        LiteralArgumentBuilder<CommandSourceStack> orders = lit("orders").executes(c -> TeamCommand.show(c.getSource(), s(c, "team")))
            .then(lit("formation").then(formation().executes(c -> TeamCommand.setFormation(c.getSource(), s(c, "team"), s(c, "formation"), 0))
                .then(Commands.argument("size", IntegerArgumentType.integer(1)).executes(c -> TeamCommand.setFormation(c.getSource(),
                    s(c, "team"), s(c, "formation"), IntegerArgumentType.getInteger(c, "size"))))))
            .then(lit("boss").then(lit("clear").executes(c -> TeamCommand.setBoss(c.getSource(), s(c, "team"), null)))
                .then(Commands.argument("bot", StringArgumentType.word()).suggests((c, b) -> TeamCreateCli.suggestBots(c.getSource(), b))
                    .executes(c -> TeamCommand.setBoss(c.getSource(), s(c, "team"), s(c, "bot")))))
            .then(lit("horn").then(lit("clear").executes(c -> TeamCommand.clearHorn(c.getSource(), s(c, "team"))))
                .then(lit("blow").executes(c -> TeamCommand.blowHornNow(c.getSource(), s(c, "team"))))
                .then(word("player", TellaRixCommand::players).then(word("variant", s -> {
                        // A copy is made so that adding "any" does not change
                        // TeamHornSummon.VARIANTS.
                        List<String> v = new ArrayList<>(TeamHornSummon.VARIANTS);
                        v.add("any");
                        return v;
                    }).executes(c -> TeamCommand.setHorn(c.getSource(), s(c, "team"), s(c, "player"), s(c, "variant"), null))
                    .then(formation().executes(c -> TeamCommand.setHorn(c.getSource(), s(c, "team"), s(c, "player"),
                        s(c, "variant"), s(c, "formation")))))));
        // Each key becomes a literal taking a bool; the loop variable is captured per iteration,
        // so each executor passes its own key.
        for (String key : List.of("protectboss", "focusbosstarget", "followboss", "maintainformation", "retreatwhenlow"))
            orders.then(lit(key).then(Commands.argument("value", BoolArgumentType.bool())
                .executes(c -> TeamCommand.setToggle(c.getSource(), s(c, "team"), key, BoolArgumentType.getBool(c, "value")))));
        return orders;
    }

    /**
     * The march uses the team's saved formation and size and holds position on arrival.
     */
    private static int teamGoto(CommandContext<CommandSourceStack> c, TeamMarch.Destination d) {
        TeamManager.BotTeam t = team(c.getSource(), s(c, "team"));
        if (t == null) return 0;
        if (t.getBotNames().isEmpty()) return say(c.getSource(), 0, "Team §e" + t.getName() + "§r has no bots.");
        TeamMarch.start(t, d, dim(c.getSource()), t.tactics.formation, t.tactics.formationSize, TeamMarch.Arrival.hold());
        return say(c.getSource(), 1, "Team §e" + t.getName() + "§r is on the way.");
    }

    private static int mine(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        TeamManager.BotTeam t = team(src, s(c, "team"));
        if (t == null) return 0;
        // BlockPos.containing floors each coordinate, so 1.7 and 1.2 fall in the same block.
        BlockPos a = BlockPos.containing(Vec3Argument.getVec3(c, "from")), b = BlockPos.containing(Vec3Argument.getVec3(c, "to"));
        // Both corners are inclusive: from (0,0,0) to (2,1,3) gives 3 × 2 × 4 = 24; the first
        // factor is cast to long so the whole product is computed in long.
        long volume = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getY() - b.getY()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1);
        // Boxes over TeamMine.MAX_BLOCKS are refused before any mining starts.
        if (volume > TeamMine.MAX_BLOCKS) return say(src, 0, "That is §e" + volume + "§r blocks; the most is §e" + TeamMine.MAX_BLOCKS + "§r.");
        // The running player's UUID is passed, or null from the console.
        TeamMine.start(t.getName(), src.getLevel(), a, b, src.getPlayer() == null ? null : src.getPlayer().getUUID());
        return say(src, 1, "Team §e" + t.getName() + "§r is mining §e" + volume + "§r blocks.");
    }

    /**
     * Radius and engage distance are bounded by their argument types; the defaults come from
     * TeamSurround.
     */
    private static int surround(CommandContext<CommandSourceStack> c, double radius, double engage) {
        TeamManager.BotTeam t = team(c.getSource(), s(c, "team"));
        // team() and known() each report their own failure before 0 is returned.
        if (t == null || known(c, "player") == null) return 0;
        TeamSurround.start(t.getName(), s(c, "player"), radius, engage);
        return say(c.getSource(), 1, "Team §e" + t.getName() + "§r is surrounding §e" + s(c, "player") + "§r.");
    }

    private static int grief(CommandContext<CommandSourceStack> c, boolean fire) {
        // start returns a bot count, or the NO_SUCH_TEAM sentinel for an unknown team.
        int n = NullGrief.start(c.getSource().getServer(), s(c, "team"), IntegerArgumentType.getInteger(c, "seconds"),
            IntegerArgumentType.getInteger(c, "tnt"), fire);
        if (n == NullGrief.NO_SUCH_TEAM) return say(c.getSource(), 0, "No team named '§e" + s(c, "team") + "§r'.");
        // n is returned as is, so 0, meaning no bot online, counts as a failed run.
        return say(c.getSource(), n, n == 0 ? "Team §e" + s(c, "team") + "§r has no bot online to grief with."
            : "Team §e" + s(c, "team") + "§r is griefing with §e" + n + "§r bot(s).");
    }

    /** The answer to a {@code … stop}: whether the team had that job. */
    private static int stopped(CommandContext<CommandSourceStack> c, boolean had, String job) {
        // Success counts 1, and "was not" means the team had no such job to stop.
        return say(c.getSource(), had ? 1 : 0, "Team §e" + s(c, "team") + "§r " + (had ? "stopped " : "was not ") + job + ".");
    }

    /** {@code team leave}: the player who runs it leaves their team. */
    private static int leave(CommandContext<CommandSourceStack> c) {
        // Only a player can leave; player() has reported the console case.
        ServerPlayer p = player(c.getSource());
        if (p == null) return 0;
        String name = p.getScoreboardName();
        // The team is found by the player's scoreboard name, and the change is saved straight
        // away.
        TeamManager.BotTeam t = TeamManager.getTeamForMember(name);
        if (t == null) return say(c.getSource(), 0, "You are not on a team.");
        TeamManager.removePlayerFromTeam(t.getName(), name);
        SettingsPersistence.save(c.getSource().getServer());
        return say(c.getSource(), 1, "You left team §e" + t.getName() + "§r.");
    }

    // ── kits, paths, triggers, the rest ─────────────────────────────────────

    private static int kitEnder(CommandContext<CommandSourceStack> c, String action) {
        // action is "show", "save" or "remove", matching the three kitsettings forms.
        return KitCli.kitEnderChest(c.getSource(), c.getSource().getServer(), s(c, "kit"), action);
    }

    private static int createKit(CommandContext<CommandSourceStack> c) {
        ServerPlayer p = player(c.getSource());
        if (p == null) return 0;
        MinecraftServer server = c.getSource().getServer();
        // The kit is saved from the player's inventory, and the item count is read back from what
        // was saved.
        KitManager.save(server, p, s(c, "name"), false);
        return say(c.getSource(), 1, "Saved kit §e" + s(c, "name") + "§r (§f" + KitManager.countItems(server, s(c, "name"))
            + "§r item(s)). Give it with §e/tellarix givekit " + s(c, "name") + " <player>§r.");
    }

    /** Random kits from the list for everyone online. */
    private static int randomKits(CommandSourceStack src, String raw) {
        MinecraftServer server = src.getServer();
        // A null from parseKitList means the list was refused and already reported.
        List<String> kits = KitCli.parseKitList(src, server, raw);
        if (kits == null) return 0;
        List<ServerPlayer> all = new ArrayList<>();
        // Only living players who are not spectators get a kit.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.isAlive() && !p.isSpectator()) all.add(p);
        int n = KitCli.giveRandom(src, server, all, kits, "online");
        // Targets are rebalanced only when at least one kit was given.
        if (n > 0) tellarix.team.TeamTargetBalancer.rebalanceAll(server);
        return n;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> path() {
        // Most subcommands take just a path name and go through pathCmd; remove, mode, walk,
        // assign and stop take more arguments.
        return lit("path").then(lit("list").executes(c -> PathCli.list(c.getSource())))
            .then(pathCmd("create", PathCli::create))
            .then(pathCmd("add", PathCli::add))
            .then(pathCmd("delete", PathCli::delete))
            .then(pathCmd("info", PathCli::info))
            .then(pathCmd("show", PathCli::show))
            .then(lit("remove").then(pathName().then(Commands.argument("point", IntegerArgumentType.integer(1))
                .executes(c -> PathCli.removePoint(c.getSource(), s(c, "path"), IntegerArgumentType.getInteger(c, "point"))))))
            .then(lit("mode").then(pathName().then(word("mode", s -> lower(BotPath.Mode.values()))
                .executes(c -> PathCli.mode(c.getSource(), s(c, "path"), s(c, "mode"))))))
            .then(lit("walk").then(pathName().then(word("walk", s -> lower(BotPath.Walk.values()))
                .executes(c -> PathCli.walk(c.getSource(), s(c, "path"), s(c, "walk"))))))
            .then(lit("assign").then(pathName().then(bots().executes(c -> {
                // Names are collected first so the total is known before any path is assigned.
                List<String> names = new ArrayList<>();
                if (BotTargetArgument.runForEach(c, "bots", names::add) == 0) return 0;
                for (int i = 0; i < names.size(); i++) {
                    // A single bot gets the plain path; with several, each gets its index and the
                    // total, e.g. 3 bots get 0, 1 and 2 of 3, for PathCli.spread.
                    if (names.size() == 1) PathCli.assign(c.getSource(), s(c, "path"), names.get(i));
                    else PathCli.spread(c.getSource(), s(c, "path"), names.get(i), i, names.size());
                }
                return names.size();
            }))))
            .then(lit("stop").then(bots().executes(c -> BotTargetArgument.runForEach(c, "bots", n -> PathCli.stop(c.getSource(), n)))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> pathName() {
        // Suggests the names of every path PathManager has.
        return word("path", s -> PathManager.all().stream().map(p -> p.name).toList());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> pathCmd(String name, ToIntBiFunction<CommandSourceStack, String> run) {
        // Joins a literal to a path name argument and one handler taking the source and that name.
        return lit(name).then(pathName().executes(c -> run.applyAsInt(c.getSource(), s(c, "path"))));
    }

    /** {@code when add <event> [for <who>] <command…> | remove <id> | clear | list}. */
    private static LiteralArgumentBuilder<CommandSourceStack> when() {
        // add takes an event id, optionally for <who>, then the rest of the line as the command;
        // without for, who is null.
        return lit("when")
            .then(lit("add").then(word("event", s -> Arrays.stream(WhenTriggers.Event.values()).map(WhenTriggers.Event::id).toList())
                .then(lit("for").then(Commands.argument("who", StringArgumentType.word())
                    .then(Commands.argument("command", StringArgumentType.greedyString()).executes(c -> when(c, s(c, "who"))))))
                .then(Commands.argument("command", StringArgumentType.greedyString()).executes(c -> when(c, null)))))
            .then(lit("remove").then(Commands.argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                int id = IntegerArgumentType.getInteger(c, "id");
                // remove reports whether a trigger with that id existed; clear reports how many
                // were removed.
                return WhenTriggers.remove(c.getSource().getServer(), id) ? say(c.getSource(), 1, "Removed trigger §e#" + id + "§r.")
                    : say(c.getSource(), 0, "No trigger §e#" + id + "§r.");
            })))
            .then(lit("clear").executes(c -> say(c.getSource(), 1, "Removed §e" + WhenTriggers.clear(c.getSource().getServer()) + "§r trigger(s).")))
            .then(lit("list").executes(c -> {
                StringBuilder sb = new StringBuilder("Triggers:");
                // Each trigger is shown as its id, event, its target when set, and the command.
                for (WhenTriggers.Trigger t : WhenTriggers.list())
                    sb.append("\n  §e#").append(t.id()).append("§r ").append(t.event().id())
                        .append(t.who() != null ? " for " + t.who() : "").append(": §f").append(t.command());
                // With no triggers the event ids and their help text are listed instead, so the
                // user can see what add accepts.
                if (WhenTriggers.list().isEmpty()) {
                    sb.append(" none. Events:");
                    for (WhenTriggers.Event e : WhenTriggers.Event.values()) sb.append("\n  §e").append(e.id()).append("§r ").append(e.help);
                }
                return say(c.getSource(), 1, sb.toString());
            }));
    }

    private static int when(CommandContext<CommandSourceStack> c, String who) {
        // The event word is parsed here; a null from parse is reported and nothing is added.
        WhenTriggers.Event e = WhenTriggers.Event.parse(s(c, "event"));
        if (e == null) return say(c.getSource(), 0, "Unknown event '§e" + s(c, "event") + "§r'. See §e/tellarix when list§r.");
        // The trigger, with its new id, comes back from add and is used for the report.
        WhenTriggers.Trigger t = WhenTriggers.add(c.getSource().getServer(), e, who, s(c, "command"));
        return say(c.getSource(), 1, "Added trigger §e#" + t.id() + "§r: when " + e.id() + (who != null ? " for " + who : "")
            + ", run §f" + t.command() + "§r.");
    }

    private static int language(CommandContext<CommandSourceStack> c) {
        ServerPlayer p = player(c.getSource());
        if (p == null) return 0;
        String code = s(c, "language");
        // "auto" is accepted in any case, and other codes are compared in lower case; e.g. "EN_us"
        // passes if "en_us" is a known code.
        if (!code.equalsIgnoreCase("auto") && !VexLang.codes().contains(code.toLowerCase(Locale.ROOT)))
            return say(c.getSource(), 0, "Unknown language '§e" + code + "§r'.");
        // setPick gets the code as typed, while the confirmation shows it in lower case.
        VexLang.setPick(c.getSource().getServer(), p, code);
        return say(c.getSource(), 1, "Language: §e" + code.toLowerCase(Locale.ROOT) + "§r.");
    }

    private static int panel(CommandSourceStack src, int count) {
        ServerPlayer p = player(src);
        // count is limited to 1..64 by the argument type before it reaches ControlPanel.create.
        return p == null ? 0 : give(src, ControlPanel.create(p.level(), count), "the control panel");
    }

    /** Puts the stack in the running player's inventory. */
    private static int give(CommandSourceStack src, ItemStack stack, String what) {
        ServerPlayer p = player(src);
        if (p == null) return 0;
        // When add returns false the player is told the inventory is full and the command counts
        // as failed.
        return p.getInventory().add(stack) ? say(src, 1, "You got " + what + ".") : say(src, 0, "Your inventory is full.");
    }

    // ── small helpers ───────────────────────────────────────────────────────

    /** Tells the source {@code msg} (a failure when {@code n} is 0) and returns {@code n}. */
    private static int say(CommandSourceStack src, int n, String msg) {
        // Any n above 0 is sent as a success and any other as a failure, and n is returned, so
        // handlers can return say(...) as their result.
        if (n > 0) src.sendSuccess(() -> VexText.literal("[TellaRix] " + msg), false);
        else src.sendFailure(VexText.literal("[TellaRix] " + msg));
        return n;
    }

    private static String s(CommandContext<CommandSourceStack> c, String name) {
        // Also used for the bots argument, which holds a String whichever form BotTargetArgument
        // supplies.
        return StringArgumentType.getString(c, name);
    }

    /** The player running the command, or null after saying it needs one. */
    private static ServerPlayer player(CommandSourceStack src) {
        // The failure is reported here, so callers only need to return 0 on null.
        if (src.getPlayer() == null) say(src, 0, "Must be run as a player.");
        return src.getPlayer();
    }

    private static TeamManager.BotTeam team(CommandSourceStack src, String name) {
        // Looks the team up by name and reports a missing one, so callers just return 0 on null.
        TeamManager.BotTeam t = TeamManager.get(name);
        if (t == null) say(src, 0, "No team named '§e" + name + "§r'.");
        return t;
    }

    /** The online player or bot named by the argument, or null after saying there is none. */
    private static ServerPlayer known(CommandContext<CommandSourceStack> c, String arg) {
        // Finds an online player or bot by the typed name; a miss is reported, so callers return
        // 0.
        ServerPlayer p = BotManager.resolvePlayerOrBotByName(c.getSource().getServer(), s(c, arg));
        if (p == null) say(c.getSource(), 0, "No player or bot named '§e" + s(c, arg) + "§r'.");
        return p;
    }

    /** Online players and bots, for suggestions. */
    private static List<String> players(CommandSourceStack src) {
        // Scoreboard names of everyone in the server's player list, for suggestions only.
        return src.getServer().getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
    }

    private static List<String> lower(Enum<?>[] values) {
        // Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
        return Arrays.stream(values).map(v -> v.name().toLowerCase(Locale.ROOT)).toList();
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String raw) {
        try {
            // Upper-casing with Locale.ROOT lets any casing match; an unknown name throws, and
            // that becomes null.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The source's dimension id, e.g. "minecraft:overworld". */
    private static String dim(CommandSourceStack src) {
        // The key of the source's current level, e.g. "minecraft:overworld".
        return src.getLevel().dimension().identifier().toString();
    }
}
