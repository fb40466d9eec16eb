package tellarix.paper;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import tellarix.command.BotTargetArgument;

/**
 * Paper sends only vanilla argument types to clients, so on Paper the bot target is a custom
 * argument type that clients see as a plain word, while the server still reads wildcards.
 */
public final class BotTargetArgumentPaper {
    private BotTargetArgumentPaper() {}

    /** Call before any command is built. */
    public static void install() {
        BotTargetArgument.useForm(PaperForm::new);
    }

    private static final class PaperForm implements CustomArgumentType<String, String> {
        @Override
        public String parse(StringReader reader) throws CommandSyntaxException {
            return BotTargetArgument.read(reader);
        }

        @Override
        public ArgumentType<String> getNativeType() {
            return StringArgumentType.word();
        }
    }
}
