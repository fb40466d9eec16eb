/*
 * Draws a cursor-driven control panel into a PanelCanvas and turns cursor clicks into server
 * commands or settings changes. Each render clears the session's button list, then draws the
 * header, an optional sidebar, the current page's body and a status strip. Every pressable area is
 * registered as a Btn during that render, and Session.click fires the topmost one under the
 * cursor, so a click always acts on whatever the last render drew. Session carries per-viewer
 * state across renders: page, chosen bot or team, per-page scroll offsets, cursor and status
 * message. Actions either dispatch console commands through cmd or step settings directly and
 * persist them, and each reports back through Session.say so the next render shows the result.
 */
package tellarix.panel;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.BotSettings;
import tellarix.DifficultyKnobs;
import tellarix.SettingsPersistence;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.team.TeamManager;

/**
 * The panel face, drawn into a {@link PanelCanvas}.
 *
 * <p>Reads server state (names, health, teams) and runs console commands.</p>
 *
 * <p>Interaction is a cursor, not buttons under a mouse. {@code cx}/{@code cy}
 * are where the player aimed; {@link Session#click} hit-tests the buttons the
 * last render registered.</p>
 */
final class PanelUi {

    /**
     * BOT and TEAM are detail pages opened from rows of the BOTS and TEAMS lists; back() returns
     * them to those lists, and every other page returns to HOME.
     */
    enum Page {
        HOME, BOTS, BOT, TEAMS, TEAM, DIFFICULTY, SETTINGS, FIGHT
    }

    /** One pressable thing. Built during render, consumed by {@link Session#click}. */
    private record Btn(int x, int y, int w, int h, Runnable run) {
        /**
         * Half-open rectangle test: x is inside and x + w is not, so x = 2 with w = 60 covers
         * columns 2 through 61 and two adjacent buttons never both match.
         */
        boolean has(int px, int py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }

    /**
     * Per-viewer state: where you are, what you scrolled to, where you aim.
     */
    static final class Session {
        Page page = Page.HOME;
        /**
         * Name picked from the BOTS list; the bot may have left since, so the BOT page checks it
         * again before drawing anything.
         */
        String bot;
        /**
         * Name picked from the TEAMS list; the TEAM page looks it up again on every render and
         * handles a team that no longer exists.
         */
        String team;
        /**
         * Scroll offset kept separately for each page, so leaving a list and coming back keeps its
         * position; list() re-clamps it on every draw.
         */
        final Map<Page, Integer> scrolls = new EnumMap<>(Page.class);
        /**
         * Largest allowed offset, set by list() or set to zero by a page showing an empty list;
         * scroll() clamps against the value from the most recent render.
         */
        int scrollMax;
        /**
         * Cursor in canvas pixels; -1 means no aim, so render draws no pointer and hover tests
         * against buttons at x of 1 or more fail.
         */
        int cx = -1, cy = -1;
        String status;
        byte statusColor;
        /**
         * Tick after which the status line is dropped; say() derives it from drawnAt.
         */
        int statusUntil;

        /** Tick of the last real draw. */
        int drawnAt = -1000;

        /**
         * Rebuilt on every render in drawing order, so later entries sit on top of earlier ones.
         */
        final List<Btn> btns = new ArrayList<>();
        private PanelCanvas canvas;

        /**
         * Reuses the canvas while the size is unchanged and replaces it when the screen dimensions
         * differ, so callers always get a cols by rows canvas.
         */
        PanelCanvas canvas(int cols, int rows) {
            if (canvas == null || canvas.cols != cols || canvas.rows != rows) {
                canvas = new PanelCanvas(cols, rows);
            }
            return canvas;
        }

        /** Data pages redraw every 10 ticks, the others every 20; an expired
         *  status line also forces a redraw. */
        boolean due(int now) {
            // A BOTS page drawn at tick 100 is due again at 110; a TEAMS page drawn then waits
            // until 120. The status check forces a redraw that clears an expired strip.
            int every = page == Page.FIGHT || page == Page.BOT || page == Page.BOTS
                    || page == Page.TEAM ? 10 : 20;
            return now - drawnAt >= every
                    || (status != null && now >= statusUntil);
        }

        void scroll(int d) {
            // Clamps the new offset to the range 0 to scrollMax: offset 3 with scrollMax 4 and d =
            // +5 stores 4.
            scrolls.put(page, Math.max(0, Math.min(scrollMax,
                    scrolls.getOrDefault(page, 0) + d)));
        }

        /** Fires the topmost button under the cursor. */
        void click(MinecraftServer server, ServerPlayer viewer) {
            // Scans backwards so a button drawn later, on top of another, wins, and returns after
            // the first hit so one click fires one action; a miss does nothing.
            for (int i = btns.size() - 1; i >= 0; i--) {
                if (btns.get(i).has(cx, cy)) {
                    btns.get(i).run.run();
                    return;
                }
            }
        }

        void go(Page p) { page = p; }

        void back() {
            // BOT goes to BOTS, TEAM goes to TEAMS, and any other page goes to HOME.
            page = page == Page.BOT ? Page.BOTS : page == Page.TEAM ? Page.TEAMS : Page.HOME;
        }

