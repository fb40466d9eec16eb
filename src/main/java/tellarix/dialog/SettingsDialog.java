package tellarix.dialog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.BooleanInput;
import net.minecraft.server.dialog.input.InputControl;
import net.minecraft.server.dialog.input.SingleOptionInput;
import net.minecraft.server.dialog.input.TextInput;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

import tellarix.gui.SettingCategories;
import tellarix.gui.TellaRixSettingsMenu;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.tierlab.TierLab;

/**
 * The settings UI, built from a native multi-action dialog (text boxes, option lists and toggles).
 *
 * <p>A category list leads to pages of settings, one page at a time; every button saves the page it was clicked on. If the
 * dialog cannot be encoded or sent, the 9x6 chest menu opens instead. Settings in {@link #HIDDEN} are left out.
 */
public final class SettingsDialog {

    private SettingsDialog() {}

    /** The custom-click-action channel the settings form answers on. */
    public static final Identifier CHANNEL = Identifier.parse("tellarix:settings_form");
    /** Where the clicked button leads ("cat", "stay", "home" or "chest"). */
    private static final String GO = "vxgo";
    /** Which category the page belongs to ("" is the all-settings view). */
    private static final String CAT = "vxcat";
    /** Which page of that category the form is on. Every button carries it, so the submitted rows are read against that page. */
    private static final String PAGE = "vxpage";
    /** How many setting rows a category page shows. */
    private static final int PER_PAGE = 7;
    /** Field ids: {@code s0}, {@code s1}, ... for the settings in page order (the on-screen order). */
    private static String slot(int i) {
        // Slot numbers restart at zero on every page; they index the page, not the full list.
        return "s" + i;
    }
    /** Longest value a text field or an added option shows and accepts. */
    private static final int TEXT_MAX = 64;

    public interface Response {
        String text(String key);
        Boolean bool(String key);
    }

    /** Settings left out of the dialog. */
    private static final Set<String> HIDDEN = Set.of("spread-out");

    public static void openCategories(ServerPlayer player) {
        show(player, buildCategories(visible(scopeOf(player))));
    }

    public static Dialog buildCategories(List<SettingsCli.Entry> all) {
        List<ActionButton> buttons = new ArrayList<>();
        // Duplicates in the category order are dropped while first positions are kept; categories
        // with no visible settings get no button.
        for (String cat : new LinkedHashSet<>(SettingCategories.ORDER)) {
            int n = 0;
            for (SettingsCli.Entry e : all) if (SettingCategories.of(e.key()).equals(cat)) n++;
            if (n == 0) continue;
            buttons.add(button(cat + "  \u00a77" + n, SettingCategories.blurb(cat), 200, "cat", cat, 0));
        }
        buttons.add(button("\u00a77All settings, one per page", "Every setting in order", 200, "cat", "", 0));
        buttons.add(button("\u00a77The old chest menu", "The 9x6 chest from 3.1.76", 200, "chest", "", 0));

        return new MultiActionDialog(
                common(Component.literal("\u00A76TellaRix Settings"),
                        List.of(body("\u00A77" + all.size() + " settings. Pick a category.")), List.of()),
                buttons, Optional.of(close()), 1
        );
    }

    /** The settings that belong on a category's page (every visible one when the category is blank). */
    private static List<SettingsCli.Entry> rowsOf(GameplaySettingsScope scope, String category) {
        List<SettingsCli.Entry> rows = new ArrayList<>();
        for (SettingsCli.Entry e : visible(scope)) {
            if (category.isEmpty() || SettingCategories.of(e.key()).equals(category)) rows.add(e);
        }
        return rows;
    }

    /** One page of those settings (at least one page, even when there are none yet). */
    private static List<SettingsCli.Entry> pageOf(GameplaySettingsScope scope, String category, int page) {
        List<SettingsCli.Entry> rows = rowsOf(scope, category);
        // Ceiling division with a floor of one page, e.g. 15 rows give (15+6)/7 = 3 pages and 0
        // rows give 1 page, so the clamp below always has a valid range.
        int pages = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps into 0..pages-1, e.g. page 5 of 3 becomes 2 and -1 becomes 0, matching
        // buildCategory.
        int p = Math.max(0, Math.min(page, pages - 1));
        return rows.subList(p * PER_PAGE, Math.min(rows.size(), (p + 1) * PER_PAGE));
    }

    public static void openCategory(ServerPlayer player, String category, int page) {
        show(player, buildCategory(rowsOf(scopeOf(player), category), category, page));
    }

