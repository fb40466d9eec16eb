/*
 * Shows the bot gameplay settings of one scope, either the global defaults or a named team, as a
 * six-row chest menu with 45 settings per page, and lets a player change them by clicking. The
 * constructor picks the scope, fills a private container through render(), then lays 54 locked
 * slots over it followed by the player's own inventory. A click on a setting goes to
 * SettingsCli.click, and then the whole container is rebuilt, sent to the client and the scope
 * saved. The page index is the only mutable state, and the entry list is fetched again on every
 * render and click so slot positions always match the current list.
 */
package tellarix.gui;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import tellarix.BotSettings;
import tellarix.DifficultyParams;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.i18n.VexText;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamManager;

public class TellaRixSettingsMenu extends VexMenu {

    /**
     * Top block layout: rows 0 to 4 (container indices 0 to 44) hold settings and row 5 (indices
     * 45 to 53) holds controls, so PER_PAGE and the control slots are both derived from SIZE.
     */
    private static final int ROWS = 6;
    private static final int SIZE = ROWS * 9;          // 54
    private static final int PER_PAGE = SIZE - 9;      // 45 settings per page
    // Bottom row: previous, difficulty, info, technique list, next.
    private static final int SLOT_PREV = SIZE - 9;     // 45
    private static final int SLOT_DIFF_INFO = SIZE - 7;// 47
    private static final int SLOT_INFO = SIZE - 5;     // 49
    private static final int SLOT_TECH_INFO = SIZE - 3;// 51
    private static final int SLOT_NEXT = SIZE - 1;     // 53

    /**
     * Holds only display stacks; render() rewrites every index on each redraw and the LockedSlot
     * wrappers stop players from moving them.
     */
    private final SimpleContainer container = new SimpleContainer(SIZE);
    /**
     * Kept as the name rather than the team object so a team deleted while the menu is open is
     * found by scopedTeam() instead of being edited through a stale reference.
     */
    private final String teamScope; // null = global defaults
    /**
     * Resolved once in the constructor; every read, click and save goes through this scope.
     */
    private final GameplaySettingsScope scope;
    /**
     * Zero-based page index, clamped into range by render() and the click handler.
     */
    private int page = 0;

    /** Global view: settings bots use while they have no team. */
    public TellaRixSettingsMenu(int containerId, Inventory playerInventory) {
        // Delegates with a null team name, which selects the global scope.
        this(containerId, playerInventory, null);
    }

