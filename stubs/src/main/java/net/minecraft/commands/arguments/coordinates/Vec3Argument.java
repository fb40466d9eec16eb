// Stand-in for the Minecraft server (net.minecraft): a command argument "x y z", each number absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public final class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** Three numbers; a relative one is added to the source's position. */
    public record Coordinates(double[] values, boolean[] relative) {
        Vec3 resolve(Vec3 origin) {
            double[] o = {origin.x, origin.y, origin.z};
            double[] v = new double[3];
            for (int i = 0; i < 3; i++) v[i] = relative[i] ? o[i] + values[i] : values[i];
            return new Vec3(v[0], v[1], v[2]);
        }
    }

    private Vec3Argument() {}

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (reader.canRead() && reader.peek() == ' ') reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            values[i] = reader.readDouble();
        }
        return new Coordinates(values, relative);
    }
}