    public static Dialog buildCategory(List<SettingsCli.Entry> rows, String category, int page) {
        int pages = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
        // A stale or out-of-range page number from a button payload lands on the nearest real
        // page.
        page = Math.max(0, Math.min(page, pages - 1));
        List<SettingsCli.Entry> shown = rows.subList(page * PER_PAGE, Math.min(rows.size(), (page + 1) * PER_PAGE));

        List<Input> inputs = new ArrayList<>(shown.size());
        for (int i = 0; i < shown.size(); i++) inputs.add(new Input(slot(i), control(shown.get(i))));

        List<DialogBody> bodies = new ArrayList<>();
        String head = category.isEmpty() ? "All settings" : category;
        String blurb = category.isEmpty() ? "" : SettingCategories.blurb(category);
        bodies.add(body("\u00A7f" + head + "\u00A77  -  page " + (page + 1) + " of " + pages
                + (blurb.isEmpty() ? "" : "\n\u00A78" + blurb)));

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(button("\u00A7aSave", "Apply the changes on this page", 98, "stay", category, page));
        if (page > 0) buttons.add(button("\u00A7e< Back", "Save and go back a page", 98, "cat", category, page - 1));
        if (page < pages - 1) buttons.add(button("\u00A7eNext >", "Save and go on a page", 98, "cat", category, page + 1));
        buttons.add(button("\u00A77Categories", "Save and go back to the category list", 98, "home", category, page));

        // Each button's payload carries which page it was clicked on, so "Save" (or a move to another page) comes straight
        // back to the same page.
        return new MultiActionDialog(
                common(Component.literal("\u00A76" + head), bodies, inputs),
                buttons, Optional.of(close()), 2
        );
    }

