/*
 * Colours and tags player name tags through scoreboard teams. parse turns user input into a key of
 * NAMES or "none". apply puts the player on a team whose name comes from a prefix, the optional
 * tag and the colour, creating the team when needed and setting its colour and tag prefix, or
 * takes the player off one of these teams when there is neither colour nor tag. Teams without one
 * of the two prefixes are never changed, and a player already on such a team is left there.
 */
package tellarix.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import tellarix.compat.McCompat;
import tellarix.i18n.VexText;

public final class NameTagColour {

    private static final String TEAM_PREFIX = "tellarix_c_";
    private static final String TAG_TEAM_PREFIX = "tellarix_t_";

    private NameTagColour() {
    }

    public enum Tag {
        BOT("BOT", ChatFormatting.AQUA),
        DEV("DEV", ChatFormatting.YELLOW);

        public final String label;
        public final ChatFormatting colour;

        Tag(String label, ChatFormatting colour) {
            this.label = label;
            this.colour = colour;
        }
    }

    /**
     * Recognises teams by name prefix alone, so any team whose name starts with either prefix is
     * treated as managed here.
     */
    private static boolean ours(PlayerTeam t) {
        return t.getName().startsWith(TEAM_PREFIX) || t.getName().startsWith(TAG_TEAM_PREFIX);
    }

    /**
     * Insertion order is kept, so suggestions lists the 16 standard colours first, then the
     * aliases.
     */
    private static final Map<String, ChatFormatting> NAMES = new LinkedHashMap<>();
    public static final String NONE = "none";

