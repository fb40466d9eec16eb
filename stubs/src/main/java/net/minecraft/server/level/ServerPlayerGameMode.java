// Stand-in for the Minecraft server (net.minecraft): a player's game mode, item use and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /** Uses the item in the air: the item decides. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.use(level, player, hand);
    }

    /** Uses the item on a block: a block item is placed against the face hit, into air, unless a BlockPlaceEvent is cancelled. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (stack.is(Items.FLINT_AND_STEEL)) return light(player, level, hit);
        if (!(stack.getItem() instanceof BlockItem blockItem)) return InteractionResult.PASS;
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        if (!level.getBlockState(at).isAir()) return InteractionResult.FAIL;
        level.setBlockAndUpdate(at, blockItem.getBlock().defaultBlockState());
        BlockPlaceEvent e = new BlockPlaceEvent(new CraftWorld((ServerLevel) level).getBlockAt(at.getX(), at.getY(), at.getZ()),
                CraftItemStack.asBukkitCopy(stack), player.getBukkitEntity(), true,
                hand == InteractionHand.MAIN_HAND ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            return InteractionResult.FAIL;
        }
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Flint and steel: TNT hit becomes lit TNT; otherwise fire goes into the air against the face hit. */
    private static InteractionResult light(ServerPlayer player, Level level, BlockHitResult hit) {
        BlockPos on = hit.getBlockPos();
        if (level.getBlockState(on).is(Blocks.TNT)) {
            level.setBlockAndUpdate(on, Blocks.AIR.defaultBlockState());
            level.addFreshEntity(new PrimedTnt(level, on.getX() + 0.5, on.getY(), on.getZ() + 0.5, player));
            return InteractionResult.SUCCESS;
        }
        BlockPos at = on.relative(hit.getDirection());
        if (!level.getBlockState(at).isAir()) return InteractionResult.FAIL;
        level.setBlockAndUpdate(at, Blocks.FIRE.defaultBlockState());
        return InteractionResult.SUCCESS;
    }

    /** Breaks the block (it becomes air). */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        if (level.getBlockState(pos).isAir()) return false;
        return level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