    public static void onSubmit(ServerPlayer player, Response response) {
        if (player == null || response == null) return;
        // TierLab sees every response on this path before the permission check, and a response it
        // claims goes no further here.
        if (TierLab.onDialog(player, response)) return; // TierLab may claim the response first.
        CommandSourceStack source = player.createCommandSourceStack();
        // Only operators get further: anyone else's submission is dropped without saving or
        // reopening anything, so a form shown earlier cannot change settings once the player is no
        // longer an operator.
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source)) {
            tellarix.TellaRix.LOGGER.debug("[TellaRix] ignoring a settings form from {} (not an operator)", player.getScoreboardName());
            return;
        }

        // Without a destination the player returns to the category list, and a missing category
        // means the all-settings view.
        String go = or(response.text(GO), "home");
        String category = or(response.text(CAT), "");
        int page = parse(response.text(PAGE));

        // The chest button only appears on the category list, which has no inputs, so there is
        // nothing to save before leaving.
        if (!"chest".equals(go)) {
            GameplaySettingsScope scope = scopeOf(player);
            int changed = 0;
            // The submitted slots are read against the page rebuilt from the current settings with
            // the same clamping as buildCategory, so s0..s6 map back to the entries shown at those
            // positions.
            List<SettingsCli.Entry> shown = pageOf(scope, category, page);
            for (int i = 0; i < shown.size(); i++) {
                SettingsCli.Entry e = shown.get(i);
                String want;
                if ("BOOL".equals(e.kind())) {
                    Boolean b = response.bool(slot(i));
                    // A missing toggle value means the field was not submitted; skip it rather
                    // than treat it as off.
                    if (b == null) continue;
                    want = b ? "on" : "off";
                } else {
                    want = response.text(slot(i));
                }
                // A blank text field is never applied, so clearing a box leaves the setting as it
                // was instead of setting it to empty.
                if (want == null || want.isEmpty()) continue;
                String have = SettingsCli.currentValue(scope, e.key());
                // Values equal to the current one, ignoring case, are skipped, so "changed" counts
                // only real changes and an unchanged page is never persisted.
                if (have != null && have.equalsIgnoreCase(want)) continue;
                try {
                    SettingsCli.apply(source, scope, e.key(), want);
                    changed++;
                } catch (Throwable t) {
                    tellarix.TellaRix.LOGGER.debug("[TellaRix] settings form could not set {}={}: {}", e.key(), want, t.toString());
                }
            }
            // Persist once per submission, and only when something changed and a server is known.
            if (changed > 0 && tellarix.TellaRix.SERVER != null) scope.persist(tellarix.TellaRix.SERVER);
        }

        switch (go) {
            case "chest" -> openChest(player);
            case "home" -> openCategories(player);
            // Any unrecognised destination is also handled as "cat".
            default -> openCategory(player, category, page); // "cat" (this category, that page) and "stay" (this page)
        }
    }

    private static String or(String s, String fallback) {
        return s != null && !s.isEmpty() ? s : fallback;
    }

    /**
     * A missing or malformed page number reads as the first page.
     */
    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Opens the legacy 9x6 chest menu (also the fallback when the dialog cannot be shown). */
    public static void openChest(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new TellaRixSettingsMenu(containerId, inventory),
                Component.literal("TellaRix Settings")
        ));
    }

    // ===== widgets =====

    private static InputControl control(SettingsCli.Entry e) {
        String label = "\u00A7f" + TellaRixSettingsMenu.displayName(e.key());
        String value = e.value() == null ? "" : e.value();

        if ("BOOL".equals(e.kind())) {
            // The toggle starts on only when the stored value is "on", ignoring case; anything
            // else, including no value, starts off.
            return new BooleanInput(Component.literal(label), "on".equalsIgnoreCase(value), "on", "off");
        }

        List<String> options = e.values();
        // Lists of more than 24 options fall back to a free text box.
        if (options != null && !options.isEmpty() && options.size() <= 24) {
            List<SingleOptionInput.Entry> entries = new ArrayList<>(options.size());
            boolean matched = false;
            for (String o : options) {
                boolean initial = o.equalsIgnoreCase(value);
                matched |= initial;
                entries.add(new SingleOptionInput.Entry(o, Optional.of(Component.literal(o)), initial));
            }
            if (!matched && !entries.isEmpty()) {
                // The current value is not among the options: with no value, select the first option; otherwise add the
                // value itself as the selected entry.
                if (value.isEmpty()) {
                    SingleOptionInput.Entry first = entries.get(0);
                    // Entries cannot be changed in place, so the first one is rebuilt with its
                    // selected flag set.
                    entries.set(0, new SingleOptionInput.Entry(first.id(), first.display(), true));
                } else {
                    // An unlisted current value is cut to TEXT_MAX characters and put first, so
                    // the list still opens on what is set now.
                    String id = value.length() > TEXT_MAX ? value.substring(0, TEXT_MAX) : value;
                    entries.add(0, new SingleOptionInput.Entry(id, Optional.of(Component.literal(id)), true));
                }
            }
            return new SingleOptionInput(160, entries, Component.literal(label), true);
        }
        return new TextInput(160, Component.literal(label), true, value.length() > TEXT_MAX ? value.substring(0, TEXT_MAX) : value, TEXT_MAX, Optional.empty());
    }

    private static ActionButton button(String label, String tooltip, int width, String go, String category, int page) {
        CompoundTag extra = new CompoundTag();
        extra.putString(GO, go);
        extra.putString(CAT, category);
        // The page is stored as text and read back by parse.
        extra.putString(PAGE, String.valueOf(page));
        CustomAll all = new CustomAll(CHANNEL, Optional.of(extra));
        return new ActionButton(
                new CommonButtonData(Component.literal(label),
                        tooltip == null || tooltip.isEmpty() ? Optional.empty() : Optional.of(Component.literal("\u00A77" + tooltip)),
                        width),
                Optional.of(all));
    }

    private static ActionButton close() {
        return new ActionButton(new CommonButtonData(Component.literal("\u00A77Close"), 98), Optional.empty());
    }

    private static DialogBody body(String text) {
        return new PlainMessage(Component.literal(text), 300);
    }

    private static CommonDialogData common(Component title, List<DialogBody> bodies, List<Input> inputs) {
        return new CommonDialogData(title, Optional.empty(), true, false, DialogAction.WAIT_FOR_RESPONSE, bodies, inputs);
    }

    private static void show(ServerPlayer player, Dialog dialog) {
        ClientboundShowDialogPacket packet = new ClientboundShowDialogPacket(Holder.direct(dialog));
        // The packet is encoded into a throwaway buffer first, so a dialog that would fail to
        // encode opens the chest instead of being sent.
        ByteBuf probe = Unpooled.buffer();
        try {
            ClientboundShowDialogPacket.CONTEXT_FREE_STREAM_CODEC.encode(probe, packet);
        } catch (Throwable t) {
            // A dialog that will not encode falls back to the chest menu instead of being sent.
            tellarix.TellaRix.LOGGER.warn("[TellaRix] the settings dialog would not encode; falling back to the chest menu", t);
            openChest(player);
            return;
        } finally {
            // The probe buffer is released whether or not encoding succeeded.
            probe.release();
        }
        try {
            player.connection.send(packet);
        } catch (Throwable t) {
            tellarix.TellaRix.LOGGER.warn("[TellaRix] could not show the settings dialog", t);
            openChest(player);
        }
    }

    private static GameplaySettingsScope scopeOf(ServerPlayer player) {
        // The player is not used; every player edits the same global scope.
        return GameplaySettingsScope.global();
    }

    private static List<SettingsCli.Entry> visible(GameplaySettingsScope scope) {
        List<SettingsCli.Entry> out = new ArrayList<>();
        for (SettingsCli.Entry e : SettingsCli.entries(scope)) {
            if (!HIDDEN.contains(e.key())) out.add(e);
        }
        return out;
    }
}
