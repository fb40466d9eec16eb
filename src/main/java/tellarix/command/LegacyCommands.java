package tellarix.command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites old {@code /tellarix} spellings to the current ones before the line is dispatched:
 * {@code teamsettings <team> …} becomes {@code team <team> settings …}.
 */
public final class LegacyCommands {
    private LegacyCommands() {}

    /** The root (with its slash and namespace, if any), the team, and the rest of the line. */
    private static final Pattern TEAM_SETTINGS =
        Pattern.compile("(?i)^(\\s*/?(?:tellarix:)?tellarix\\s+)teamsettings\\s+(\\S+)(.*)$");

    /** The line in its current spelling, or null when it needs no change. */
    public static String rewrite(String line) {
        if (line == null) return null;
        Matcher m = TEAM_SETTINGS.matcher(line);
        return m.matches() ? m.group(1) + "team " + m.group(2) + " settings" + m.group(3) : null;
    }
}
