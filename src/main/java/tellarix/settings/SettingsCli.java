/*
 * Maps typed setting names and values onto a GameplaySettingsScope, for the global and per-team
 * settings commands and for a click-driven menu. Each setting is a SettingDef with a kind, a
 * getter that renders the current value as text and a setter that parses text and writes it.
 * SETTINGS lists them, and BY_KEY indexes every key and alias by its normalized form, so lookups
 * ignore case, hyphens and underscores. apply resolves the name and runs the setter. It then
 * either locks the field as a team override or passes a global change on to teams without one, and
 * finally persists. click reuses the same setters with values it computes, and parse errors travel
 * everywhere as IllegalArgumentException messages shown to the user.
 */
package tellarix.settings;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.i18n.VexText;
import tellarix.perf.LagMinimizer;
import tellarix.team.TeamManager;
import tellarix.util.NameTagColour;
import tellarix.util.NameTagPainter;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class SettingsCli {
    private SettingsCli() {
    }

    /**
     * Chooses which values are suggested, which "valid:" text showOne prints and how click changes
     * a setting; the actual parsing lives in each setter lambda.
     */
    private enum Kind {
        BOOL,
        ENUM,
        /**
         * Stored as an integer 0–100; the getters render it with a trailing "%", which
         * leadingNumber strips again when click steps it.
         */
        PERCENT,
        /** Free-form value (a team name) — suggestions only, not validated as an enum. */
        STRING,
        /**
         * Any numeric setting with its own parser. A parser either clamps to its range or throws,
         * and the optional rangeHint is the text showOne prints for it.
         */
        NUMBER
    }

    /**
     * getter output is what users see, and it is also what apply, seedOverridesFromDivergence and
     * click compare or parse. setter receives raw text (trimmed by apply) and throws
     * IllegalArgumentException on bad input. enumValues is null for non-enum settings and
     * otherwise feeds suggestions and click cycling.
     */
    private record SettingDef(
            String key,
            String[] aliases,
            Kind kind,
            Function<GameplaySettingsScope, String> getter,
            BiConsumer<GameplaySettingsScope, String> setter,
            String[] enumValues,
            String description,
            /** The valid values shown for a NUMBER setting; {@code null} shows "a number". */
            String rangeHint
    ) {
    }

    /** Every hand-written gameplay setting, then one key per technique from
     *  {@link TechniquesCli#settingViews}. */
    private static final List<SettingDef> SETTINGS = withTechniques(List.of(
            def("riptideanywhere", new String[]{"riptide_anywhere","dryriptide","riptide"}, Kind.BOOL,
                    s -> onOff(s.riptideAnywhere()),
                    (s, v) -> s.setRiptideAnywhere(parseBool(v, s.riptideAnywhere())),
                    null, "Riptide without rain/water (Trident Mace on dry ground)"),
            def("equiparmor", new String[]{"equip_armor","armor"}, Kind.BOOL,
                    s -> onOff(s.equipArmor()),
                    (s, v) -> s.setEquipArmor(parseBool(v, s.equipArmor())),
                    null, "Auto-equip better armour from inventory"),
            def("revengemode", new String[]{"revenge","revenge_mode"}, Kind.BOOL,
                    s -> onOff(s.revengeMode()),
                    (s, v) -> s.setRevengeMode(parseBool(v, s.revengeMode())),
                    null, "Retaliate when a player hits the bot"),
            def("bunnyhop", new String[]{"bunny_hop","bhop"}, Kind.ENUM,
                    s -> s.bunnyHopMode().name().toLowerCase(Locale.ROOT),
                    (s, v) -> s.setBunnyHopMode(parseEnum(v, BotSettings.BunnyHopMode.class, "bunnyhop")),
                    enumNames(BotSettings.BunnyHopMode.class), "Sprint-jump: off, on, smart"),
            def("retreat", new String[]{"retreattoheal","heal"}, Kind.BOOL,
                    s -> onOff(s.retreat()),
                    (s, v) -> s.setRetreat(parseBool(v, s.retreat())),
                    null, "Flee combat to eat when HP is low"),
            def("retreattohealthreshold",
                    new String[]{"healthreshold", "retreathearts", "healhearts"},
                    Kind.NUMBER,
                    s -> hearts(s.retreatHealthHearts()),
                    (s, v) -> s.setRetreatHealthHearts(parseHearts(v)),
                    null, "Hearts left at which the bot retreats to heal (0.5–10, default 4)"),
            def("targetplayers", new String[]{"target_players","players"}, Kind.BOOL,
                    s -> onOff(s.targetPlayers()),
                    (s, v) -> { s.setTargetPlayers(parseBool(v, s.targetPlayers())); s.reconcileAutoTarget(); },
                    null, "Auto-target includes real players"),
            def("autotarget", new String[]{"auto_target"}, Kind.BOOL,
                    s -> onOff(s.autoTarget()),
                    (s, v) -> {
                        // A "toggle" is resolved against the current autoTarget, so toggling while
                        // it is on yields false and skips the check below.
                        boolean next = parseBool(v, s.autoTarget());
                        // Switching auto-target on with none of the three target kinds enabled is
                        // refused. Switching it off never hits this check.
                        if (next && !s.targetPlayers() && !s.targetBots() && !s.targetMobs()) {
                            // The message reaches the user through apply's catch, or becomes
                            // click's return text. For a team caught in a global cascade, it
                            // simply keeps that team out of the change.
                            throw new IllegalArgumentException(
                                    "Enable targetplayers, targetbots, or targetmobs first.");
                        }
                        // Stored only after the check passes, so a refused value leaves autoTarget
                        // as it was.
                        s.setAutoTarget(next);
                    },
                    null, "Hunt automatically when no team directive"),
            def("targetbots", new String[]{"target_bots","bots"}, Kind.BOOL,
                    s -> onOff(s.targetBots()),
                    (s, v) -> { s.setTargetBots(parseBool(v, s.targetBots())); s.reconcileAutoTarget(); },
                    null, "Auto-target includes other VexBots"),
            def("targetmobs", new String[]{"target_mobs","mobs"}, Kind.BOOL,
                    s -> onOff(s.targetMobs()),
                    (s, v) -> { s.setTargetMobs(parseBool(v, s.targetMobs())); s.reconcileAutoTarget(); },
                    null, "Auto-target includes hostile mobs"),
            def("usepotions", new String[]{"potions","use_potions"}, Kind.BOOL,
                    s -> onOff(s.usePotions()),
                    (s, v) -> s.setUsePotions(parseBool(v, s.usePotions())),
                    null, "Pot up, re-pot, splash heal when low"),
            def("carting", new String[]{"usecarting","use_carting","tntcarting"}, Kind.BOOL,
                    s -> onOff(s.useCarting()),
                    (s, v) -> s.setUseCarting(parseBool(v, s.useCarting())),
                    null, "TNT minecart PvP when items are available"),
            def("stats", new String[]{"telemetry","livestats"}, Kind.BOOL,
                    s -> onOff(s.statsEnabled()),
                    (s, v) -> s.setStatsEnabled(parseBool(v, s.statsEnabled())),
                    null, "Anonymous usage stats for the public TellaRix stats page (stats.example/tellarix/stats): bots online, kills, deaths, damage, blocks, armour, totems, teams, command and add-on names, the most-used bot names. Never player names, UUIDs, IPs, coordinates or chat. Global, ON by default"),
            def("attackrange", new String[]{"attack_range","reach","meleerange","melee_range"}, Kind.NUMBER,
                    s -> String.format(Locale.ROOT, "%.2f", s.attackRange())
                            + (Math.abs(s.attackRange() - 3.0) < 1e-6 ? " (vanilla)" : ""),
                    (s, v) -> s.setAttackRange(parseAttackRange(v)),
                    null, "Melee reach in blocks (1.0–6.0, default 3.0 = vanilla; \"default\" resets it)",
                    "1.0–6.0 (blocks), or \"default\""),
            def("bridgemode", new String[]{"bridge_mode","bridge","bridging"}, Kind.ENUM,
                    s -> s.bridgeMode().name().toLowerCase(Locale.ROOT),
                    (s, v) -> s.setBridgeMode(parseBridgeMode(v)),
                    new String[]{"ninja", "god", "moonwalk"},
                    "How bots bridge a gap: ninja (crouch backwards, safest), god (sprint forwards, fast), moonwalk (sideways)"),
            def("wander", new String[]{"wanderwhenidle","wander_when_idle"}, Kind.BOOL,
                    s -> onOff(s.wanderWhenIdle()),
                    (s, v) -> s.setWanderWhenIdle(parseBool(v, s.wanderWhenIdle())),
                    null, "Idle bots live within 10 blocks of where they started: stroll, visit beds, crafting tables and chests, go into houses and stand around in groups. /tellarix wander <bot> <radius> gives a bot its own area"),
            def("ignorecreative", new String[]{"ignore_creative","creative"}, Kind.BOOL,
                    s -> onOff(s.ignoreCreative()),
                    (s, v) -> s.setIgnoreCreative(parseBool(v, s.ignoreCreative())),
                    null, "Do not attack creative-mode players"),
            def("gamelogs", new String[]{"gamelog","logs","logging","loglevel","log_level"}, Kind.ENUM,
                    s -> s.gameLogs().name().toLowerCase(Locale.ROOT),
                    (s, v) -> s.setGameLogs(parseGameLogs(v, s.gameLogs())),
                    new String[]{"detailed", "brief", "simple"},
                    "How much TellaRix writes to the server log: detailed (the play-by-play — every step of a regear, a status line per bot every 5s), brief (one line per thing that actually happens — the default), simple (warnings and errors only). Warnings and errors always show, whatever this is set to (GLOBAL)"),
            def("botdontleave", new String[]{"dontleave","keepbots","persistbots","botspersist"}, Kind.BOOL,
                    s -> onOff(s.botDontLeave()),
                    (s, v) -> s.setBotDontLeave(parseBool(v, s.botDontLeave())),
                    null, "Bots survive a world restart — gear, position and health are saved on exit and restored on the next start (GLOBAL, applies to every bot)"),
            def("botadvancements", new String[]{"bot_advancements","advancements"}, Kind.BOOL,
                    s -> onOff(s.botAdvancements()),
                    (s, v) -> s.setBotAdvancements(parseBool(v, s.botAdvancements())),
                    null, "Bots earn advancements like players (GLOBAL). Default OFF: each bot item swap re-checked ~1,300 advancement criteria — a big share of the server tick with many bots"),
            def("lagminimizer", new String[]{"lag_minimizer","lagminimiser","antilag","lagreducer"}, Kind.BOOL,
                    s -> onOff(s.lagMinimizer()),
                    (s, v) -> s.setLagMinimizer(parseBool(v, s.lagMinimizer())),
                    null, "Lag Minimizer (GLOBAL). Always on: when TellaRix is lagging the server, bots that no player is fighting or watching think less often, so your own fights stay smooth. Does nothing while the server keeps up"),
            def("botlocatorbar", new String[]{"locatorbar","botwaypoints","locator","botsonlocatorbar"}, Kind.BOOL,
                    s -> onOff(s.botLocatorBar()),
                    (s, v) -> s.setBotLocatorBar(parseBool(v, s.botLocatorBar())),
                    null, "Bots show on players' locator bars (GLOBAL). Default OFF: a crowd of bots fills the bar and their waypoint updates are the biggest share of what a player near bots is sent"),
            def("botspawnmobs", new String[]{"bot_spawn_mobs","botsspawnmobs","botmobspawning"}, Kind.BOOL,
                    s -> onOff(s.botSpawnMobs()),
                    (s, v) -> s.setBotSpawnMobs(parseBool(v, s.botSpawnMobs())),
                    null, "Mobs spawn around bots like around players (GLOBAL, default ON — bots keep mob farms running). OFF = only real players make mobs spawn: much cheaper with many bots"),
            def("witherdeatheffect", new String[]{"wither_death_effect","witherdeath","deathsound","witherdeathsound"}, Kind.BOOL,
                    s -> onOff(s.witherDeathEffect()),
                    (s, v) -> s.setWitherDeathEffect(parseBool(v, s.witherDeathEffect())),
                    null, "Play the wither 'released' roar when any player dies, bot or human (GLOBAL, default OFF). Uses vanilla's own wither sound, so nothing is needed on the client. Every player online hears it, in every dimension — the Nether and the End hear an Overworld death. A mass kill plays it once, not once a bot"),
            def("botsimulationdistance", new String[]{"bot_simulation_distance","botsimdistance","botsimdist","botchunkradius"}, Kind.NUMBER,
                    s -> s.botSimulationDistance() == 0 ? "0 (server's)"
                            : s.botSimulationDistance() + " chunks",
                    (s, v) -> s.setBotSimulationDistance((int) Math.round(parseRange(v, 0.0, 32.0,
                            "botsimulationdistance", "chunks"))),
                    null, "How many chunks around each bot keep ticking (GLOBAL, default 4; real players keep the server's simulation distance). Lower = much cheaper with many bots, most of all spread-out ones. §e0§r = the server's distance",
                    "0–32 (chunks)"),
            def("spawnspertick", new String[]{"spawns_per_tick","spawnrate","spawn_rate","massspawnrate"}, Kind.NUMBER,
                    s -> s.spawnsPerTick() == 0 ? "0 (automatic)"
                            : s.spawnsPerTick() + " a tick",
                    (s, v) -> s.setSpawnsPerTick((int) Math.round(parseRange(v, 0, 20, "spawnspertick", "a tick"))),
                    null, "How many bots a mass spawn puts into the world per tick (GLOBAL, default 0 = automatic). Placing a bot is the expensive half of a join, so this is what decides whether a big wave arrives smoothly or as one lag spike. §e0§r = start at 3 a tick (1000 bots in about 17s) and follow the server's tick time up or down; pin a number to override that",
                    "0–20 (bots a tick)"),
            def("enderpearl", new String[]{"useenderpearl","use_ender_pearl","pearl"}, Kind.BOOL,
                    s -> onOff(s.useEnderPearl()),
                    (s, v) -> s.setUseEnderPearl(parseBool(v, s.useEnderPearl())),
                    null, "Pearl away instead of retreating on foot when low HP"),
            def("pearlchasing", new String[]{"pearlchase","chasepearl","offensivepearl"}, Kind.BOOL,
                    s -> onOff(s.pearlChasing()),
                    (s, v) -> s.setPearlChasing(parseBool(v, s.pearlChasing())),
                    null, "Pearl toward the target to close distance (pearl chasing)"),
            def("botleaveondeath", new String[]{"leaveondeath", "leaveonkill", "removeondeath", "kickondeath"}, Kind.BOOL,
                    s -> onOff(s.botLeaveOnDeath()),
                    (s, v) -> s.setBotLeaveOnDeath(parseBool(v, s.botLeaveOnDeath())),
                    null, "Bot disconnects when killed (off = it respawns and keeps playing)"),
            def("kitpotiondosplash", new String[]{"kitpotionsplash", "splashkit", "kitsplash"}, Kind.BOOL,
                    s -> onOff(s.kitPotionDoSplash()),
                    (s, v) -> s.setKitPotionDoSplash(parseBool(v, s.kitPotionDoSplash())),
                    null, "Throw Kit Potions as splashes — everyone in range gets the kit (off = right-click restocks you)"),
            def("gotomining", new String[]{"gotomine","gotodig","marchmining"}, Kind.BOOL,
                    s -> onOff(s.gotoMining()),
                    (s, v) -> s.setGotoMining(parseBool(v, s.gotoMining())),
                    null, "/tellarix goto and team goto mine through blocks in the way (off = walk, climb and swim only)"),
            def("advancedspawn", new String[]{"kitspawn","spawnwithkit","advspawn"}, Kind.BOOL,
                    s -> onOff(s.advancedSpawn()),
                    (s, v) -> s.setAdvancedSpawn(parseBool(v, s.advancedSpawn())),
                    null, "Enable /tellarix spawn <name> <pos> <kit> and /tellarix team <team> massspawn <amount> <kit|randomgear>"),
            def("silent", new String[]{"silentcommands","quiet","nomessages"}, Kind.BOOL,
                    s -> onOff(s.silentCommands()),
                    (s, v) -> s.setSilentCommands(parseBool(v, s.silentCommands())),
                    null, "Suppress TellaRix command confirmation messages, and the §ejoined the game§r line when a bot joins (a mass spawn no longer buries chat). Players are unaffected"),
            def("orbitalstrike", new String[]{"orbital","osc","orbitalstrikecannon"}, Kind.BOOL,
                    s -> onOff(s.useOrbitalStrike()),
                    (s, v) -> s.setUseOrbitalStrike(parseBool(v, s.useOrbitalStrike())),
                    null, "§cVERY DESTRUCTIVE§r — bots FIRE an Orbital Strike Cannon rod if their kit has one. Works with both OSC datapacks (ExampleAuthor's, and Orbital Strike Cannon Datapack & Mod: Nuke, Stab, Law-Nuke, Wither Nuke, Arrow Shot, Wolf Rod). Nukes are fired from 32+ blocks and the bot runs from the strike"),
            def("buildup", new String[]{"scaffold","scaffolding","towerup"}, Kind.BOOL,
                    s -> onOff(s.useScaffolding()),
                    (s, v) -> s.setUseScaffolding(parseBool(v, s.useScaffolding())),
                    null, "Bots build to elevated targets that built/flew up (never to wind-charge launches)"),
            def("nametagcolour", new String[]{"nametagcolor","namecolour","namecolor","tagcolour","tagcolor"}, Kind.ENUM,
                    s -> s.nameTagColour(),
                    (s, v) -> s.setNameTagColour(NameTagColour.parse(v)),
                    NameTagColour.suggestions(),
                    "Colour of the floating nametag: a colour name (red, teal, crimson, lavender …) or none"),
            def("pearlcatchtype", new String[]{"pearlcatch_type","pearltype","catchtype"}, Kind.ENUM,
                    s -> s.pearlCatchType().name().toLowerCase(Locale.ROOT),
                    (s, v) -> s.setPearlCatchType(parsePearlCatchType(v)),
                    new String[]{"smart", "standard", "higher", "instant", "angle"},
                    "Which pearl catch the bot does. §esmart§r is the default and picking anything else is NOT RECOMMENDED — smart chooses per situation and will beat a fixed choice: right on top of you and grounded it uses standard, far out it uses angle and hands the descent to the spear dash, and the rest of the time it uses higher for the most height. The fixed ones: standard = straight up, pearl then charge. higher = charge its own feet first, then throw at the PEAK of that launch. instant = charge in the offhand, both throws back to back, for finishing someone low. angle = aim at them instead of straight up, landing out over them. Wall catches are automatic in all of them"),
            def("chorusescape", new String[]{"chorus","chorusfruit","chorusteleport"}, Kind.BOOL,
                    s -> onOff(s.chorusEscape()),
                    (s, v) -> s.setChorusEscape(parseBool(v, s.chorusEscape())),
                    null, "Bots trapped in a cobweb and boxed in eat a chorus fruit (if they have one) to teleport out"),
            def("fireescape", new String[]{"firebucket","escapefire","lavaescape","waterdouse"}, Kind.BOOL,
                    s -> onOff(s.fireEscape()),
                    (s, v) -> s.setFireEscape(parseBool(v, s.fireEscape())),
                    null, "Burning bots with no Fire Resistance water-bucket their own feet to douse, then take the water back (default off)"),
            def("enderchestregear", new String[]{"enderregear","ender_chest_regear","echestregear"}, Kind.BOOL,
                    s -> onOff(s.enderChestRegear()),
                    (s, v) -> s.setEnderChestRegear(parseBool(v, s.enderChestRegear())),
                    null, "Regear out of the ENDER CHEST, the way it is done on an SMP: pearl away, put the chest down beside itself, take the shulker out, restock from it, put the shulker back and take the chest with it. It waits for room before opening anything and breaks off if the opponent closes in. Needs an ender chest in the bag and a useful shulker inside it. Default ON"),
            def("shulkersteal", new String[]{"stealshulker","shulker_steal","raidshulker"}, Kind.BOOL,
                    s -> onOff(s.shulkerSteal()),
                    (s, v) -> s.setShulkerSteal(parseBool(v, s.shulkerSteal())),
                    null, "Bots mine an opponent's placed shulker box mid-resupply and take the drop"),
            def("webescape", new String[]{"web_escape","cobwebescape","escapecobwebs"}, Kind.BOOL,
                    s -> onOff(s.webEscape()),
                    (s, v) -> s.setWebEscape(parseBool(v, s.webEscape())),
                    null, "Webbed bots escape: water bucket first, then ender pearl, then mining (head-only webs pearl out)"),
            def("waterbucketclutch", new String[]{"waterbucketcluch","water_bucket_clutch","mlgclutch","waterclutch"}, Kind.BOOL,
                    s -> onOff(s.waterBucketClutch()),
                    (s, v) -> s.setWaterBucketClutch(parseBool(v, s.waterBucketClutch())),
                    null, "Falling bots do a water-bucket MLG clutch to negate fall damage (difficulty 'clutch' sets the success rate)"),
            def("usebows", new String[]{"bows","usebow","bowing"}, Kind.BOOL,
                    s -> onOff(s.useBows()),
                    (s, v) -> s.setUseBows(parseBool(v, s.useBows())),
                    null, "Bot may bow/crossbow a FAR target instead of chasing (cart PvP flame-bow unaffected)"),
            def("cartdoctrine", new String[]{"cart_doctrine","cartrule","cartplay"}, Kind.ENUM,
                    s -> s.cartDoctrine().name().toLowerCase(Locale.ROOT),
                    (s, v) -> s.setCartDoctrine(parseEnum(v, BotSettings.CartDoctrine.class, "cartdoctrine")),
                    enumNames(BotSettings.CartDoctrine.class),
                    "How the bot decides WHEN to cart. §erelentless§r (default) carts whenever the cooldown is up — the long-standing behaviour. Every cart TECHNIQUE (block cart, offhand cart, distance-scaled insta-cart, arrow-miss recovery, two-crossbow chains) runs in both modes. §eguide§r adds expert cart DOCTRINE on top: melee is the primary weapon and carts open a health gap or take the kill — it will not cart from sword range with no HP lead, leaves an exchange at 7 hearts, and keeps a wider self-blast distance as its health falls"),
            def("healing", new String[]{"healingmode","healing_mode","healstyle"}, Kind.ENUM,
                    s -> s.healingMode().name().toLowerCase(Locale.ROOT),
                    (s, v) -> s.setHealingMode(parseEnum(v, BotSettings.HealingMode.class, "healing")),
                    enumNames(BotSettings.HealingMode.class),
                    "How a bot heals under pressure. §eadvanced§r (default) BUYS the gap first: a short 10-12 block pearl, or a web on the opponent, or a knockback hit to shove them off — then eats. §eold§r is the long-standing behaviour: break off and run to eat, which hands the opponent a free window"),
            def("offhand", new String[]{"prefer","offhandpref","offhand_preference"}, Kind.ENUM,
                    s -> s.offhandPreference().name().toLowerCase(Locale.ROOT),
                    (s, v) -> s.setOffhandPreference(parseEnum(v, BotSettings.OffhandPreference.class, "offhand")),
                    enumNames(BotSettings.OffhandPreference.class),
                    "What the bot keeps in its off-hand. §eauto§r (default) is the old kit-dependent rule — a pure-sword bot shields while healthy and totems low down, every other kit totems always — which is why the off-hand looked inconsistent as gear changed. §etotem§r and §eshield§r are explicit and ignore the kit; §eshield§r still swaps to a totem at §eoffhandtotemhearts§r (default 4 hearts)"),
            def("offhandtotemhearts", new String[]{"offhand_totem_hearts","totemhearts"}, Kind.NUMBER,
                    s -> hearts(s.offhandTotemHearts()),
                    (s, v) -> s.setOffhandTotemHearts(parseHearts(v)),
                    null, "Health, in HEARTS, at which an explicit §eshield§r off-hand preference gives way to a totem. Ignored under §eauto§r and §etotem§r"),
            def("strafeincombo", new String[]{"strafe_in_combo","combostrafe"}, Kind.BOOL,
                    s -> onOff(s.strafeInCombo()),
                    (s, v) -> s.setStrafeInCombo(parseBool(v, s.strafeInCombo())),
                    null, "Keep strafing while comboing instead of standing square to the target. Realism — a human never stops moving mid-combo. Default ON"),
            def("buildupminheight", new String[]{"buildup_min_height","towerminheight","buildupheight"}, Kind.NUMBER,
                    s -> String.valueOf(s.buildUpMinHeight()),
                    (s, v) -> s.setBuildUpMinHeight(parseRange(v, 1, 32, "buildupminheight", "blocks")),
                    null, "How far ABOVE the bot a target must be before buildup towers at it (1-32, default 4). Lower it and bots tower at someone standing on a single block",
                    "1–32 (blocks)"),
            def("botping", new String[]{"bot_ping","bot-ping","ping","latency"}, Kind.NUMBER,
                    s -> s.botPing() + " ms",
                    (s, v) -> s.setBotPing((int) Math.round(parseRange(v, 0, 5000, "botping", "ms"))),
                    null, "The ping bots show in the tab list, in milliseconds (0-5000, default 0). Only what the tab list shows - the bots do not play any slower",
                    "0–5000 (ms)"),
            def("placeblocksmoving", new String[]{"place_blocks_moving","placeblockswhilemoving","jumpplace","blockhop"}, Kind.BOOL,
                    s -> onOff(s.placeBlocksMoving()),
                    (s, v) -> s.setPlaceBlocksMoving(parseBool(v, s.placeBlocksMoving())),
                    null, "On a long run to its target (over 20 blocks) the bot sprint-jumps and places a block where each jump lands, lands on it and jumps off it — until it is 7 blocks away. Uses ordinary building blocks, never obsidian, anchors or glowstone. Default OFF"),
            def("chasespread", new String[]{"chase_spread","spread"}, Kind.BOOL,
                    s -> onOff(s.chaseSpread()),
                    (s, v) -> s.setChaseSpread(parseBool(v, s.chaseSpread())),
                    null, "Bots running in on the same target spread out side by side instead of one clump — about 2 blocks apart from 17 blocks out, closing up by 7 blocks so the fight itself is unchanged. Default ON"),
            def("macetotem", new String[]{"mace_totem","macetotemguard","totemonmacedive","maceland"}, Kind.BOOL,
                    s -> onOff(s.maceTotem()),
                    (s, v) -> s.setMaceTotem(parseBool(v, s.maceTotem())),
                    null, "When someone is about to land on the bot with a mace (elytra mace, wind charge drop, a fall) and its offhand has no totem, it holds a totem in its main hand until they land. A totem already in the offhand needs nothing. Default ON"),
            def("speednojump", new String[]{"speed_no_jump","speed2nojump","nojumpspeed","speednohop"}, Kind.BOOL,
                    s -> onOff(s.speedNoJump()),
                    (s, v) -> s.setSpeedNoJump(parseBool(v, s.speedNoJump())),
                    null, "Bots with Speed II or higher run instead of sprint-jumping while chasing or following: at that speed a sprint is faster than a sprint-jump. Jumps over blocks, crits and jump resets still happen. Default ON"),
            def("doblockexplosion", new String[]{"do_block_explosion","blockexplosion","blockexplosions","explosionblockdamage"}, Kind.BOOL,
                    s -> onOff(s.doBlockExplosion()),
                    (s, v) -> s.setDoBlockExplosion(parseBool(v, s.doBlockExplosion())),
                    null, "Whether explosions someone sets off break blocks: end crystals, respawn anchors, beds and TNT. Off = they still hurt, but no block breaks and no fire. The global setting covers every real player and bot NOT on a team; a team's own setting covers its members. Default ON"),
            def("lootpackradius", new String[]{"loot_pack_radius","shulkerloot","packloot"}, Kind.NUMBER,
                    s -> String.valueOf(s.lootPackRadius()),
                    (s, v) -> s.setLootPackRadius(parseRange(v, 0, 256, "lootpackradius", "blocks")),
                    null, "How far around itself a bot must see NO enemy before it packs surplus loot into an empty shulker box instead of dropping it (0-256, default 100). §e0§r turns the packing off",
                    "0–256 (blocks)"),
            def("pickuploot", new String[]{"pickup_loot","lootpickup","takeloot","pickup"}, Kind.BOOL,
                    s -> onOff(s.pickupLoot()),
                    (s, v) -> s.setPickupLoot(parseBool(v, s.pickupLoot())),
                    null, "Bots pick items up off the ground: FFA loot runs, kill-drop hoovering, walking to a better dropped armour piece, and plain walk-over pickup. Turn it OFF and a bot takes nothing off the floor — it will not eat the items you dropped. Default ON"),
            def("hitweb", new String[]{"hit_web","knockbackweb","webhit"}, Kind.BOOL,
                    s -> onOff(s.hitWeb()),
                    (s, v) -> s.setHitWeb(parseBool(v, s.hitWeb())),
                    null, "When webbing, 50% chance to KNOCKBACK-hit the opponent then place the web where they'll land (instead of a normal web)"),
            def("panicweb", new String[]{"panic_web","panicwebbing","retreatweb"}, Kind.BOOL,
                    s -> onOff(s.panicWeb()),
                    (s, v) -> s.setPanicWeb(parseBool(v, s.panicWeb())),
                    null, "Panic webbing: a low-health bot backing off to heal webs whoever chases it within 8 blocks, about once a second, and keeps running. Needs cobwebs and usecobwebs on. Default OFF"),
            def("riptidechase", new String[]{"riptide_chase","tridentchase"}, Kind.BOOL,
                    s -> onOff(s.riptideChase()),
                    (s, v) -> s.setRiptideChase(parseBool(v, s.riptideChase())),
                    null, "A bot with a Riptide trident launches itself after a target running away, chaining launches in rain (needs rain, water or riptideanywhere). Default ON"),
            def("voicelines", new String[]{"voice_lines","voicelines","botchat","taunts"}, Kind.BOOL,
                    s -> onOff(s.voiceLines()),
                    (s, v) -> s.setVoiceLines(parseBool(v, s.voiceLines())),
                    null, "Bots play your audio clips when things happen (spawn, fight, kill, death, totem pop, heal). Put .ogg files in the tellarix_voicelines folder, then /tellarix voicelines reload. Default OFF"),
            def("voicelinedistance", new String[]{"voice_line_distance","voicedistance","voicelinerange"}, Kind.NUMBER,
                    s -> s.voiceLineDistance() + " blocks",
                    (s, v) -> s.setVoiceLineDistance((int) Math.round(parseRange(v, 4, 256, "voicelinedistance", "blocks"))),
                    null, "How far away players hear a bot's voice lines (GLOBAL, default 48)", "4–256 (blocks)"),
            def("voicelinevolume", new String[]{"voice_line_volume","voicevolume"}, Kind.PERCENT,
                    s -> s.voiceLineVolume() + "%",
                    (s, v) -> s.setVoiceLineVolume(parsePercent(v)),
                    null, "How loud bots' voice lines are (GLOBAL, 0–100%, default 100%)"),
            def("vexnav", new String[]{"vex_nav","fieldnav","navengine"}, Kind.BOOL,
                    s -> onOff(s.vexNav()),
                    (s, v) -> s.setVexNav(parseBool(v, s.vexNav())),
                    null, "VexNav pathfinding: when the straight line is blocked, bots (chasing, walking, goto) route round walls, lava, webs and drops, through doors, up ladders and vines, across gaps and through water, from shared maps built on their own CPU core. Aerial mode: an elytra bot flying in to a far target routes around what blocks the straight line. Close-range fighting is untouched. Wandering and goto always use it. Default ON"),
            def("fastshield", new String[]{"fastshieldcooldown","fast_shield_cooldown","shieldcd"}, Kind.BOOL,
                    s -> onOff(s.fastShieldCooldown()),
                    (s, v) -> s.setFastShieldCooldown(parseBool(v, s.fastShieldCooldown())),
                    null, "Shield disable cooldown 2.5s instead of 5s"),
            def("shieldcooldown", new String[]{"shield_cooldown","sheildcooldown","shieldcooldownseconds","shielddisable"}, Kind.NUMBER,
                    s -> s.shieldCooldown() < 0 ? "default" : fmt(s.shieldCooldown()) + " s",
                    (s, v) -> s.setShieldCooldown(parseShieldCooldown(v)),
                    null, "How many seconds a shield stays down after an axe (or any shield-breaking hit) disables it (0-60). 0 = the shield comes straight back up. Default = the weapon's own time (5s for an axe, 2.5s with fastshield on). Applies to bots and players",
                    "0–60 (seconds) or default"),
            def("speardash", new String[]{"use_spear_dash","spear"}, Kind.BOOL,
                    s -> onOff(s.useSpearDash()),
                    (s, v) -> s.setUseSpearDash(parseBool(v, s.useSpearDash())),
                    null, "Horizontal spear dash at wind-charge apex"),
            def("backstab", new String[]{"backstabbing","back_stab"}, Kind.BOOL,
                    s -> onOff(s.useBackstab()),
                    (s, v) -> s.setUseBackstab(parseBool(v, s.useBackstab())),
                    null, "Beat a raised shield by getting BEHIND it instead of stunning it: spear-dash past the target, turn 180° and mace their back. The easier answer to a shield. Turning this ON turns stunslam OFF — they are alternatives, and a bot cannot commit to both"),
            def("stunslam", new String[]{"stun_slam","stun"}, Kind.BOOL,
                    s -> onOff(s.useStunSlam()),
                    (s, v) -> s.setUseStunSlam(parseBool(v, s.useStunSlam())),
                    null, "Axe-disable a raised shield, then smash through it. Turning this ON turns backstab OFF — they are alternatives"),
            def("stunslamchance", new String[]{"stun_slam_chance","stunslampercent","stun_slam_percent"}, Kind.PERCENT,
                    s -> s.stunSlamChance() + "%",
                    (s, v) -> s.setStunSlamChance(parsePercent(v)),
                    null, "Stun slam attempt chance (0–100%) when stun slam is enabled"),
            def("webdrain", new String[]{"web_drain","drain"}, Kind.BOOL,
                    s -> onOff(s.useWebDrain()),
                    (s, v) -> s.setUseWebDrain(parseBool(v, s.useWebDrain())),
                    null, "Scoop a webbed target's escape water with an empty bucket"),
            def("webdrainchance", new String[]{"web_drain_chance","webdrainpercent","web_drain_percent"}, Kind.PERCENT,
                    s -> s.webDrainChance() + "%",
                    (s, v) -> s.setWebDrainChance(parsePercent(v)),
                    null, "Web drain chance (0–100%) per opportunity when web drain is enabled"),
            def("jumpresetchance", new String[]{"jump_reset_chance","jumpreset","jump_reset"}, Kind.PERCENT,
                    s -> s.jumpResetChance() + "%",
                    (s, v) -> s.setJumpResetChance(parsePercent(v)),
                    null, "Jump-reset chance (0–100%): jump before the opponent's hit to cut knockback taken"),
            def("counterstunchance", new String[]{"counter_stun_chance","counterstun","counter_stun"}, Kind.PERCENT,
                    s -> s.counterStunChance() + "%",
                    (s, v) -> s.setCounterStunChance(parsePercent(v)),
                    null, "Counter-stun chance (0–100%): fly out (jump + S) of a hard incoming hit"),
            def("shieldmacedive", new String[]{"shield_on_mace_dive","shieldmace","macedive"}, Kind.BOOL,
                    s -> onOff(s.shieldOnMaceDive()),
                    (s, v) -> s.setShieldOnMaceDive(parseBool(v, s.shieldOnMaceDive())),
                    null, "Raise shield against incoming fall attacks"),
            def("pearlcatch", new String[]{"use_pearl_catch","pearl_catch"}, Kind.BOOL,
                    s -> onOff(s.usePearlCatch()),
                    (s, v) -> s.setUsePearlCatch(parseBool(v, s.usePearlCatch())),
                    null, "Wind charge + pearl stack for bigger mace falls"),
            def("elytraglide", new String[]{"elytra_glide","glide"}, Kind.BOOL,
                    s -> onOff(s.elytraGlide()),
                    (s, v) -> s.setElytraGlide(parseBool(v, s.elytraGlide())),
                    null, "Pearl-catch glides the elytra onto far targets before smashing"),
            def("usecobwebs", new String[]{"cobwebs","use_cobwebs"}, Kind.BOOL,
                    s -> onOff(s.useCobwebs()),
                    (s, v) -> s.setUseCobwebs(parseBool(v, s.useCobwebs())),
                    null, "Place cobwebs to slow targets"),
            def("elytramace", new String[]{"useelytramace","use_elytra_mace","elytra"}, Kind.BOOL,
                    s -> onOff(s.useElytraMace()),
                    (s, v) -> s.setUseElytraMace(parseBool(v, s.useElytraMace())),
                    null, "Elytra + wind charge mace dive combo"),
            def("elytraspear", new String[]{"useelytraspear","use_elytra_spear","spearfly"}, Kind.BOOL,
                    s -> onOff(s.useElytraSpear()),
                    (s, v) -> s.setUseElytraSpear(parseBool(v, s.useElytraSpear())),
                    null, "Elytra + rocket spear charge-attack fly-through"),
            def("shulker-regear",
                    new String[]{"shulkerregear","shulker_regear","regearshulker","regear-shulker","boxregear"},
                    Kind.BOOL,
                    s -> onOff(s.shulkerRegear()),
                    (s, v) -> s.setShulkerRegear(parseBool(v, s.shulkerRegear())),
                    null, "Break off and regear from a shulker box the bot is CARRYING: retreat, place the box, take what it needs, mine the box back up. Also fires when the box holds a straight upgrade - a better armour piece than the one worn, or a totem when the bot has none - not only when a supply has run low. Off leaves the bot to fight with what it is holding, and disables the ender-chest regear with it. Default ON"),
            def("tags",
                    new String[]{"tag","nametags","nametag","prefixtags","showtags"},
                    Kind.BOOL,
                    s -> onOff(s.showTags()),
                    (s, v) -> {
                        // The flag is stored first, so the repaint that follows sees the new
                        // value.
                        s.setShowTags(parseBool(v, s.showTags()));
                        // Called on every write, even one that sets the same value again, so
                        // nametags are repainted on each tags command or click.
                        NameTagPainter.repaint();
                    },
                    null,
                    "Bold prefix tags on floating nametags: light-blue BOT on every bot, yellow DEV on the developers. Also toggled with /tellarix tag on|off. Default OFF"),
            def("spread-out",
                    new String[]{"spreadout", "spread_out", "disperse", "nozerg"},
                    Kind.BOOL,
                    s -> onOff(s.spreadOut()),
                    (s, v) -> s.setSpreadOut(parseBool(v, s.spreadOut())),
                    null,
                    "With more than 100 bots on a team, the team forms up in a rectangle behind its target while CHASING instead of collapsing into one pile. Drops the formation and fights normally the moment anyone is in contact. Per team: /tellarix team <team> spread-out true|false. Default OFF")
    ));

    /** The hand-written settings, then one key per technique whose key is not
     *  already taken. Technique aliases that clash with a taken name are dropped.
     *  Boolean techniques take on/off values, the rest one of their listed values. */
    private static List<SettingDef> withTechniques(List<SettingDef> base) {
        // Starts from the hand-written list, so those entries keep their order and come before any
        // technique in SETTINGS, listAll and entries.
        ArrayList<SettingDef> out = new ArrayList<>(base);
        // Holds the normalized form of every name already in use, the same form BY_KEY is keyed
        // by. A technique name differing only by case, "-" or "_" therefore still counts as a
        // clash.
        Set<String> taken = new HashSet<>();
        // Every hand-written key and alias is reserved before any technique is looked at, so
        // hand-written names always win over technique names.
        for (SettingDef d : base) {
            taken.add(normalize(d.key));
            for (String a : d.aliases) taken.add(normalize(a));
        }
        // Reserved so that no technique is added under this key.
        taken.add("pearlcatchglide");
        // Set.add returns false for a name already present, so a technique whose normalized key
        // collides with a hand-written name is skipped entirely, aliases and all. The same holds
        // for a clash with an earlier technique, or the reserved word. Example: a technique key
        // "Riptide_Anywhere" normalizes to riptideanywhere, which is taken, so it is not added.
        for (TechniquesCli.SettingView v : TechniquesCli.settingViews()) {
            if (!taken.add(normalize(v.key()))) continue;
            List<String> aliases = new ArrayList<>();
            // Each technique alias is kept only if its normalized form is still free, and it then
            // reserves that form for later techniques. A clashing alias is dropped while the key
            // stays.
            for (String a : v.aliases()) if (taken.add(normalize(a))) aliases.add(a);
            // A technique with no listed values is treated as an on/off switch; otherwise it
            // becomes an ENUM with its values as suggestions and cycle order.
            boolean bool = v.enumValues() == null;
            // The getter and setter lambdas capture this loop's view v and the bool flag, so each
            // definition talks to its own technique in s.techniqueConfig().
            out.add(def(v.key(), aliases.toArray(String[]::new), bool ? Kind.BOOL : Kind.ENUM,
                    s -> v.get().apply(s.techniqueConfig()),
                    (s, val) -> {
                        // For enum techniques, the typed value is lower-cased and must equal one
                        // listed option exactly. A miss throws with the full option list before
                        // anything is written.
                        if (!bool && !Arrays.asList(v.enumValues())
                                .contains(val.toLowerCase(Locale.ROOT))) {
                            throw new IllegalArgumentException("'§e" + val + "§r' is not an option. Use: "
                                    + String.join(", ", v.enumValues()) + ".");
                        }
                        // On/off techniques are stored as the text "on" or "off". parseBool gets
                        // the current state from whether the getter reads "on", which makes
                        // "toggle" flip it. Example: getter returns "on", value "toggle" gives
                        // parseBool false, so "off" is stored.
                        v.set().accept(s.techniqueConfig(), bool
                                ? onOff(parseBool(val, "on".equals(v.get().apply(s.techniqueConfig()))))
                                : val.toLowerCase(Locale.ROOT));
                    },
                    v.enumValues(),
                    v.description()));
        }
        // An immutable copy, so SETTINGS and everything built from it cannot change after class
        // initialization.
        return List.copyOf(out);
    }

    /** The category a technique key was filed under, or null when the key is not
     *  a technique. Reads the live catalogue. */
    public static String techniqueCategory(String key) {
        // Scans the technique catalogue at call time, not SETTINGS, and compares normalized forms.
        // A technique skipped by withTechniques for a name clash can still report its category
        // here, and the first matching view wins.
        for (TechniquesCli.SettingView v : TechniquesCli.settingViews()) {
            // Matching by normalized form means "Web_Drain" and "webdrain" find the same entry.
            if (normalize(v.key()).equals(normalize(key))) return v.category();
        }
        return null;
    }

    /**
     * Normalized key or alias mapped to its definition. It is filled by the static block below,
     * which must come after SETTINGS is declared because static initializers run in textual order.
     */
    private static final Map<String, SettingDef> BY_KEY = new LinkedHashMap<>();

    static {
        // Each definition is entered under its normalized key and then under every alias, so
        // resolve finds it by any of them.
        for (SettingDef def : SETTINGS) {
            BY_KEY.put(normalize(def.key), def);
            for (String alias : def.aliases) {
                // A later put replaces an earlier one under the same name. An alias identical to
                // its own key, such as voicelines, just writes the same definition twice.
                BY_KEY.put(normalize(alias), def);
            }
        }
    }

    /**
     * Only primary keys, in SETTINGS order. Aliases still resolve through BY_KEY but are never
     * offered as suggestions.
     */
    public static List<String> settingKeys() {
        return SETTINGS.stream().map(s -> s.key).toList();
    }

    public static CompletableFuture<Suggestions> suggestSettings(
            CommandSourceStack source,
            SuggestionsBuilder builder
    ) {
        // SharedSuggestionProvider.suggest keeps only the keys that match what the player has
        // typed so far.
        return SharedSuggestionProvider.suggest(settingKeys(), builder);
    }

    public static CompletableFuture<Suggestions> suggestValues(
            CommandSourceStack source,
            SuggestionsBuilder builder,
            String settingRaw
    ) {
        // An unknown or null name yields an empty suggestion list rather than an error, so tab
        // completion stays quiet while the key is mistyped.
        SettingDef def = resolve(settingRaw);
        if (def == null) {
            return builder.buildFuture();
        }
        // parseBool also accepts yes, no, enable, disable, 1 and 0; only these five are offered.
        if (def.kind == Kind.BOOL) {
            return SharedSuggestionProvider.suggest(new String[]{"on", "off", "toggle", "true", "false"}, builder);
        }
        // Quarter steps only; parsePercent takes any integer and clamps it to 0–100.
        if (def.kind == Kind.PERCENT) {
            return SharedSuggestionProvider.suggest(new String[]{"0", "25", "50", "75", "100"}, builder);
        }
        // The same six numbers are offered for every NUMBER setting. Each setting's parser then
        // clamps or rejects values outside its own range.
        if (def.kind == Kind.NUMBER) {
            // A few common values to start from; other numbers can still be typed.
            return SharedSuggestionProvider.suggest(new String[]{"2", "3", "4", "5", "6", "8"}, builder);
        }
        // The suggestions come from the live team list, so they change as teams are created or
        // removed.
        if (def.kind == Kind.STRING) {
            // A team name: suggest the teams that exist.
            return SharedSuggestionProvider.suggest(TeamManager.teamNames(), builder);
        }
        // ENUM settings offer their enumValues as given; technique enums offer their catalogue's
        // option list.
        return SharedSuggestionProvider.suggest(def.enumValues, builder);
    }

    /**
     * Prints a header, one row per setting and a usage hint, and returns the number of settings
     * listed as the command result.
     */
    public static int listAll(CommandSourceStack source, GameplaySettingsScope scope) {
        // A team scope whose team does not exist fails before anything is printed, returning 0 as
        // the command's result count.
        if (!scope.teamExists()) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
            return 0;
        }
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] Settings (" + scope.scopeLabel() + "):"),
                false
        );
        // Each value is read into a local before the message lambda is built, so the row shows the
        // value at listing time.
        for (SettingDef def : SETTINGS) {
            String current = def.getter.apply(scope);
            source.sendSuccess(
                    () -> VexText.literal("  §e" + def.key + "§r = §f" + current + " §8— " + def.description),
                    false
            );
        }
        // The usage hint differs between scopes: team scopes name the teamsettings command, and
        // the global scope names settings.
        source.sendSuccess(
                () -> VexText.literal("§8Use §e/tellarix "
                        + (scope.isTeamScope() ? "teamsettings <team> " : "settings ")
                        + "<setting> <value>§8 to change."),
                false
        );
        // With no team problem, the result is the count of settings, whatever their values.
        return SETTINGS.size();
    }

    /**
     * Shows one setting's current value and what it accepts. apply also calls this for a blank
     * value.
     */
    public static int showOne(CommandSourceStack source, GameplaySettingsScope scope, String settingRaw) {
        // Same team check as listAll, done first so an unknown team is reported even when the
        // setting name is bad too.
        if (!scope.teamExists()) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
            return 0;
        }
        // Both keys and aliases are accepted; the printed text always uses the primary key.
        SettingDef def = resolve(settingRaw);
        if (def == null) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] Unknown setting '§e" + settingRaw + "§r'. Run §e/tellarix settings list§r for all keys."));
            return 0;
        }
        // The lag minimizer shows its live status and explanation instead of a value.
        if (def.key.equals("lagminimizer")) {
            // Since resolve returns the same definition for any alias, every alias of lagminimizer
            // also ends up here and shows the status lines instead of on/off.
            source.sendSuccess(() -> VexText.literal(LagMinimizer.status()), false);
            for (String line : LagMinimizer.EXPLANATION) {
                source.sendSuccess(() -> VexText.literal(line), false);
            }
            return 1;
        }

        // Read before the options text is built. Unlike entries, this read is not guarded, so a
        // getter that throws fails the command.
        String current = def.getter.apply(scope);
        // The valid values are derived from the kind; a NUMBER setting may carry
        // its own range hint.
        String options = def.kind == Kind.BOOL ? "on, off, toggle"
                : def.kind == Kind.PERCENT ? "0–100 (percent)"
                : def.kind == Kind.NUMBER ? (def.rangeHint != null ? def.rangeHint : "a number")
                : def.kind == Kind.STRING
                ? "any team name"
                : String.join(", ", def.enumValues);
        // Prints two lines: the current value with the scope label, then the description followed
        // by the accepted values derived from the kind.
        source.sendSuccess(
                () -> VexText.literal("[TellaRix] " + scope.scopeLabel() + " §e" + def.key + "§r = §f" + current),
                false
        );
        source.sendSuccess(
                () -> VexText.literal("§8" + def.description + " — valid: " + options),
                false
        );
        return 1;
    }

    /**
     * Diff the team's resolved values against the global values and mark every
     * setting that differs as a local override of the team, so the team stops
     * following future global changes to it.
     */
    public static void seedOverridesFromDivergence(String teamName) {
        // Marks a team as overriding every setting whose value currently differs from the global
        // one, so later global changes pass it by.
        TeamManager.BotTeam team = TeamManager.get(teamName);
        // An unknown team name makes this a silent no-op.
        if (team == null) {
            return;
        }
        // Both scopes render through the same getter, so the comparison is between display
        // strings. For example, attackrange "3.00 (vanilla)" against "3.50" differs, while hearts
        // 4.0 and 4 both render as "4" and count as equal.
        GameplaySettingsScope ts = GameplaySettingsScope.forTeam(teamName);
        GameplaySettingsScope gs = GameplaySettingsScope.global();
        for (SettingDef def : SETTINGS) {
            // Any RuntimeException from either getter skips just that setting, and the loop moves
            // on to the rest.
            try {
                // Only adds marks and never clears one, so a setting already marked stays marked
                // even if it now matches the global value.
                if (!def.getter.apply(ts).equals(def.getter.apply(gs))) {
                    team.overriddenSettings.add(def.key);
                }
            } catch (RuntimeException ignored) {
                // An unreadable setting on one end must never abort seeding.
            }
        }
    }

    /**
     * Changes one setting on a scope. It returns 1 on success, or when it only shows a value or
     * the lag-minimizer status, and 0 after sending a failure message.
     */
    public static int apply(
            CommandSourceStack source,
            GameplaySettingsScope scope,
            String settingRaw,
            String valueRaw
    ) {
        // Checked before the name is resolved, so a missing team is reported even for an unknown
        // setting.
        if (!scope.teamExists()) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] No team named '§e" + scope.teamName() + "§r'."));
            return 0;
        }
        // May be null; the lag-minimizer branch below guards for that itself before the null check
        // that follows it.
        SettingDef def = resolve(settingRaw);

        // While the Lag Minimizer cannot be turned off, say so instead of
        // silently ignoring the value.
        if (def != null && def.key.equals("lagminimizer") && !LagMinimizer.CAN_TURN_OFF) {
            // While CAN_TURN_OFF is false, any write to lagminimizer, even a blank value, only
            // prints status and the always-on lines, then returns 1 as success.
            source.sendSuccess(() -> VexText.literal(LagMinimizer.status()), false);
            for (String line : LagMinimizer.ALWAYS_ON) {
                source.sendSuccess(() -> VexText.literal(line), false);
            }
            return 1;
        }
        // Reached for a name that BY_KEY does not know after normalizing.
        if (def == null) {
            source.sendFailure(VexText.literal(
                    "[TellaRix] Unknown setting '§e" + settingRaw + "§r'. Run §e/tellarix settings list§r for all keys."));
            return 0;
        }
        // A missing or blank value turns the command into a read, handing the same raw name to
        // showOne.
        if (valueRaw == null || valueRaw.isBlank()) {
            return showOne(source, scope, settingRaw);
        }

        // Runs before the first read or write, so a team scope has its team record to read from
        // and write into.
        scope.ensureTeam();
        // Captured only for the "before → after" confirmation message.
        String before = def.getter.apply(scope);
        try {
            // The setter gets the trimmed value. A parse error ends the command here with the
            // parser's message, before any cascade or persist.
            def.setter.accept(scope, valueRaw.trim());
        } catch (IllegalArgumentException e) {
            source.sendFailure(VexText.literal("[TellaRix] " + e.getMessage()));
            return 0;
        }
        // Read back through the getter, so the message and the override hints show the parsed,
        // clamped form. For example, buildupminheight 50 reads back as 32.
        String after = def.getter.apply(scope);

        // Decide cascade targets BEFORE persisting: a team counts as following
        // the global only if it carries no local override for this field.
        List<String> followed = new ArrayList<>();
        // Teams skipped because they carry their own override for this key, named in the hint
        // message further down.
        List<String> kept = new ArrayList<>();
        // Teams receive the raw typed value, so each team's own parse applies to it.
        String propagate = valueRaw.trim();
        // A BOOL "toggle" is replaced by the global's new state, so every following team ends up
        // matching the global instead of flipping its own value. Example: global goes off to on by
        // toggle, and propagate becomes "on", so a following team that was already on stays on.
        if (def.kind == Kind.BOOL && "toggle".equals(normalize(propagate))) {
            propagate = after;
        }
        // A team-scope change never cascades; it only marks the field as this team's override.
        if (scope.isTeamScope()) {
            // Changing a team field is an explicit override — lock it so future
            // /tellarix settings changes do not clobber this team.
            TeamManager.BotTeam t = scope.team();
            // The mark is added even when the new value equals the old one, so from now on global
            // changes skip this team for this key.
            if (t != null) t.overriddenSettings.add(def.key);
        } else if (!def.key.equals("botleaveondeath")) {
            // A global change reaches every team without its own override;
            // botleaveondeath never cascades.
            for (String teamName : TeamManager.teamNames()) {
                // Each team is written through its own scope, so team-scope checks such as
                // autotarget's target-kind test read that team's values.
                GameplaySettingsScope ts = GameplaySettingsScope.forTeam(teamName);
                TeamManager.BotTeam t = ts.team();
                // A name from teamNames with no team record behind it is skipped and appears in
                // neither list.
                if (t == null) continue;
                // An overriding team is left untouched and only named in the hint.
                if (t.overriddenSettings.contains(def.key)) {
                    kept.add(teamName);
                    continue;
                }
                // A team whose parse throws is left out of both lists. For example, autotarget on
                // is refused for a team whose targetplayers, targetbots and targetmobs are all
                // off.
                try {
                    def.setter.accept(ts, propagate);
                    // Counted only after the setter returns without throwing.
                    followed.add(teamName);
                } catch (IllegalArgumentException ignored) {
                    // Value invalid in some team context — leave that team alone.
                }
            }
        }

        // Reached only after the setter succeeded; a rejected value returned earlier, so nothing
        // is persisted for it. EffectiveSettings.invalidate runs right after, once per successful
        // change.
        scope.persist(source.getServer());
        EffectiveSettings.invalidate();

        // Shows the getter's display strings on both sides, such as "off → on" or "3.00 (vanilla)
        // → 4.00".
        source.sendSuccess(
                () -> VexText.literal(
                        "[TellaRix] " + scope.scopeLabel() + " §e" + def.key + "§r: §f"
                                + before + " §7→ §f" + after),
                false
        );

        // Reads the global BotSettings flag after the write, not the scope. The warning lines
        // appear whenever lagminimizer ends up off.
        if (def.key.equals("lagminimizer") && !BotSettings.lagMinimizer) {
            for (String line : LagMinimizer.OFF_WARNING) {
                source.sendSuccess(() -> VexText.literal(line), false);
            }
        }
        // Names every team that took the new value in the cascade, with their count.
        if (!followed.isEmpty()) {
            source.sendSuccess(
                    () -> VexText.literal("§7[TellaRix] Also applied to §f" + followed.size()
                            + "§7 team(s) that were following the global: §f" + String.join(", ", followed) + "§7."),
                    false
            );
        }
        if (!kept.isEmpty()) {
            // At most six names are listed. Example: nine kept teams show the first six and "and 3
            // more".
            String shown = kept.size() <= 6
                    ? String.join(", ", kept)
                    : String.join(", ", kept.subList(0, 6)) + " and " + (kept.size() - 6) + " more";
            // The sample command uses the first kept team and the new global value, so running it
            // brings that team into line.
            String example = "/tellarix team " + kept.get(0) + " settings " + def.key + " " + after;
            source.sendSuccess(
                    () -> VexText.literal("§7[TellaRix] §f" + shown
                            + "§7 keep(s) its own §e" + def.key
                            + "§7 — this global does not reach bots on them. Run §e" + example
                            + "§7 to bring one into line."),
                    false
            );
        }
        // botdontleave gets a reminder that it acts globally, plus a pointer to botleaveondeath,
        // which it is easily confused with.
        if (def.key.equals("botdontleave")) {
            source.sendSuccess(
                    () -> VexText.literal("§7[TellaRix] botdontleave is a §fGLOBAL§7 setting — it applies to every bot in the world, not just this team."),
                    false
            );
            source.sendSuccess(
                    () -> VexText.literal("§7[TellaRix] This is about §fLEAVING THE WORLD§7 — bots come back when you rejoin. If you wanted bots to stay after they §fDIE§7, that is §e/tellarix settings botleaveondeath false§7."),
                    false
            );
        }
        if (def.key.equals("doblockexplosion")) {
            // A null team name is taken here to mean the global scope, which covers players and
            // bots outside any team.
            String who = scope.teamName() == null
                    ? "every real player and bot that is §fNOT on a team§7. Team members follow their team's setting: §e/tellarix team <name> settings doblockexplosion§7"
                    : "every member of team §f" + scope.teamName() + "§7, players and bots";
            source.sendSuccess(
                    () -> VexText.literal("§7[TellaRix] Applies to " + who + "."),
                    false
            );
        }
        // botleaveondeath gets the pointer back to botdontleave, so the confusion is covered from
        // both directions.
        if (def.key.equals("botleaveondeath")) {
            source.sendSuccess(
                    () -> VexText.literal("§7[TellaRix] This is about §fDYING§7. If you wanted bots to survive closing and reopening the world, that is §e/tellarix settings botdontleave on§7."),
                    false
            );
        }
        // retreat is read on the same scope after the write, so the hint appears only where
        // retreating is off for that scope.
        if (def.key.equals("retreattohealthreshold") && !scope.retreat()) {
            String cmd = scope.teamName() == null
                    ? "/tellarix settings retreat on"
                    : "/tellarix team " + scope.teamName() + " settings retreat on";
            source.sendSuccess(
                    () -> VexText.literal("§7[TellaRix] Bots heal at this many hearts where they stand. To make them §fback off§7 while they heal, also turn on §e"
                            + cmd + "§7."),
                    false
            );
        }
        // after is the getter's display text, and "on" means the strike was just enabled, or was
        // already on and set again.
        if (def.key.equals("orbitalstrike") && "on".equals(after)) {
            source.sendSuccess(
                    () -> VexText.literal("§c⚠ Orbital Strike is ON — this can be VERY destructive. Bots will fire Orbital Strike Cannon rods from their kit (rains thousands of TNT). Only use it where you're happy to nuke the terrain."),
                    false
            );
        }
        // Every successful write ends here, whatever hint messages were sent.
        return 1;
    }

    /** One settings row: the key, the name of its kind, its description, the
     *  distinct values to cycle through and its current value on a scope. */
    public record Entry(String key, String kind, String description,
                        List<String> values, String value) {}

    /** Every setting with its real value on {@code scope}. */
    public static List<Entry> entries(GameplaySettingsScope scope) {
        // Sized to SETTINGS up front, with one Entry per setting in SETTINGS order.
        ArrayList<Entry> out = new ArrayList<>(SETTINGS.size());
        for (SettingDef d : SETTINGS) {
            // kind is the enum constant name, such as "BOOL". The value goes through safeGet, so
            // one failing getter shows "?" instead of breaking the whole list.
            out.add(new Entry(d.key, d.kind.name(), d.description, distinctValues(d), safeGet(d, scope)));
        }
        return out;
    }

    /** Live value of one setting on {@code scope}, or null for an unknown key. */
    public static String currentValue(GameplaySettingsScope scope, String key) {
        // Accepts keys and aliases alike; an unresolved name gives null rather than "?".
        SettingDef d = resolve(key);
        return d == null ? null : safeGet(d, scope);
    }

    /**
     * Catches every Exception, not only IllegalArgumentException. The "?" it then returns is also
     * what click parses, and leadingNumber("?") gives 0.
     */
    private static String safeGet(SettingDef d, GameplaySettingsScope scope) {
        try {
            return d.getter.apply(scope);
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Changes one setting on {@code scope} by a single click.
     * <p>
     * Booleans toggle, enums cycle ({@code forward} or back), percents step by 5
     * (25 on {@code big}), numbers by {@link #numberSteps}. Free-form values
     * (a team name) return a short message instead of changing. Returns null on
     * success, else a message.
     */
    public static String click(GameplaySettingsScope scope, String key, boolean forward, boolean big) {
        // An unresolved key returns its message at once, before the scope is touched.
        SettingDef d = resolve(key);
        if (d == null) return "Unknown setting '" + key + "'.";
        // Make sure a team scope has its team record so the change sticks.
        scope.ensureTeam();
        // Every kind writes through the same setter as the typed command, so clamping and refusals
        // apply to clicks too.
        try {
            switch (d.kind) {
                case BOOL:
                    // "toggle" goes through the setter's parseBool with the current value, so it
                    // flips. If the autotarget setter refuses to switch on, its message is
                    // returned.
                    d.setter.accept(scope, "toggle");
                    return null;
                case ENUM: {
                    // Duplicates are removed first so cycling never lands on the same value twice
                    // in a row.
                    List<String> vals = distinctValues(d);
                    // Only an ENUM definition with an empty value list reaches this message.
                    if (vals.isEmpty()) return "That setting has no values to cycle.";
                    // Normalized so a display form differing only in case, "-" or "_" still
                    // matches its list entry.
                    String cur = normalize(safeGet(d, scope));
                    // If the current value is not in the list, for example a getter showing "?",
                    // idx stays 0 and the step starts from the first entry.
                    int idx = 0;
                    for (int i = 0; i < vals.size(); i++) {
                        if (normalize(vals.get(i)).equals(cur)) { idx = i; break; }
                    }
                    // Adding size−1 steps back one place without a negative remainder. Example
                    // with 3 values: backward from idx 0 gives (0+2)%3 = 2, the last value, and
                    // forward from idx 2 gives (2+1)%3 = 0.
                    idx = (idx + (forward ? 1 : vals.size() - 1)) % vals.size();
                    // The chosen list entry is passed as typed text, so it goes through the same
                    // parser as a command.
                    d.setter.accept(scope, vals.get(idx));
                    return null;
                }
                case PERCENT: {
                    // leadingNumber reads "75%" as 75; the cast drops any fraction.
                    int cur = (int) leadingNumber(safeGet(d, scope));
                    int step = big ? 25 : 5;
                    // Clamped here before the setter sees it. Example: 97 stepped forward by 5
                    // gives 102, which becomes 100.
                    int next = Math.max(0, Math.min(100, cur + (forward ? step : -step)));
                    d.setter.accept(scope, String.valueOf(next));
                    return null;
                }
                case STRING:
                    // Free-form values cannot be stepped, so the click only returns the command to
                    // type.
                    return "Set this one with §e/tellarix settings " + d.key + " <value>§r.";
                case NUMBER: {
                    // Takes the first number in the display text. "3.00 (vanilla)" gives 3, "4
                    // chunks" gives 4, and "default" from shieldcooldown gives 0, so forward goes
                    // to 0.5 seconds.
                    double cur = leadingNumber(safeGet(d, scope));
                    // The small or big step chosen here is the only per-key tuning a number click
                    // gets.
                    double[] steps = numberSteps(d.key);
                    double step = big ? steps[1] : steps[0];
                    // Not clamped here; the setter's parser clamps or rejects. Example: botping 0
                    // stepped back by 10 gives "-10.00", which parseRange clamps to 0. attackrange
                    // 6.00 forward by 0.25 gives "6.25", which parseAttackRange rejects, and its
                    // message is returned.
                    double next = cur + (forward ? step : -step);
                    // Two decimal places in the form the parser reads back
                    d.setter.accept(scope, String.format(Locale.ROOT, "%.2f", next));
                    return null;
                }
                default:
                    return null;
            }
        } catch (IllegalArgumentException e) {
            // Parser messages become the click's failure text. NumberFormatException is a subclass
            // of IllegalArgumentException, so it lands here too.
            return e.getMessage();
        }
    }

    /** Click step for a number setting: {@code small, big}. An unlisted key
     *  steps by 0.5 and 1. */
    public static double[] numberSteps(String key) {
        // Matched on the normalized form of the name passed in, so "attack_range" and
        // "AttackRange" both pick the attackrange steps. Each call returns a fresh array.
        return switch (normalize(key)) {
            case "attackrange" -> new double[]{0.25, 0.5};
            case "lootpackradius" -> new double[]{5, 25};
            case "buildupminheight" -> new double[]{1, 5};
            case "botping" -> new double[]{10, 50};
            // Every other number setting steps by 0.5 and 1; the integer setters round the result
            // with Math.round.
            default -> new double[]{0.5, 1};
        };
    }

    private static List<String> distinctValues(SettingDef d) {
        // Non-enum definitions have no values to cycle, so they get an empty list.
        if (d.enumValues == null) return List.of();
        LinkedHashMap<String, String> seen = new LinkedHashMap<>();
        // putIfAbsent keeps the first spelling of each normalized form, and LinkedHashMap keeps
        // the listed order for cycling.
        for (String v : d.enumValues) seen.putIfAbsent(normalize(v), v);
        return List.copyOf(seen.values());
    }

    /**
     * Finds the first signed decimal anywhere in the display string; with no match it returns 0.
     * The pattern is compiled on every call.
     */
    private static double leadingNumber(String display) {
        Matcher m = Pattern
                .compile("-?\\d+(?:\\.\\d+)?").matcher(display);
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }

    private static SettingDef resolve(String raw) {
        // A null name resolves to nothing instead of failing inside normalize.
        if (raw == null) {
            return null;
        }
        // Example: "Shulker_Regear", "shulker-regear" and "SHULKERREGEAR" all look up
        // "shulkerregear".
        return BY_KEY.get(normalize(raw));
    }

    private static String normalize(String raw) {
        // Lower-cases with the root locale so the result does not depend on the server's language,
        // then drops every "-" and "_".
        return raw.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    }

    private static String onOff(boolean v) {
        return v ? "on" : "off";
    }

    /**
     * current is used only for "toggle"; each other accepted word sets a fixed value.
     */
    private static boolean parseBool(String raw, boolean current) {
        return switch (normalize(raw)) {
            // Matched after normalize, so "ON", "Enabled" and "en_abled" are all accepted.
            case "on", "true", "yes", "enable", "enabled", "1" -> true;
            case "off", "false", "no", "disable", "disabled", "0" -> false;
            case "toggle" -> !current;
            // Anything else throws with the three main words; the setter turns this into the
            // user's error.
            default -> throw new IllegalArgumentException(
                    "Invalid boolean '§e" + raw + "§r'. Use: on, off, toggle.");
        };
    }

    /** "8" for whole values, "8.5" otherwise, so the menu shows the number that was set. */
    private static String hearts(double v) {
        // rint equality detects whole numbers, and only those are cast to int for display.
        return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
    }

    /** Parses a number, rejecting NaN, which Math.clamp would otherwise pass
     *  through into the config. */
    private static double parseNumber(String raw) {
        // Double.parseDouble also accepts "NaN" and "Infinity". NaN is refused here, while an
        // infinity goes on and is clamped to the nearest bound.
        double d = Double.parseDouble(raw);
        if (Double.isNaN(d)) throw new NumberFormatException("Not a number: '" + raw + "'");
        return d;
    }

    /** Shield stun duration in seconds: {@code default} (the weapon's own time) or a number of
     *  seconds 0–60 ({@code 0} = no disable). Accepts and strips a trailing {@code s}/{@code seconds}. */
    private static double parseShieldCooldown(String raw) {
        // Returns −1 for default, vanilla or reset, the value whose getter shows "default" because
        // it is below zero. Otherwise it returns 0 for off or none, or a number of seconds.
        String t = raw.trim().toLowerCase(Locale.ROOT);
        if (t.equals("default") || t.equals("vanilla") || t.equals("reset")) return -1;
        if (t.equals("off") || t.equals("none")) return 0;
        // Strips a single trailing "s", so "5s" becomes "5". "5 seconds" is left whole, and
        // parseRange removes the unit "seconds" from it.
        if (t.endsWith("s") && !t.endsWith("seconds")) t = t.substring(0, t.length() - 1);
        // Values above 60 are clamped rather than refused, so "90" stores 60.
        return parseRange(t, 0, 60, "shieldcooldown", "seconds");
    }

    /** A number clamped to [lo,hi]; on a bad value the message names the real range.
     *  {@code unit} is stripped from the raw value first so "32 chunks" still parses. */
    private static double parseRange(String raw, double lo, double hi, String key, String unit) {
        // The unit is removed case-insensitively, only at the very end and with any spaces before
        // it. For example, "32 Chunks" becomes "32" and "3 a tick" becomes "3"; Pattern.quote
        // keeps the unit literal.
        String n = raw.trim();
        if (unit != null) n = n.replaceAll("(?i)\\s*" + Pattern.quote(unit) + "$", "").trim();
        try {
            // Out-of-range numbers are clamped silently, not refused. Example: buildupminheight 50
            // stores 32.
            return Math.clamp(parseNumber(n), lo, hi);
        } catch (NumberFormatException e) {
            // The bounds are printed through fmt, so the message reads "0 to 32 chunks" rather
            // than "0.0 to 32.0".
            throw new IllegalArgumentException(key + " must be a number from §e" + fmt(lo)
                    + "§r to §e" + fmt(hi) + "§r" + (unit == null ? "" : " " + unit)
                    + " — got '§e" + raw + "§r'.");
        }
    }

    /** 8.0 → "8", 8.5 → "8.5" — matches the hearts display so bounds read the way the rest do. */
    private static String fmt(double d) {
        // The long cast keeps large whole numbers such as 5000 from being printed as "5000.0".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** Accepts a number of hearts, or the forms "8 hearts" and "16hp" (health points); clamps to 0.5–10. */
    private static double parseHearts(String raw) {
        // "8 hearts" becomes 8. The word is matched case-insensitively, and the text before it is
        // trimmed.
        String n = raw.trim();
        if (n.toLowerCase(Locale.ROOT).endsWith("hearts")) n = n.substring(0, n.length() - 6).trim();
        else if (n.toLowerCase(Locale.ROOT).endsWith("hp")) {
            // A value in health points is halved, so "16hp" gives 8 and "0.5hp" gives 0.25,
            // clamped up to 0.5. If the part before "hp" does not parse, the whole text is tried
            // as a plain number below, where it also fails.
            try { return Math.clamp(parseNumber(n.substring(0, n.length() - 2).trim()) / 2.0, 0.5, 10.0); }
            catch (NumberFormatException ignored) { /* fall through to plain number */ }
        }
        try {
            // Clamped to 0.5–10 hearts, so "20" stores 10.
            return Math.clamp(parseNumber(n), 0.5, 10.0);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid hearts value '§e" + raw + "§r'. Use a number from 0.5 to 10.");
        }
    }

    /**
     * Integer only: a trailing "%" and the spaces before it are stripped, "50.5" is refused, and
     * "150" is clamped to 100.
     */
    private static int parsePercent(String raw) {
        String n = raw.trim();
        if (n.endsWith("%")) {
            n = n.substring(0, n.length() - 1).trim();
        }
        try {
            return Math.clamp(Integer.parseInt(n), 0, 100);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid percent '§e" + raw + "§r'. Use an integer from 0 to 100.");
        }
    }

    /**
     * Compares normalized names, so a constant written with underscores also matches the same word
     * typed without them.
     */
    private static <E extends Enum<E>> E parseEnum(String raw, Class<E> type, String label) {
        String n = normalize(raw);
        for (E constant : type.getEnumConstants()) {
            if (normalize(constant.name()).equals(n)) {
                return constant;
            }
        }
        // The error lists every constant in declaration order, lower-cased.
        String valid = String.join(", ", enumNames(type));
        throw new IllegalArgumentException(
                "Invalid " + label + " '§e" + raw + "§r'. Use: " + valid + ".");
    }

    // Each pearl catch variant, with a few aliases.
    private static TechniqueConfig.PearlCatchVariant parsePearlCatchType(String raw) {
        // Each variant also answers to a few normalized aliases, so "wind-charge" reaches HIGHER
        // and "Auto" reaches SMART.
        return switch (normalize(raw)) {
            case "smart", "auto", "best" -> TechniqueConfig.PearlCatchVariant.SMART;
            case "standard", "still", "normal" -> TechniqueConfig.PearlCatchVariant.STANDARD;
            case "higher", "windcharge", "wc", "jump", "high" -> TechniqueConfig.PearlCatchVariant.HIGHER;
            case "instant", "quick", "fast", "offhand" -> TechniqueConfig.PearlCatchVariant.INSTANT;
            case "angle", "angled", "diagonal" -> TechniqueConfig.PearlCatchVariant.ANGLE;
            default -> throw new IllegalArgumentException(
                    "Invalid pearlcatchtype '§e" + raw + "§r'. Use: smart, standard, higher, instant, angle.");
        };
    }

    /** An attack range in blocks, 1.0–6.0; "default"/"vanilla"/"reset" is the unmodded 3.0. */
    private static double parseAttackRange(String raw) {
        // Unlike parseRange, no unit is stripped here, and "default", "vanilla" or "reset" all
        // give 3.0.
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.equals("default") || v.equals("vanilla") || v.equals("reset")) {
            return 3.0;
        }
        double d;
        try {
            // Plain text such as "4 blocks" fails here and gets the range message.
            d = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "attackrange must be a number of blocks (1.0–6.0), or 'default' for vanilla 3.0.");
        }
        // Values below 1.0 or above 6.0 throw rather than being clamped, so a click past an end
        // returns this message.
        if (d < 1.0 || d > 6.0) {
            throw new IllegalArgumentException(
                    "attackrange must be between 1.0 and 6.0 blocks (vanilla is 3.0).");
        }
        return d;
    }

    // Each log level, with a few aliases.
    private static BotSettings.GameLogs parseGameLogs(String v, BotSettings.GameLogs fallback) {
        // A null value keeps the current level. Other text is only lower-cased, not normalized,
        // and "off" or "none" selects SIMPLE rather than turning logging off.
        if (v == null) return fallback;
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "detailed", "detail", "verbose", "all", "full" -> BotSettings.GameLogs.DETAILED;
            case "brief", "normal", "default", "short" -> BotSettings.GameLogs.BRIEF;
            case "simple", "quiet", "minimal", "off", "none" -> BotSettings.GameLogs.SIMPLE;
            default -> throw new IllegalArgumentException(
                    "Invalid gamelogs '§e" + v + "§r'. Use: detailed, brief, simple.");
        };
    }

    private static BotSettings.BridgeMode parseBridgeMode(String raw) {
        // Normalized first, so "God-Bridge" and "godbridge" both select GOD.
        return switch (normalize(raw)) {
            case "ninja", "crouch", "safe", "backwards" -> BotSettings.BridgeMode.NINJA;
            case "god", "godbridge", "gobridge", "fast" -> BotSettings.BridgeMode.GOD;
            case "moonwalk", "moon", "sideways" -> BotSettings.BridgeMode.MOONWALK;
            default -> throw new IllegalArgumentException(
                    "Invalid bridgemode '§e" + raw + "§r'. Use: ninja, god, moonwalk.");
        };
    }

    /**
     * Lower-cased constant names in declaration order, used both as suggestion lists and in
     * parseEnum's error text.
     */
    private static <E extends Enum<E>> String[] enumNames(Class<E> type) {
        return Arrays.stream(type.getEnumConstants())
                .map(e -> e.name().toLowerCase(Locale.ROOT))
                .toArray(String[]::new);
    }

    private static SettingDef def(
            String key,
            String[] aliases,
            Kind kind,
            Function<GameplaySettingsScope, String> getter,
            BiConsumer<GameplaySettingsScope, String> setter,
            String[] enumValues,
            String description
    ) {
        // A NUMBER setting made through this overload has no range hint, so showOne prints "a
        // number" for it.
        return def(key, aliases, kind, getter, setter, enumValues, description, null);
    }

    private static SettingDef def(
            String key,
            String[] aliases,
            Kind kind,
            Function<GameplaySettingsScope, String> getter,
            BiConsumer<GameplaySettingsScope, String> setter,
            String[] enumValues,
            String description,
            String rangeHint
    ) {
        // Every definition in SETTINGS, hand-written or technique, is built through here.
        return new SettingDef(key, aliases, kind, getter, setter, enumValues, description, rangeHint);
    }
}
