// Stand-in for the Minecraft server (net.minecraft): the shared block-state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Declares only six of the shared properties; the server's class declares many more.
 */
public final class BlockStateProperties {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty DRAG = BooleanProperty.create("drag");
    /** A respawn anchor holding glowstone. */
    public static final BooleanProperty CHARGED = BooleanProperty.create("charged");
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER);
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = EnumProperty.create("axis", Direction.Axis.X, Direction.Axis.Z);
}
