// Stand-in for the Minecraft server (net.minecraft): a button, pressed (powered) when used.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) { super(properties, BlockStateProperties.POWERED); }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(BlockStateProperties.POWERED)) return InteractionResult.CONSUME;
        // Unlike Minecraft, no tick is scheduled to release the button, so it stays powered.
        level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), 3);
        return InteractionResult.SUCCESS;
    }
}