        /**
         * Leaves bot, team and cursor as they were; only the page, every scroll offset and the
         * status are cleared.
         */
        void reset() {
            page = Page.HOME;
            scrolls.clear();
            status = null;
        }

        void say(String text, byte color) {
            // Removes each section sign together with the character after it, the Minecraft
            // formatting codes, then upper-cases with Locale.ROOT.
            this.status = text.replaceAll("§.", "").toUpperCase(java.util.Locale.ROOT);
            this.statusColor = color;
            // The expiry counts from the last draw, not the current tick: a status set after a
            // draw at tick 200 lasts until tick 260.
            this.statusUntil = drawnAt + 60;
        }
    }

    /**
     * Called for each visible row with its absolute list index, the top-left of the row's content
     * area, its usable width and whether the cursor hovers it.
     */
    @FunctionalInterface private interface RowDraw {
        void draw(int index, int x, int y, int rowWidth, boolean hovered);
    }

    private PanelUi() {}

    // === drawing =============================================================

    static void render(Session s, PanelCanvas c, MinecraftServer server,
                       ServerPlayer viewer, int now) {
        // Stamping drawnAt first makes due() count from this render; clearing btns stops buttons
        // from a previous page firing on the next click.
        s.drawnAt = now;
        s.btns.clear();
        c.clear(PanelCanvas.BG);

        int w = c.w, h = c.h;
        // The sidebar appears only when the canvas is at least 230 pixels wide.
        boolean side = w >= 230;

        // Header: brand, bot count, page title, back.
        c.fill(0, 0, w, 11, PanelCanvas.HEADER);
        // The title starts at 3, or at 15 to clear the back button drawn at x 1 with width 11.
        int tx = 3;
        if (s.page != Page.HOME) {
            button(s, c, 1, 1, 11, 9, "<", PanelCanvas.BTN, PanelCanvas.TEXT, s::back);
            tx = 15;
        }
        // text() returns the x where the drawn text ended, and the title is placed 6 pixels after
        // the brand.
        tx = c.text(tx, 2, "TELLARIX", PanelCanvas.GOLD);
        String count = BotManager.getBotNames().size() + " BOTS";
        // The bot count appears only at 150 pixels or wider; its width plus 6 is reserved so the
        // fitted title stops before it.
        int countW = w >= 150 ? PanelFont.width(count) + 6 : 0;
        if (countW > 0) c.textRight(w - 3, 2, count, PanelCanvas.DIM);
        c.text(tx + 6, 2, PanelCanvas.fit(title(s), w - tx - 9 - countW), PanelCanvas.TEXT);

        // An expired status is nulled here, which also stops due() from forcing further redraws
        // for it.
        boolean status = s.status != null && now < s.statusUntil;
        if (!status) s.status = null;

        // Body.
        int x0 = 3, y0 = 14, x1 = w - 3, y1 = h - (status ? 13 : 3);
        if (side) {
            // The sidebar spans from below the header to the top of the status strip, and the body
            // then starts at x 68, to the right of the 64-pixel sidebar.
            sidebar(s, c, 11, h - (status ? 11 : 0));
            x0 = 68;
        }
        switch (s.page) {
            case HOME -> home(s, c, server, x0, y0, x1, y1, side);
            case BOTS -> bots(s, c, server, viewer, x0, y0, x1, y1);
            case BOT -> bot(s, c, server, viewer, x0, y0, x1, y1);
            case TEAMS -> teams(s, c, x0, y0, x1, y1);
            case TEAM -> team(s, c, server, viewer, x0, y0, x1, y1);
            case DIFFICULTY -> difficulty(s, c, server, viewer, x0, y0, x1, y1);
            case SETTINGS -> settings(s, c, server, x0, y0, x1, y1);
            case FIGHT -> fights(s, c, server, viewer, x0, y0, x1, y1);
        }

        // Drawn after the body so the strip covers anything the page drew near the bottom.
        if (status) {
            c.fill(0, h - 11, w, 11, PanelCanvas.HEADER);
            c.text(3, h - 9, PanelCanvas.fit(s.status, w - 6), s.statusColor);
        }

        // Drawn last so the pointer sits above everything else.
        if (s.cx >= 0) c.pointer(s.cx, s.cy);
    }

    private static String title(Session s) {
        return switch (s.page) {
            case HOME -> "CONTROL PANEL";
            case BOTS -> "BOTS";
            case BOT -> s.bot == null ? "BOT" : s.bot;
            case TEAMS -> "TEAMS";
            case TEAM -> s.team == null ? "TEAM" : s.team;
            case DIFFICULTY -> "DIFFICULTY";
            case SETTINGS -> "SETTINGS";
            case FIGHT -> "LIVE FIGHTS";
        };
    }

    // --- home ---------------------------------------------------------------

    private static final Page[] NAV = {
            Page.HOME, Page.BOTS, Page.TEAMS, Page.DIFFICULTY, Page.SETTINGS, Page.FIGHT
    };
    /**
     * Indexed in parallel with NAV: label i belongs to page i.
     */
    private static final String[] NAV_LABEL = {
            "HOME", "BOTS", "TEAMS", "DIFFICULTY", "SETTINGS", "FIGHTS"
    };

