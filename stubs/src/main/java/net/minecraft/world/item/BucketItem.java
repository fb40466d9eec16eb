// Stand-in for the Minecraft server (net.minecraft.world.item): a bucket that pours its water where the player looks, or scoops a water source up.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BucketItem extends Item {
    private static final double REACH = 5.0;
    private final boolean water;

    public BucketItem(int maxStackSize, boolean water) {
        super(maxStackSize, 0);
        this.water = water;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        // Only water sources are scooped in this stub, where Minecraft's bucket also picks up
        // lava.
        if (!water) {
            // The first water source along the look within reach.
            for (double d = 0.0; d <= REACH; d += 0.1) {
                BlockPos at = BlockPos.containing(eye.add(look.scale(d)));
                if (level.getBlockState(at).isSolid()) break;
                if (!level.getFluidState(at).isSource() || !level.getBlockState(at).is(Blocks.WATER)) continue;
                level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
                player.getItemInHand(hand).shrink(1);
                if (player.getItemInHand(hand).isEmpty()) player.setItemInHand(hand, new ItemStack(Items.WATER_BUCKET));
                else player.getInventory().add(new ItemStack(Items.WATER_BUCKET));
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(REACH)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        if (level.getBlockState(at).isSolid()) return InteractionResult.FAIL;
        level.setBlockAndUpdate(at, Blocks.WATER.defaultBlockState());
        // The bucket replaces the water bucket even in creative, where Minecraft keeps the water
        // bucket in hand.
        player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }
}