    /** Team view: edits the settings of the given team. */
    public TellaRixSettingsMenu(int containerId, Inventory playerInventory, String teamName) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory);
        // Called before render() and before any slot is added.
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.teamScope = teamName;
        // A non-null name picks that team's scope, and null picks the global one.
        this.scope = teamName != null ? GameplaySettingsScope.forTeam(teamName) : GameplaySettingsScope.global();

        // Must run before addSlot so that the locked slots already show filled items when the menu
        // is built.
        render();

        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slot ids 0 to 53 match container indices, which is what lets vexClicked
                // treat slotId as a container index; for example row 5, column 8 gives 8 + 5 * 9 =
                // 53, the Next arrow.
                addSlot(new LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 become menu slots 54 to 80, drawn at y 140, 158
                // and 176 below the chest grid.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar, player indices 0 to 8, becomes menu slots 81 to 89, drawn at y 140 + 54
            // + 4 = 198, so there is a 4-pixel gap above it.
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 140 + 3 * 18 + 4));
        }
    }

    /** The team this menu edits, or null for the global menu. Looked up
     *  again on each call so a team that no longer exists is noticed. */
    private TeamManager.BotTeam scopedTeam() {
        // Returns null both for the global menu and when the named team cannot be found, so
        // callers tell the two apart by also checking teamScope.
        return teamScope != null ? TeamManager.get(teamScope) : null;
    }

    // ---- Data --------------------------------------------------------------

    /** Settings deliberately hidden from this GUI. */
    private static final java.util.Set<String> HIDDEN = java.util.Set.of(
            "spread-out");

    /**
     * Returns the settings for this scope with HIDDEN keys removed, keeping their order; when
     * HIDDEN is empty the list from SettingsCli is returned as is and not copied.
     */
    private java.util.List<SettingsCli.Entry> entries() {
        java.util.List<SettingsCli.Entry> all = SettingsCli.entries(scope);
        if (HIDDEN.isEmpty()) return all;
        java.util.List<SettingsCli.Entry> shown = new java.util.ArrayList<>(all.size());
        for (SettingsCli.Entry e : all) {
            if (!HIDDEN.contains(e.key())) shown.add(e);
        }
        return shown;
    }

    private int pageCount() {
        // Ceiling division with a floor of one page, for example 46 entries give (46 + 44) / 45 =
        // 2 pages and 0 entries still give 1.
        return Math.max(1, (entries().size() + PER_PAGE - 1) / PER_PAGE);
    }

    /**
     * Rebuilds the whole container from the current settings; it only writes the container, so
     * callers must sync the client afterwards themselves.
     */
    private void render() {
        java.util.List<SettingsCli.Entry> all = entries();
        int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps a page that is now out of range, for example a list that shrinks from 50 to 40
        // entries while page 1 is open drops back to page 0.
        if (page >= pages) page = pages - 1;
        if (page < 0) page = 0;

        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        // Every slot gets its own copy, and grey panes stay in unused setting slots and in any
        // control slot not set below.
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());

        int base = page * PER_PAGE;
        for (int i = 0; i < PER_PAGE; i++) {
            int idx = base + i;
            if (idx >= all.size()) break;
            // Page 1, slot 3 shows entry 1 * 45 + 3 = 48.
            container.setItem(i, render(all.get(idx)));
        }

        boolean overridden = isTargetingOverridden();
        // The final lore line is null unless this team's attack mode overrides the target toggles,
        // and makeItem drops null lines.
        container.setItem(SLOT_INFO, makeItem(Items.BOOK,
                teamScope == null ? "§6TellaRix Settings" : "§6Team Settings: §e" + teamScope,
                "§7Page §f" + (page + 1) + "§7 of §f" + pages
                        + "§7 — §f" + all.size() + "§7 settings",
                "§8Left-click: toggle / next value",
                "§8Right-click: previous value",
                "§8Shift: bigger step on numbers",
                teamScope == null ? "§8Scope: global (bots with no team)"
                        : "§8Scope: bots in §e" + teamScope,
                overridden ? "§8Target toggles are overridden by this team's attack mode." : null));

        // Difficulty is parametric (per knob), not a preset picker, so it is a
        // readout rather than a control.
        container.setItem(SLOT_DIFF_INFO, makeItem(Items.PAPER,
                "§fDifficulty §8(command-driven)",
                "§7Per-knob, not a preset picker.",
                "§e/tellarix difficulty list §7— show all knobs",
                "§e/tellarix difficulty <knob> <value>",
                "§8[Accuracy currently " + accuracyPercent() + "%]"));

        // Every spear, mace and elytra technique is a setting in the list
        // above; this item only points there.
        container.setItem(SLOT_TECH_INFO, makeItem(Items.MACE,
                "§fTechniques",
                "§7Every spear, mace and elytra technique",
                "§7is a setting in this list now.",
                "§e/tellarix settings <technique> <on|off>"));

        // The arrows are only placed when a page exists in that direction, so on the first or last
        // page that slot stays a filler pane; page is zero-based, so the Previous label shows page
        // and the Next label shows page + 2.
        if (page > 0) container.setItem(SLOT_PREV, makeItem(Items.ARROW,
                "§ePrevious page", "§7Page " + page + " of " + pages));
        if (page < pages - 1) container.setItem(SLOT_NEXT, makeItem(Items.ARROW,
                "§eNext page", "§7Page " + (page + 2) + " of " + pages));
    }

    /**
     * Builds one setting's display stack: a curated icon from ICONS wins, otherwise the icon and
     * the text colour come from the entry's kind and, for BOOL, from whether the value reads "on"
     * in any case.
     */
    private ItemStack render(SettingsCli.Entry e) {
        String kind = e.kind();
        String value = e.value();
        boolean on = "on".equalsIgnoreCase(value);

        Item icon = ICONS.get(e.key());
        if (icon == null) {
            icon = switch (kind) {
                case "BOOL" -> on ? McCompat.pane(DyeColor.LIME) : McCompat.pane(DyeColor.RED);
                case "ENUM" -> McCompat.pane(DyeColor.YELLOW);
                case "PERCENT" -> McCompat.pane(DyeColor.CYAN);
                // Any kind not listed, NUMBER included, gets a paper icon.
                default -> Items.PAPER;
            };
        }

        String colour = switch (kind) {
            case "BOOL" -> on ? "§a" : "§c";
            case "ENUM" -> "§e";
            default -> "§b";
        };

        String hint = switch (kind) {
            case "BOOL" -> "§8Click to toggle.";
            case "ENUM" -> "§8Left/right-click to cycle: " + String.join(", ", e.values());
            case "PERCENT" -> "§8Left +5, right −5, shift ±25.";
            case "NUMBER" -> "§8Left/right-click to step, shift for bigger.";
            // Kinds not handled here cannot be changed by clicking and only point to the command.
            default -> "§8Set with /tellarix settings " + e.key() + " <value>.";
        };

        return makeItem(icon,
                colour + prettyName(e.key()),
                wrap(e.description()),
                "§8[Currently: " + colour + value + "§8]",
                hint);
    }

    /** Human name for a settings key, e.g. {@code "bunnyhop"} → {@code "Bunny Hop"}. */
    public static String displayName(String key) {
        // Public wrapper over prettyName, giving the same name this menu shows.
        return prettyName(key);
    }

    /** Icon for a settings key, or {@code null} if none is curated. */
    public static Item iconFor(String key) {
        // Returns null for a key with no curated icon; this menu then falls back to a pane chosen
        // by the setting's kind.
        return ICONS.get(key);
    }

    /**
     * Takes the spaced form from SPACED, or the raw key if none is listed, then upper-cases the
     * character after each space; a key with no entry, such as "tags", becomes "Tags".
     */
    private static String prettyName(String key) {
        String spaced = SPACED.getOrDefault(key, key);
        // Upper-case the first letter of each word ("Bot Leave On Death").
        StringBuilder out = new StringBuilder(spaced.length() + 4);
        boolean start = true;
        for (char c : spaced.toCharArray()) {
            if (c == ' ') { out.append(' '); start = true; continue; }
            // Only the first character of each word is changed, so "build up (scaffold)" becomes
            // "Build Up (scaffold)" because '(' takes the capital slot and stays the same.
            out.append(start ? Character.toUpperCase(c) : c);
            start = false;
        }
        return out.toString();
    }

    /** Keeps the description to one lore line, cutting it with an ellipsis. */
    private static String wrap(String description) {
        if (description.length() <= 46) return "§7" + description;
        // Anything longer than 46 characters keeps its first 45 and adds an ellipsis, so the shown
        // line is never longer than 46 characters.
        return "§7" + description.substring(0, 45) + "…";
    }

    private boolean isTargetingOverridden() {
        if (teamScope == null) return false;
        TeamManager.BotTeam t = scopedTeam();
        // The global menu always returns false; a team view returns true only while the team still
        // exists and its target mode is anything other than NONE.
        return t != null && t.getMode() != TeamManager.TargetMode.NONE;
    }

    private int accuracyPercent() {
        TeamManager.BotTeam t = scopedTeam();
        // Uses the team's difficulty parameters while the team exists, and the global ones
        // otherwise, including when a team view has lost its team.
        DifficultyParams dp = t != null ? t.difficultyParams : BotSettings.difficultyParams;
        // Rounds the fraction to a whole percent, for example an accuracy of 0.333 shows as 33.
        return (int) Math.round(dp.accuracy * 100.0);
    }

    // ---- Clicks ------------------------------------------------------------

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Stops every click, including ones in the player's own inventory, once the team behind a
        // team view is gone.
        if (teamScope != null && scopedTeam() == null) {
            tell(player, "§c[TellaRix] Team '§e" + teamScope + "§c' no longer exists. Close this menu.");
            return;
        }
        // The player's own inventory is fine to interact with; the plain-click
        // gate below only applies to the picker half of the menu.
        if (slotId >= 0 && slotId < SIZE && !isPlainClick()) return;

        // Paging is handled before the settings branch because both arrows lie inside the
        // container's index range.
        if (slotId == SLOT_PREV || slotId == SLOT_NEXT) {
            int pages = pageCount();
            // Moves one page and clamps at both ends, then redraws and syncs; nothing is saved
            // because no setting changed.
            page = slotId == SLOT_NEXT ? Math.min(pages - 1, page + 1) : Math.max(0, page - 1);
            render();
            sendAllDataToRemote();
            return;
        }
        // Negative ids and ids from 45 up are not settings: the remaining control slots 45 to 53
        // are ignored, and everything else (the player's inventory or a negative id) goes to
        // vanillaClick.
        if (slotId < 0 || slotId >= PER_PAGE) {
            if (slotId >= SLOT_PREV && slotId < SIZE) return; // other control slots
            vanillaClick(slotId, button, player);
            return;
        }

        java.util.List<SettingsCli.Entry> all = entries();
        int idx = page * PER_PAGE + slotId;
        // A filler slot on the last page, past the end of the list, does nothing.
        if (idx >= all.size()) return;
        // Button 1 steps backwards and any other button steps forwards; a shift-click asks for the
        // larger step.
        boolean forward = button != 1;
        boolean big = quickMove;
        // A non-null return is an error message for the player; the redraw, sync and save below
        // still run after it.
        String err = SettingsCli.click(scope, all.get(idx).key(), forward, big);
        if (err != null) tell(player, "§c[TellaRix] " + err);
        render();
        sendAllDataToRemote();
        // Saves after the client has been updated, so the saved state and the shown state come
        // from the same change.
        persistSettings();
    }

    private static void tell(Player player, String message) {
        // Messages only reach server-side players; any other Player gets nothing.
        if (player instanceof ServerPlayer sp) {
            sp.sendSystemMessage(VexText.literal(sp, message));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true, so the menu is never closed by a validity check.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Returning an empty stack means a shift-click transfer never moves any items, in either
        // half of the menu.
        return ItemStack.EMPTY;
    }

    private void persistSettings() {
        // Saving is skipped while TellaRix.SERVER is null.
        if (TellaRix.SERVER != null) scope.persist(TellaRix.SERVER);
    }

    // ---- Static data -------------------------------------------------------

    /** Display names with word breaks for settings keys. */
    private static final java.util.Map<String, String> SPACED = java.util.Map.ofEntries(
            java.util.Map.entry("riptideanywhere", "riptide anywhere"),
            java.util.Map.entry("riptidechase", "riptide chase"),
            java.util.Map.entry("equiparmor", "equip armour"),
            java.util.Map.entry("revengemode", "revenge mode"),
            java.util.Map.entry("bunnyhop", "bunny hop"),
            java.util.Map.entry("retreattohealthreshold", "retreat heal threshold"),
            java.util.Map.entry("targetplayers", "target players"),
            java.util.Map.entry("autotarget", "auto target"),
            java.util.Map.entry("targetbots", "target bots"),
            java.util.Map.entry("targetmobs", "target mobs"),
            java.util.Map.entry("usepotions", "use potions"),
            java.util.Map.entry("attackrange", "attack range"),
            java.util.Map.entry("bridgemode", "bridge mode"),
            java.util.Map.entry("ignorecreative", "ignore creative"),
            java.util.Map.entry("enderpearl", "ender pearl escape"),
            java.util.Map.entry("pearlchasing", "pearl chasing"),
            java.util.Map.entry("botleaveondeath", "bot leave on death"),
            java.util.Map.entry("botdontleave", "keep bots on restart"),
            java.util.Map.entry("botadvancements", "bots earn advancements"),
            java.util.Map.entry("botlocatorbar", "bots on the locator bar"),
            java.util.Map.entry("lagminimizer", "lag minimizer"),
            java.util.Map.entry("botspawnmobs", "mobs spawn near bots"),
            java.util.Map.entry("witherdeatheffect", "wither death effect"),
            java.util.Map.entry("kitpotiondosplash", "kit potion splash"),
            java.util.Map.entry("gotomining", "goto mines through blocks"),
            java.util.Map.entry("advancedspawn", "advanced spawn"),
            java.util.Map.entry("orbitalstrike", "orbital strike"),
            java.util.Map.entry("buildup", "build up (scaffold)"),
            java.util.Map.entry("nametagcolour", "nametag colour"),
            java.util.Map.entry("pearlcatchtype", "pearl catch type"),
            java.util.Map.entry("chorusescape", "chorus escape"),
            java.util.Map.entry("fireescape", "fire escape"),
            java.util.Map.entry("shulkersteal", "shulker steal"),
            java.util.Map.entry("shulker-regear", "shulker regear"),
            java.util.Map.entry("spread-out", "spread out"),
            java.util.Map.entry("webescape", "web escape"),
            java.util.Map.entry("waterbucketclutch", "water bucket clutch"),
            java.util.Map.entry("usebows", "use bows"),
            java.util.Map.entry("hitweb", "hit web"),
            java.util.Map.entry("panicweb", "panic web"),
            java.util.Map.entry("voicelines", "voice lines"),
            java.util.Map.entry("voicelinedistance", "voice line distance"),
            java.util.Map.entry("voicelinevolume", "voice line volume"),
            java.util.Map.entry("vexnav", "vexnav pathfinding"),
            java.util.Map.entry("pickuploot", "pickup loot"),
            java.util.Map.entry("lootpackradius", "loot pack radius"),
            java.util.Map.entry("buildupminheight", "buildup min height"),
            java.util.Map.entry("healing", "healing mode"),
            java.util.Map.entry("strafeincombo", "strafe in combo"),
            java.util.Map.entry("cartdoctrine", "cart doctrine"),
            java.util.Map.entry("fastshield", "fast shield cooldown"),
            java.util.Map.entry("shieldcooldown", "shield cooldown"),
            java.util.Map.entry("speardash", "spear dash"),
            java.util.Map.entry("stunslam", "stun slam"),
            java.util.Map.entry("stunslamchance", "stun slam chance"),
            java.util.Map.entry("webdrain", "web drain"),
            java.util.Map.entry("webdrainchance", "web drain chance"),
            java.util.Map.entry("jumpresetchance", "jump reset chance"),
            java.util.Map.entry("counterstunchance", "counter stun chance"),
            java.util.Map.entry("shieldmacedive", "shield on mace dive"),
            java.util.Map.entry("pearlcatch", "pearl catch"),
            java.util.Map.entry("elytraglide", "elytra glide"),
            java.util.Map.entry("usecobwebs", "use cobwebs"),
            java.util.Map.entry("elytramace", "elytra mace"),
            java.util.Map.entry("elytraspear", "elytra spear"));

    /**
     * Keys with no entry here use the kind-based pane chosen in render(SettingsCli.Entry); several
     * keys share an item on purpose, such as the three web settings.
     */
    private static final java.util.Map<String, Item> ICONS = java.util.Map.ofEntries(
            java.util.Map.entry("tags", Items.NAME_TAG),
            java.util.Map.entry("riptideanywhere", Items.TRIDENT),
            java.util.Map.entry("riptidechase", Items.HEART_OF_THE_SEA),
            java.util.Map.entry("equiparmor", Items.DIAMOND_CHESTPLATE),
            java.util.Map.entry("revengemode", Items.IRON_SWORD),
            java.util.Map.entry("bunnyhop", Items.RABBIT_FOOT),
            java.util.Map.entry("retreat", Items.COOKED_BEEF),
            java.util.Map.entry("usepotions", Items.SPLASH_POTION),
            java.util.Map.entry("carting", Items.TNT_MINECART),
            java.util.Map.entry("attackrange", Items.STICK),
            java.util.Map.entry("bridgemode", Items.SCAFFOLDING),
            java.util.Map.entry("enderpearl", Items.ENDER_PEARL),
            java.util.Map.entry("pearlchasing", Items.ENDER_EYE),
            java.util.Map.entry("pearlcatch", Items.ENDER_PEARL),
            java.util.Map.entry("pearlcatchtype", Items.ENDER_PEARL),
            java.util.Map.entry("usecobwebs", Items.COBWEB),
            java.util.Map.entry("hitweb", Items.COBWEB),
            java.util.Map.entry("panicweb", Items.COBWEB),
            java.util.Map.entry("voicelines", Items.GOAT_HORN),
            java.util.Map.entry("voicelinedistance", Items.GOAT_HORN),
            java.util.Map.entry("voicelinevolume", Items.NOTE_BLOCK),
            java.util.Map.entry("vexnav", Items.COMPASS),
            java.util.Map.entry("pickuploot", Items.HOPPER),
            java.util.Map.entry("lootpackradius", Items.SHULKER_BOX),
            java.util.Map.entry("buildupminheight", Items.SCAFFOLDING),
            java.util.Map.entry("healing", Items.GOLDEN_APPLE),
            java.util.Map.entry("strafeincombo", Items.FEATHER),
            java.util.Map.entry("cartdoctrine", Items.TNT_MINECART),
            java.util.Map.entry("webescape", Items.SHEARS),
            java.util.Map.entry("webdrain", Items.BUCKET),
            java.util.Map.entry("waterbucketclutch", Items.WATER_BUCKET),
            java.util.Map.entry("fireescape", Items.WATER_BUCKET),
            java.util.Map.entry("chorusescape", Items.CHORUS_FRUIT),
            java.util.Map.entry("shulkersteal", Items.SHULKER_BOX),
            java.util.Map.entry("shulker-regear", Items.SHULKER_BOX),
            java.util.Map.entry("usebows", Items.BOW),
            java.util.Map.entry("fastshield", Items.SHIELD),
            java.util.Map.entry("shieldcooldown", Items.CLOCK),
            java.util.Map.entry("shieldmacedive", Items.SHIELD),
            java.util.Map.entry("stunslam", Items.MACE),
            java.util.Map.entry("elytramace", Items.ELYTRA),
            java.util.Map.entry("elytraspear", Items.ELYTRA),
            java.util.Map.entry("elytraglide", Items.FIREWORK_ROCKET),
            java.util.Map.entry("speardash", Items.WIND_CHARGE),
            java.util.Map.entry("orbitalstrike", Items.END_ROD),
            java.util.Map.entry("buildup", Items.SCAFFOLDING),
            java.util.Map.entry("nametagcolour", Items.NAME_TAG),
            java.util.Map.entry("kitpotiondosplash", Items.SPLASH_POTION),
            java.util.Map.entry("gotomining", Items.IRON_PICKAXE),
            java.util.Map.entry("advancedspawn", Items.CHEST),
            java.util.Map.entry("stats", Items.WRITABLE_BOOK),
            java.util.Map.entry("silent", Items.BARRIER),
            java.util.Map.entry("botleaveondeath", Items.SKELETON_SKULL),
            java.util.Map.entry("botdontleave", Items.ENDER_CHEST),
            java.util.Map.entry("botadvancements", Items.KNOWLEDGE_BOOK),
            java.util.Map.entry("botlocatorbar", Items.COMPASS),
            java.util.Map.entry("lagminimizer", Items.CLOCK),
            java.util.Map.entry("botspawnmobs", Items.ZOMBIE_HEAD),
            java.util.Map.entry("witherdeatheffect", Items.WITHER_SKELETON_SKULL),
            java.util.Map.entry("wander", Items.COMPASS),
            java.util.Map.entry("ignorecreative", Items.FEATHER));

    /**
     * Builds a display stack whose name and lore are not italic, since custom item text is italic
     * by default; null lore lines are dropped so callers can pass optional lines inline.
     */
    private static ItemStack makeItem(Item item, String name, String... loreLines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, VexText.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        java.util.List<Component> lines = java.util.Arrays.stream(loreLines)
                .filter(java.util.Objects::nonNull)
                .map(l -> (Component) VexText.literal(l).setStyle(Style.EMPTY.withItalic(false)))
                .toList();
        // The lore component is only set when at least one line is left, so a stack with only a
        // name gets no lore at all.
        if (!lines.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    /**
     * Display-only slot: nothing can be taken from it or put into it, so the items in the top grid
     * act purely as buttons and readouts.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer container, int index, int x, int y) {
            super(container, index, x, y);
        }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
    }
}