    private static void sidebar(Session s, PanelCanvas c, int top, int bottom) {
        c.fill(0, top, 64, bottom - top, PanelCanvas.BG2);
        // Six buttons, each 12 pixels tall at a 14-pixel pitch, starting 3 pixels below the top.
        int y = top + 3;
        for (int i = 0; i < NAV.length; i++) {
            Page p = NAV[i];
            // A detail page lights up its parent entry, so BOT highlights BOTS and TEAM highlights
            // TEAMS.
            boolean on = s.page == p || (p == Page.BOTS && s.page == Page.BOT)
                    || (p == Page.TEAMS && s.page == Page.TEAM);
            button(s, c, 2, y, 60, 12, NAV_LABEL[i],
                    on ? PanelCanvas.GOLD : PanelCanvas.BTN,
                    on ? PanelCanvas.HEADER : PanelCanvas.TEXT,
                    () -> s.go(p));
            y += 14;
        }
    }

    private static void home(Session s, PanelCanvas c, MinecraftServer server, int x0, int y0,
                             int x1, int y1, boolean side) {
        // Counts the bots that currently have an attack target.
        int fighting = 0;
        for (String b : BotManager.getBotNames()) {
            if (BotManager.getAttackTarget(b) != null) fighting++;
        }
        int y = y0;
        y = stat(c, x0, x1, y, "BOTS ONLINE", String.valueOf(BotManager.getBotNames().size()), PanelCanvas.TEXT);
        y = stat(c, x0, x1, y, "TEAMS", String.valueOf(TeamManager.teamNames().size()), PanelCanvas.TEXT);
        y = stat(c, x0, x1, y, "FIGHTING", String.valueOf(fighting), fighting > 0 ? PanelCanvas.RED : PanelCanvas.TEXT);
        y = stat(c, x0, x1, y, "DIFFICULTY", BotSettings.difficulty.name(), PanelCanvas.GOLD);
        y += 4;

        // The sidebar already offers navigation, so in that mode home shows usage tips instead of
        // the button grid.
        if (side) {
            // Sidebar mode: the home page is explanation, not navigation.
            String[] tips = {"AIM AT THE SCREEN TO POINT", "LEFT-CLICK TO CLICK",
                    "MOUSE WHEEL TO SCROLL", "SNEAK-PUNCH TO TAKE IT DOWN",
                    "MORE FRAMES = BIGGER SCREEN"};
            y += 4;
            for (String t : tips) {
                // Stops before a 7-pixel text line would run past the bottom of the body.
                if (y + 7 > y1) break;
                c.text(x0, y, PanelCanvas.fit(t, x1 - x0), PanelCanvas.DIM);
                y += 9;
            }
            return;
        }

        // Two columns with a 2-pixel gap: a body from 3 to 125 gives bw = 60, with columns at x 3
        // and x 65, and i / 2 chooses the row.
        int bw = (x1 - x0 - 2) / 2, bh = 13;
        Page[] grid = {Page.BOTS, Page.TEAMS, Page.DIFFICULTY, Page.SETTINGS};
        String[] label = {"BOTS", "TEAMS", "DIFFICULTY", "SETTINGS"};
        for (int i = 0; i < grid.length; i++) {
            Page p = grid[i];
            button(s, c, x0 + (i % 2) * (bw + 2), y + (i / 2) * (bh + 2), bw, bh, label[i],
                    PanelCanvas.BTN, PanelCanvas.TEXT, () -> s.go(p));
        }
        y += 2 * (bh + 2);
        // LIVE FIGHTS is added only if a full button height still fits.
        if (y + bh <= y1) {
            button(s, c, x0, y, x1 - x0, bh, "LIVE FIGHTS", PanelCanvas.BTN, PanelCanvas.TEXT,
                    () -> s.go(Page.FIGHT));
        }
    }

    private static int stat(PanelCanvas c, int x0, int x1, int y, String label, String value, byte color) {
        // The label is fitted to the width left after the right-aligned value plus 6 pixels; the
        // return value is the next row, 9 pixels down.
        c.text(x0, y, PanelCanvas.fit(label, x1 - x0 - PanelFont.width(value) - 6), PanelCanvas.DIM);
        c.textRight(x1, y, value, color);
        return y + 9;
    }

    // --- bots ---------------------------------------------------------------