    static {
        NAMES.put("black", ChatFormatting.BLACK);
        NAMES.put("dark_blue", ChatFormatting.DARK_BLUE);
        NAMES.put("dark_green", ChatFormatting.DARK_GREEN);
        NAMES.put("dark_aqua", ChatFormatting.DARK_AQUA);
        NAMES.put("dark_red", ChatFormatting.DARK_RED);
        NAMES.put("dark_purple", ChatFormatting.DARK_PURPLE);
        NAMES.put("gold", ChatFormatting.GOLD);
        NAMES.put("gray", ChatFormatting.GRAY);
        NAMES.put("dark_gray", ChatFormatting.DARK_GRAY);
        NAMES.put("blue", ChatFormatting.BLUE);
        NAMES.put("green", ChatFormatting.GREEN);
        NAMES.put("aqua", ChatFormatting.AQUA);
        NAMES.put("red", ChatFormatting.RED);
        NAMES.put("light_purple", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("yellow", ChatFormatting.YELLOW);
        NAMES.put("white", ChatFormatting.WHITE);

        // Aliases share a formatting but stay their own keys; parse returns "grey" as is, so it
        // gets team tellarix_c_grey, separate from tellarix_c_gray with the same colour.
        NAMES.put("grey", ChatFormatting.GRAY);
        NAMES.put("dark_grey", ChatFormatting.DARK_GRAY);
        NAMES.put("silver", ChatFormatting.GRAY);
        NAMES.put("charcoal", ChatFormatting.DARK_GRAY);
        NAMES.put("crimson", ChatFormatting.DARK_RED);
        NAMES.put("maroon", ChatFormatting.DARK_RED);
        NAMES.put("blood", ChatFormatting.DARK_RED);
        NAMES.put("scarlet", ChatFormatting.RED);
        NAMES.put("salmon", ChatFormatting.RED);
        NAMES.put("coral", ChatFormatting.RED);
        NAMES.put("pink", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("magenta", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("rose", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("violet", ChatFormatting.DARK_PURPLE);
        NAMES.put("purple", ChatFormatting.DARK_PURPLE);
        NAMES.put("indigo", ChatFormatting.DARK_PURPLE);
        NAMES.put("plum", ChatFormatting.DARK_PURPLE);
        NAMES.put("lavender", ChatFormatting.LIGHT_PURPLE);
        NAMES.put("navy", ChatFormatting.DARK_BLUE);
        NAMES.put("midnight", ChatFormatting.DARK_BLUE);
        NAMES.put("royal", ChatFormatting.BLUE);
        NAMES.put("sky", ChatFormatting.AQUA);
        NAMES.put("cyan", ChatFormatting.AQUA);
        NAMES.put("turquoise", ChatFormatting.AQUA);
        NAMES.put("teal", ChatFormatting.DARK_AQUA);
        NAMES.put("ocean", ChatFormatting.DARK_AQUA);
        NAMES.put("lime", ChatFormatting.GREEN);
        NAMES.put("mint", ChatFormatting.GREEN);
        NAMES.put("emerald", ChatFormatting.DARK_GREEN);
        NAMES.put("forest", ChatFormatting.DARK_GREEN);
        NAMES.put("olive", ChatFormatting.DARK_GREEN);
        NAMES.put("amber", ChatFormatting.GOLD);
        NAMES.put("orange", ChatFormatting.GOLD);
        NAMES.put("bronze", ChatFormatting.GOLD);
        NAMES.put("brown", ChatFormatting.GOLD);
        NAMES.put("sand", ChatFormatting.YELLOW);
        NAMES.put("cream", ChatFormatting.YELLOW);
        NAMES.put("lemon", ChatFormatting.YELLOW);
        NAMES.put("snow", ChatFormatting.WHITE);
        NAMES.put("ivory", ChatFormatting.WHITE);
        NAMES.put("ghost", ChatFormatting.WHITE);
        NAMES.put("void", ChatFormatting.BLACK);
        NAMES.put("obsidian", ChatFormatting.BLACK);
    }

    /**
     * "none" comes first, followed by every key of NAMES in insertion order.
     */
    public static String[] suggestions() {
        String[] out = new String[NAMES.size() + 1];
        out[0] = NONE;
        int i = 1;
        for (String k : NAMES.keySet())
            out[i++] = k;
        return out;
    }

    public static String parse(String raw) {
        // Example: " Dark-Grey " becomes "dark-grey" after lowercasing and trimming, then
        // "dark_grey". "off", "clear" and "default" are accepted as "none".
        String v = raw.toLowerCase(Locale.ROOT).trim().replace(' ', '_').replace("-", "_");
        if (v.equals(NONE) || v.equals("off") || v.equals("clear") || v.equals("default"))
            return NONE;
        if (NAMES.containsKey(v))
            return v;
        // The message holds the raw input and § formatting codes meant for chat display.
        throw new IllegalArgumentException("Unknown colour '§e" + raw
                + "§r'. Run §e/tellarix settings nametagcolour§r for the list.");
    }

    /**
     * Null for "none" or any name not in NAMES.
     */
    public static ChatFormatting formatting(String colourName) {
        return NAMES.get(colourName);
    }

    public static void apply(MinecraftServer server, ServerPlayer player, String colourName) {
        apply(server, player, colourName, null);
    }

    /**
     * tag may be null. A null or unknown colour name counts as no colour.
     */
    public static void apply(MinecraftServer server, ServerPlayer player, String colourName, Tag tag) {
        if (server == null || player == null)
            return;
        ServerScoreboard scoreboard = server.getScoreboard();
        String entry = player.getScoreboardName();

        boolean noColour = colourName == null || NONE.equals(colourName);
        ChatFormatting fmt = noColour ? null : NAMES.get(colourName);
        if (fmt == null)
            noColour = true;

        // Neither colour nor tag: the player only leaves a team of ours; a player on a foreign
        // team keeps it.
        if (tag == null && noColour) {
            PlayerTeam current = scoreboard.getPlayersTeam(entry);
            if (current != null && ours(current))
                scoreboard.removePlayerFromTeam(entry, current);
            return;
        }

        // Examples: gold without tag gives "tellarix_c_gold"; DEV with gold gives
        // "tellarix_t_dev_gold"; BOT without colour gives "tellarix_t_bot_none".
        String teamName = tag == null
                ? TEAM_PREFIX + colourName
                : TAG_TEAM_PREFIX + tag.name().toLowerCase(Locale.ROOT) + "_" + (noColour ? NONE : colourName);
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamName);
            // Only new teams get this setting, so an existing team keeps whatever it already has.
            team.setSeeFriendlyInvisibles(false);
        }
        // The colour is set only when it differs. With no colour, as for a tag-only team, the
        // team's colour is left as it is.
        if (fmt != null && !McCompat.teamColourIs(team, fmt))
            McCompat.setTeamColour(team, fmt);
        // The prefix is set on every call; colour-only teams get an empty prefix.
        McCompat.setTeamPrefix(team, tag == null
                ? Component.empty()
                : VexText.literal(tag.label + " ").withStyle(ChatFormatting.BOLD, tag.colour));

        // Leave players alone who are already on a team that isn't one of ours.
        PlayerTeam current = scoreboard.getPlayersTeam(entry);
        if (current != null && current != team && !ours(current))
            return;
        // Joins only when not already a member, so repeated sweeps with the same result change no
        // membership.
        if (current != team)
            scoreboard.addPlayerToTeam(entry, team);
    }
}
