// Stand-in for the Minecraft server (net.minecraft): a player's game mode, item use (blocks, fire, crystals, TNT carts, anchors) and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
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
        BlockPos on = hit.getBlockPos();
        BlockState state = level.getBlockState(on);
        if (state.is(Blocks.RESPAWN_ANCHOR) && (stack.is(Items.GLOWSTONE) || state.getValue(BlockStateProperties.CHARGED)))
            return useAnchor(player, (ServerLevel) level, stack, on, state);
        if (stack.is(Items.END_CRYSTAL) || stack.is(Items.TNT_MINECART)) return placeEntity(player, level, stack, on, state);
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

    /** Glowstone charges an empty respawn anchor; using a charged one outside the Nether sets it off (power 5). */
    private static InteractionResult useAnchor(ServerPlayer player, ServerLevel level, ItemStack stack, BlockPos pos, BlockState state) {
        if (stack.is(Items.GLOWSTONE) && !state.getValue(BlockStateProperties.CHARGED)) {
            level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.CHARGED, true));
            if (!player.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        // In the Nether a charged anchor would set the spawn point, which the stand-in does not keep.
        if (level.dimension() == Level.NETHER) return InteractionResult.SUCCESS;
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.explode(new DamageSource(DamageTypes.BAD_RESPAWN_POINT), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5.0F);
        return InteractionResult.SUCCESS;
    }

    /** An end crystal goes on obsidian or bedrock with two free cells above; a TNT minecart goes on a rail. */
    private static InteractionResult placeEntity(ServerPlayer player, Level level, ItemStack stack, BlockPos on, BlockState state) {
        Entity e;
        if (stack.is(Items.TNT_MINECART)) {
            if (!state.is(Blocks.RAIL)) return InteractionResult.FAIL;
            e = new MinecartTNT(EntityTypes.TNT_MINECART, level);
            e.setPos(on.getX() + 0.5, on.getY(), on.getZ() + 0.5);
        } else {
            BlockPos up = on.above();
            if (!(state.is(Blocks.OBSIDIAN) || state.is(Blocks.BEDROCK)) || !level.getBlockState(up).isAir()
                    || !level.getBlockState(up.above()).isAir()
                    || !level.getEntitiesOfClass(Entity.class, new AABB(up).expandTowards(0, 1, 0)).isEmpty())
                return InteractionResult.FAIL;
            e = new EndCrystal(level, up.getX() + 0.5, up.getY(), up.getZ() + 0.5);
        }
        level.addFreshEntity(e);
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Breaks the block (it becomes air). */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        if (level.getBlockState(pos).isAir()) return false;
        return level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