    private static List<String> botNames() {
        // Copies before sorting so BotManager's collection is left untouched.
        List<String> names = new ArrayList<>(BotManager.getBotNames());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private static void bots(Session s, PanelCanvas c, MinecraftServer server, ServerPlayer viewer,
                             int x0, int y0, int x1, int y1) {
        // Locale.ROOT keeps a dot as the decimal separator, so the command parses; coordinates
        // carry two decimals.
        button(s, c, x0, y0, 52, 11, "+ SPAWN", PanelCanvas.BTN, PanelCanvas.GREEN,
                () -> cmd(s, server, viewer, String.format(java.util.Locale.ROOT,
                                "tellarix spawn %.2f %.2f %.2f", viewer.getX(), viewer.getY(), viewer.getZ()),
                        "Spawned a bot next to you"));

        List<String> names = botNames();
        c.textRight(x1, y0 + 2, names.size() + " ONLINE", PanelCanvas.DIM);

        if (names.isEmpty()) {
            c.text(x0, y0 + 18, PanelCanvas.fit("NO BOTS YET.", x1 - x0), PanelCanvas.DIM);
            c.text(x0, y0 + 27, PanelCanvas.fit("CLICK + SPAWN.", x1 - x0), PanelCanvas.DIM);
            // No list is drawn, so scrolling is disabled for this page.
            s.scrollMax = 0;
            return;
        }

        // The click handler captures this render's sorted list, so the row index selects the name
        // that was shown even if bots change before the click.
        list(s, c, x0, y0 + 14, x1, y1, names.size(), 10, (i, x, y, rw, hot) -> {
            String name = names.get(i);
            boolean fighting = BotManager.getAttackTarget(name) != null;
            // The name is fitted to rw - 34, leaving room for the "!" at rw - 32 and the 24-pixel
            // health bar at rw - 24; the bar fill is health divided by max health.
            c.text(x, y, PanelCanvas.fit(name, rw - 34), hot ? PanelCanvas.WHITE : PanelCanvas.TEXT);
            if (fighting) c.text(x + rw - 32, y, "!", PanelCanvas.RED);
            ServerPlayer b = server.getPlayerList().getPlayerByName(name);
            if (b != null) c.bar(x + rw - 24, y + 2, 24, 3, b.getHealth() / b.getMaxHealth());
        }, i -> { s.bot = names.get(i); s.go(Page.BOT); });
    }

    private static void bot(Session s, PanelCanvas c, MinecraftServer server, ServerPlayer viewer,
                            int x0, int y0, int x1, int y1) {
        // The page needs both an online player with that name and BotManager still listing it.
        ServerPlayer b = s.bot == null ? null : server.getPlayerList().getPlayerByName(s.bot);
        if (b == null || !BotManager.getBotNames().contains(s.bot)) {
            // The bot can leave between the row and this page.
            c.text(x0, y0, PanelCanvas.fit("NOT ONLINE ANY MORE.", x1 - x0), PanelCanvas.DIM);
            button(s, c, x0, y0 + 12, Math.min(60, x1 - x0), 12, "BACK", PanelCanvas.BTN, PanelCanvas.TEXT, s::back);
            return;
        }
        String name = s.bot;
        int y = y0;
        c.text(x0, y, PanelCanvas.fit(name, x1 - x0), PanelCanvas.GOLD);
        y += 10;
        c.bar(x0, y, x1 - x0, 4, b.getHealth() / b.getMaxHealth());
        y += 6;
        y = stat(c, x0, x1, y, "HEALTH", Math.round(b.getHealth()) + "/" + Math.round(b.getMaxHealth()), PanelCanvas.TEXT);
        TeamManager.BotTeam t = TeamManager.getTeamForBot(name);
        y = stat(c, x0, x1, y, "TEAM", t == null ? "NONE" : t.getName(), PanelCanvas.TEXT);
        String target = BotManager.getAttackTarget(name);
        y = stat(c, x0, x1, y, "TARGET", target == null ? "NONE" : target,
                target == null ? PanelCanvas.TEXT : PanelCanvas.RED);
        String follow = BotManager.getFollowTarget(name);
        y = stat(c, x0, x1, y, "FOLLOWING", follow == null ? "NOBODY" : follow, PanelCanvas.TEXT);
        y += 3;

        // The viewer's own name is placed in the attack and follow commands.
        String me = viewer.getName().getString();
        // Two columns with a 2-pixel gap, the same split used on the home grid.
        int bw = (x1 - x0 - 2) / 2, bh = 12;
        button(s, c, x0, y, bw, bh, "ATTACK ME", PanelCanvas.BTN, PanelCanvas.TEXT,
                () -> cmd(s, server, viewer, "tellarix attack " + me + " " + name, name + " is coming for you"));
        button(s, c, x0 + bw + 2, y, bw, bh, "STOP", PanelCanvas.BTN, PanelCanvas.TEXT,
                () -> cmd(s, server, viewer, "tellarix attack stop " + name, name + " stopped attacking"));
        y += bh + 2;
        button(s, c, x0, y, bw, bh, "FOLLOW ME", PanelCanvas.BTN, PanelCanvas.TEXT,
                () -> cmd(s, server, viewer, "tellarix follow " + name + " " + me, name + " follows you"));
        button(s, c, x0 + bw + 2, y, bw, bh, "UNFOLLOW", PanelCanvas.BTN, PanelCanvas.TEXT,
                () -> cmd(s, server, viewer, "tellarix follow " + name + " stop", name + " stopped following"));
        y += bh + 2;
        // KILL is added only if it fits with 2 pixels of slack; after running the command the page
        // switches to BOTS whether or not the command succeeded.
        if (y + bh <= y1 + 2) {
            button(s, c, x0, y, x1 - x0, bh, "KILL", PanelCanvas.RED_DK, PanelCanvas.TEXT,
                    () -> { cmd(s, server, viewer, "tellarix kill " + name, "Killed " + name); s.go(Page.BOTS); });
        }
    }

    // --- teams --------------------------------------------------------------

    private static void teams(Session s, PanelCanvas c, int x0, int y0, int x1, int y1) {
        // Copied and sorted so the rows, and the indices the click handler captures, follow a
        // stable case-insensitive order.
        List<String> names = new ArrayList<>(TeamManager.teamNames());
        names.sort(String.CASE_INSENSITIVE_ORDER);

        if (names.isEmpty()) {
            c.text(x0, y0, PanelCanvas.fit("NO TEAMS YET.", x1 - x0), PanelCanvas.DIM);
            c.text(x0, y0 + 9, PanelCanvas.fit("/TELLARIX TEAM CREATE", x1 - x0), PanelCanvas.DIM);
            s.scrollMax = 0;
            return;
        }
        list(s, c, x0, y0, x1, y1, names.size(), 10, (i, x, y, rw, hot) -> {
            TeamManager.BotTeam t = TeamManager.get(names.get(i));
            // Bot and player counts such as "3B 1P"; empty when the team is gone by the time of
            // the lookup.
            String info = t == null ? "" : t.getBotNames().size() + "B " + t.getPlayerNames().size() + "P";
            c.text(x, y, PanelCanvas.fit(names.get(i), rw - PanelFont.width(info) - 4),
                    hot ? PanelCanvas.WHITE : PanelCanvas.TEXT);
            c.textRight(x + rw, y, info, PanelCanvas.DIM);
        }, i -> { s.team = names.get(i); s.go(Page.TEAM); });
    }

    /**
     * Preset names in lowercase as the commands take them; the two label arrays use the same
     * indices.
     */
    private static final String[] PRESETS = {"easy", "medium", "hard", "expert", "perfect"};
    private static final String[] PRESET_SHORT = {"E", "M", "H", "X", "P"};
    private static final String[] PRESET_MID = {"EASY", "MED", "HARD", "EXP", "PERF"};
    /** Width of the - / + step buttons for number and percent settings. */
    private static final int STEP_W = 9;

    private static int presetRow(Session s, PanelCanvas c, int x0, int y, int x1,
                                 BotSettings.Difficulty current, Consumer<String> pick) {
        // Five buttons with four 2-pixel gaps: a 160-pixel row gives bw = 30, which is wide enough
        // for the longer labels.
        int bw = (x1 - x0 - 8) / 5;
        String[] labels = bw >= 30 ? PRESET_MID : PRESET_SHORT;
        for (int i = 0; i < 5; i++) {
            String p = PRESETS[i];
            // Highlights the preset whose enum name matches ignoring case; a null difficulty
            // highlights nothing.
            boolean on = current != null && current.name().equalsIgnoreCase(p);
            button(s, c, x0 + i * (bw + 2), y, bw, 11, labels[i],
                    on ? PanelCanvas.GOLD : PanelCanvas.BTN,
                    on ? PanelCanvas.HEADER : PanelCanvas.TEXT,
                    () -> pick.accept(p));
        }
        // Next y: the 11-pixel button row plus a 2-pixel gap.
        return y + 13;
    }

    private static void team(Session s, PanelCanvas c, MinecraftServer server, ServerPlayer viewer,
                             int x0, int y0, int x1, int y1) {
        TeamManager.BotTeam t = s.team == null ? null : TeamManager.get(s.team);
        if (t == null) {
            c.text(x0, y0, PanelCanvas.fit("THIS TEAM IS GONE.", x1 - x0), PanelCanvas.DIM);
            button(s, c, x0, y0 + 12, Math.min(60, x1 - x0), 12, "BACK", PanelCanvas.BTN, PanelCanvas.TEXT, s::back);
            return;
        }
        String name = t.getName();
        int y = y0;
        String info = t.getBotNames().size() + " BOTS";
        c.text(x0, y, PanelCanvas.fit(name, x1 - x0 - PanelFont.width(info) - 4), PanelCanvas.GOLD);
        c.textRight(x1, y, info, PanelCanvas.DIM);
        y += 10;

        c.text(x0, y, "DIFFICULTY", PanelCanvas.DIM);
        y += 8;
        y = presetRow(s, c, x0, y, x1, t.difficulty,
                p -> cmd(s, server, viewer, "tellarix teamdifficulty " + name + " preset " + p, name + " difficulty: " + p));

        c.text(x0, y, "PLAYSTYLE", PanelCanvas.DIM);
        y += 8;
        String[] styles = {"default", "safe", "aggressive"};
        String[] labels = {"DEFAULT", "SAFE", "AGGRO"};
        // Three buttons with two 2-pixel gaps; no current playstyle is read here, so none is
        // highlighted.
        int bw = (x1 - x0 - 4) / 3;
        for (int i = 0; i < 3; i++) {
            String st = styles[i];
            button(s, c, x0 + i * (bw + 2), y, bw, 11, labels[i], PanelCanvas.BTN, PanelCanvas.TEXT,
                    () -> cmd(s, server, viewer, "tellarix teamplaystyle " + name + " " + st, name + " playstyle: " + st));
        }
        y += 14;

        List<String> members = new ArrayList<>(t.getBotNames());
        members.sort(String.CASE_INSENSITIVE_ORDER);
        if (members.isEmpty()) {
            c.text(x0, y, PanelCanvas.fit("NO BOTS ON THIS TEAM.", x1 - x0), PanelCanvas.DIM);
            s.scrollMax = 0;
            return;
        }
        // Read-only list (null click handler): rows register no buttons, and members not found
        // online show OFF instead of a bar.
        list(s, c, x0, y, x1, y1, members.size(), 10, (i, x, yy, rw, hot) -> {
            String m = members.get(i);
            c.text(x, yy, PanelCanvas.fit(m, rw - 28), PanelCanvas.TEXT);
            ServerPlayer b = server.getPlayerList().getPlayerByName(m);
            if (b != null) c.bar(x + rw - 24, yy + 2, 24, 3, b.getHealth() / b.getMaxHealth());
            else c.textRight(x + rw, yy, "OFF", PanelCanvas.DIM);
        }, null);
    }

    // --- difficulty ---------------------------------------------------------

    private static void difficulty(Session s, PanelCanvas c, MinecraftServer server, ServerPlayer viewer,
                                   int x0, int y0, int x1, int y1) {
        // Same preset row as on a team page, but it targets the global difficulty and highlights
        // the global setting.
        int y = presetRow(s, c, x0, y0, x1, BotSettings.difficulty,
                p -> cmd(s, server, viewer, "tellarix difficulty preset " + p, "Global difficulty: " + p));

        List<DifficultyKnobs.Knob> knobs = DifficultyKnobs.ALL;
        // The list passes no click handler, so rows are not buttons and only the - and + buttons
        // drawn inside each row fire.
        list(s, c, x0, y, x1, y1, knobs.size(), 11, (i, x, yy, rw, hot) -> {
            DifficultyKnobs.Knob k = knobs.get(i);
            // Wide rows get a wider value column.
            int valW = rw >= 150 ? 66 : 36;
            String val = PanelCanvas.fit(k.shown(BotSettings.difficultyParams).toUpperCase(Locale.ROOT), valW);
            c.text(x, yy + 1, PanelCanvas.fit(k.label().toUpperCase(Locale.ROOT), rw - 24 - valW), PanelCanvas.TEXT);
            c.textRight(x + rw - 22, yy + 1, val, PanelCanvas.GOLD);
            button(s, c, x + rw - 20, yy, 9, 9, "-", PanelCanvas.BTN, PanelCanvas.TEXT, () -> knob(s, server, k, false));
            button(s, c, x + rw - 10, yy, 9, 9, "+", PanelCanvas.BTN, PanelCanvas.TEXT, () -> knob(s, server, k, true));
        }, null);
    }

    private static void knob(Session s, MinecraftServer server, DifficultyKnobs.Knob k, boolean up) {
        // Changes the shared global parameters in place, saves all settings, then reports the
        // returned text, or "?" when it is null.
        String r = DifficultyKnobs.step(BotSettings.difficultyParams, k, up, false);
        SettingsPersistence.save(server);
        s.say(k.label() + ": " + (r == null ? "?" : r), PanelCanvas.GREEN);
    }

    // --- settings -----------------------------------------------------------

    private static void settings(Session s, PanelCanvas c, MinecraftServer server, int x0, int y0, int x1, int y1) {
        // Tapping a row steps the setting forward; numbers also get - and + buttons.
        GameplaySettingsScope scope = GameplaySettingsScope.global();
        // Read again on every render, so each row shows the value current at that draw.
        List<SettingsCli.Entry> entries = SettingsCli.entries(scope);
        list(s, c, x0, y0, x1, y1, entries.size(), 10, (i, x, y, rw, hot) -> {
            SettingsCli.Entry e = entries.get(i);
            String v = e.value() == null ? "" : e.value().toUpperCase(Locale.ROOT);
            // ON and TRUE show green, OFF and FALSE show red, and any other value shows gold.
            byte col = v.equals("ON") || v.equals("TRUE") ? PanelCanvas.GREEN
                    : v.equals("OFF") || v.equals("FALSE") ? PanelCanvas.RED : PanelCanvas.GOLD;
            boolean number = "NUMBER".equals(e.kind()) || "PERCENT".equals(e.kind());
            // Number rows reserve 21 pixels on the right for the two 9-pixel step buttons at rw -
            // 19 and rw - 9, leaving a 2-pixel gap before the value.
            int right = x + rw - (number ? 21 : 0);
            // The value is capped at 48 pixels or half the row, whichever is smaller, and the key
            // gets what remains.
            v = PanelCanvas.fit(v, Math.min(48, rw / 2));
            c.text(x, y, PanelCanvas.fit(e.key().toUpperCase(Locale.ROOT), right - x - PanelFont.width(v) - 4),
                    hot ? PanelCanvas.WHITE : PanelCanvas.TEXT);
            c.textRight(right, y, v, col);
            if (number) {
                // These are registered after the row's own button, so click's backward scan picks
                // them over the row underneath.
                button(s, c, x + rw - STEP_W * 2 - 1, y - 1, STEP_W, 9, "-", PanelCanvas.BTN, PanelCanvas.TEXT,
                        () -> step(s, server, scope, e.key(), false));
                button(s, c, x + rw - STEP_W, y - 1, STEP_W, 9, "+", PanelCanvas.BTN, PanelCanvas.TEXT,
                        () -> step(s, server, scope, e.key(), true));
            }
        }, i -> step(s, server, scope, entries.get(i).key(), true));
    }

    private static void step(Session s, MinecraftServer server, GameplaySettingsScope scope, String key, boolean forward) {
        // A non-null result is an error message: it is shown in red and nothing is persisted.
        String err = SettingsCli.click(scope, key, forward, false);
        if (err != null) {
            s.say(err, PanelCanvas.RED);
            return;
        }
        scope.persist(server);
        // On success the scope is persisted first, and then the current value is read back for the
        // status line.
        s.say(key + ": " + SettingsCli.currentValue(scope, key), PanelCanvas.GREEN);
    }

    // --- fights -------------------------------------------------------------

    private static void fights(Session s, PanelCanvas c, MinecraftServer server, ServerPlayer viewer,
                               int x0, int y0, int x1, int y1) {
        // Built from the sorted bot names, so fights list in bot order as pairs of attacker and
        // target.
        List<String[]> fights = new ArrayList<>();
        for (String b : botNames()) {
            String t = BotManager.getAttackTarget(b);
            if (t != null) fights.add(new String[]{b, t});
        }

        // Radar takes up to half the width when there is room; the list keeps the rest.
        int lx = x0;
        // The radar appears only when the body is at least 200 by 90 pixels: a 250 by 100 body
        // gives size 100, and the list then starts 104 pixels in.
        if (x1 - x0 >= 200 && y1 - y0 >= 90) {
            int size = Math.min(y1 - y0, (x1 - x0) / 2);
            radar(c, server, viewer, x0, y0, size);
            lx = x0 + size + 4;
        }

        if (fights.isEmpty()) {
            c.text(lx, y0, PanelCanvas.fit("NO FIGHTS RIGHT NOW.", x1 - lx), PanelCanvas.DIM);
            s.scrollMax = 0;
            return;
        }
        // Rows are 14 pixels tall: names on the first line and health bars at y + 9.
        list(s, c, lx, y0, x1, y1, fights.size(), 14, (i, x, y, rw, hot) -> {
            String[] f = fights.get(i);
            // Each name gets half the width minus 4, with the 8-pixel middle reserved for the ">".
            int half = (rw - 8) / 2;
            c.text(x, y, PanelCanvas.fit(f[0], half), PanelCanvas.TEXT);
            c.text(x + half + 1, y, ">", PanelCanvas.RED);
            c.text(x + half + 8, y, PanelCanvas.fit(f[1], half), PanelCanvas.TEXT);
            ServerPlayer a = server.getPlayerList().getPlayerByName(f[0]);
            ServerPlayer b = server.getPlayerList().getPlayerByName(f[1]);
            if (a != null) c.bar(x, y + 9, half, 3, a.getHealth() / a.getMaxHealth());
            if (b != null) c.bar(x + half + 8, y + 9, half, 3, b.getHealth() / b.getMaxHealth());
        }, null);
    }

    /** A map: you in the middle, everyone around you within 32 blocks. */
    private static void radar(PanelCanvas c, MinecraftServer server, ServerPlayer viewer, int x, int y, int size) {
        // A dark square with a crosshair through the centre and N marked at the top edge.
        c.fill(x, y, size, size, PanelCanvas.DARK);
        c.outline(x, y, size, size, PanelCanvas.BG2);
        c.fill(x + size / 2, y + 1, 1, size - 2, PanelCanvas.BG2);
        c.fill(x + 1, y + size / 2, size - 2, 1, PanelCanvas.BG2);
        c.text(x + size / 2 - 2, y + 2, "N", PanelCanvas.DIM);

        double range = 32;
        // size - 4 pixels span 64 blocks: size 100 gives k = 1.5, so a player 20 blocks east is
        // drawn 30 pixels right of centre.
        double k = (size - 4) / (2 * range);
        // Only players in the viewer's own level are considered.
        for (ServerPlayer p : viewer.level().players()) {
            double dx = p.getX() - viewer.getX();
            double dz = p.getZ() - viewer.getZ();
            // The range is a square, so a corner player up to about 45 blocks away still appears.
            if (Math.abs(dx) > range || Math.abs(dz) > range) continue;
            int px = x + size / 2 + (int) Math.round(dx * k);
            // World z maps to screen y, so north (negative z) is drawn upward, matching the N
            // label.
            int pz = y + size / 2 + (int) Math.round(dz * k);
            byte col;
            // The viewer is gold, bots with an attack target are red, other bots are cyan and
            // everyone else is white.
            if (p == viewer) col = PanelCanvas.GOLD;
            else if (ControlPanel.isBot(p)) col = BotManager.getAttackTarget(p.getName().getString()) != null
                    ? PanelCanvas.RED : PanelCanvas.CYAN;
            else col = PanelCanvas.WHITE;
            // A 3 by 3 dot centred on the position, shifted so it never starts left of or above
            // the inner border.
            c.fill(Math.max(x + 1, px - 1), Math.max(y + 1, pz - 1), 3, 3, col);
        }
    }

    // === widgets =============================================================

    private static void button(Session s, PanelCanvas c, int x, int y, int bw, int bh, String label,
                               byte bg, byte fg, Runnable run) {
        // Uses the same half-open test as Btn.has, so hover at render time matches what a click
        // would hit.
        boolean hot = s.cx >= x && s.cx < x + bw && s.cy >= y && s.cy < y + bh;
        c.fill(x, y, bw, bh, hot ? PanelCanvas.BTN_HOT : bg);
        // (bh - 7) / 2 centres a 7-pixel line: a 12-pixel button gives an offset of 2.
        c.textCenter(x, y + (bh - 7) / 2, bw, label, hot ? PanelCanvas.WHITE : fg);
        // Registered in drawing order, which gives click its top-most-wins rule.
        s.btns.add(new Btn(x, y, bw, bh, run));
    }

    /**
     * Draws a scrollable list: stripes, scrollbar, hit rows.
     *
     * @param onClick receives the row tapped, or {@code null} for a read-only
     *                list whose rows register no buttons.
     */
    private static void list(Session s, PanelCanvas c, int x0, int y0, int x1, int y1,
                             int n, int rowH, RowDraw draw, IntConsumer onClick) {
        // At least one row is shown even in a tiny area: 50 pixels with 10-pixel rows show 5, so
        // 12 items give scrollMax 7.
        int visible = Math.max(1, (y1 - y0) / rowH);
        s.scrollMax = Math.max(0, n - visible);
        // The stored offset is re-clamped and written back, so a list that shrank never opens past
        // its end.
        int sc = Math.max(0, Math.min(s.scrollMax, s.scrolls.getOrDefault(s.page, 0)));
        s.scrolls.put(s.page, sc);

        // A scrollbar takes 5 pixels (a 3-pixel bar and a 2-pixel gap) and only when scrolling is
        // possible.
        int lw = x1 - x0 - (s.scrollMax > 0 ? 5 : 0);
        for (int k = 0; k < visible && sc + k < n; k++) {
            int i = sc + k;
            int y = y0 + k * rowH;
            // Hover leaves out the 1-pixel gap at the bottom of each row; read-only lists never
            // highlight.
            boolean hot = onClick != null && s.cx >= x0 && s.cx < x0 + lw && s.cy >= y && s.cy < y + rowH - 1;
            c.fill(x0, y, lw, rowH - 1, hot ? PanelCanvas.BTN_HOT : (k % 2 == 0 ? PanelCanvas.BG2 : PanelCanvas.BG));
            // The row button is registered before the draw callback, so any buttons the callback
            // draws come later and take priority on click.
            if (onClick != null) s.btns.add(new Btn(x0, y, lw, rowH - 1, () -> onClick.accept(i)));
            // Row content is inset 2 pixels from the left and 1 pixel down, with 4 pixels less
            // width.
            draw.draw(i, x0 + 2, y + 1, lw - 4, hot);
        }
        if (s.scrollMax > 0) {
            int track = y1 - y0;
            c.fill(x1 - 3, y0, 3, track, PanelCanvas.DARK);
            // Thumb height is proportional to the visible share with a minimum of 4: a 50-pixel
            // track, 5 visible rows and 12 items give 20, placed at y0 + 30 * sc / 7.
            int th = Math.max(4, track * visible / n);
            int ty = y0 + (track - th) * sc / s.scrollMax;
            c.fill(x1 - 3, ty, 3, th, PanelCanvas.DIM);
        }
    }

    // === actions =============================================================

    /** Runs one server command at the viewer's position and reports the result. */
    private static void cmd(Session s, MinecraftServer server, ServerPlayer viewer, String command, String done) {
        // Uses the server's own command source, moved to the viewer's level and position and with
        // feedback suppressed, so nothing is echoed to chat.
        CommandSourceStack src = server.createCommandSourceStack()
                .withSuppressedOutput()
                .withLevel(viewer.level())
                .withPosition(viewer.position());
        int r;
        try {
            // The dispatcher returns the command's result count; a value above zero counts as
            // success.
            r = server.getCommands().getDispatcher().execute(command, src);
        } catch (CommandSyntaxException e) {
            // Syntax errors show their own message in red; any other runtime failure is logged
            // with the command and shown as a generic message.
            s.say(e.getRawMessage().getString(), PanelCanvas.RED);
            return;
        } catch (RuntimeException e) {
            TellaRix.LOGGER.warn("[TellaRix] Control panel command failed: {}", command, e);
            s.say("That didn't work", PanelCanvas.RED);
            return;
        }
        // A result of zero or less reports "Nothing changed" in gold instead of the success text.
        s.say(r > 0 ? done : "Nothing changed", r > 0 ? PanelCanvas.GREEN : PanelCanvas.GOLD);
    }
}
