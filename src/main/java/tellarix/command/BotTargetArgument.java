package tellarix.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

import tellarix.bot.BotManager;
import tellarix.i18n.VexText;

/**
 * A bot name argument that may hold wildcards: {@code *} for any run of characters and {@code ?}
 * for one, e.g. {@code Guard*} or {@code *} for every bot. The platform may swap in a form its
 * clients understand ({@link #useForm}).
 */
public final class BotTargetArgument implements ArgumentType<String> {

    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
            v -> new LiteralMessage("Invalid bot name '" + v + "'"));

    /** Makes the argument type handed to commands. */
    private static volatile Supplier<ArgumentType<String>> form = BotTargetArgument::new;

    /** Completes the bot names, and {@code *} for all of them. */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST = (ctx, builder) -> {
        List<String> names = new ArrayList<>(BotManager.getBotNames());
        if (!names.isEmpty()) names.add("*");
        return SharedSuggestionProvider.suggest(names, builder);
    };

    private BotTargetArgument() {}

    public static ArgumentType<?> target() {
        return form.get();
    }

    /** Replaces the argument type commands are built with (before they are built). */
    public static void useForm(Supplier<ArgumentType<String>> f) {
        form = f;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return read(reader);
    }

    /** Reads one bot name or pattern: up to the next space, letters, digits, _, * and ?. */
    public static String read(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String s = reader.getString().substring(start, reader.getCursor());
        if (!s.matches("[A-Za-z0-9_*?]{1,16}")) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader, s);
        }
        return s;
    }

    /** The bot names the pattern stands for; a plain name must be a tracked bot. */
    public static List<String> resolve(String pattern) {
        List<String> out = new ArrayList<>();
        if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
            String name = BotManager.resolveCanonicalBotName(pattern);
            if (name != null) out.add(name);
            return out;
        }
        Pattern re = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
                Pattern.CASE_INSENSITIVE);
        for (String name : BotManager.getBotNames()) {
            if (re.matcher(name).matches()) out.add(name);
        }
        return out;
    }

    /**
     * Runs {@code perBot} for every bot the argument stands for and returns how many there were;
     * with none the source is told so and 0 comes back.
     */
    public static int runForEach(CommandContext<CommandSourceStack> ctx, String argName, Consumer<String> perBot) {
        String pattern = ctx.getArgument(argName, String.class);
        List<String> names = resolve(pattern);
        if (names.isEmpty()) {
            ctx.getSource().sendFailure(VexText.literal("[TellaRix] No bot matches '\u00a7e" + pattern + "\u00a7r'."));
            return 0;
        }
        names.forEach(perBot);
        return names.size();
    }
}
