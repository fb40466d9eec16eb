// Stand-in for the Minecraft server (net.minecraft): the blocks the plug-in names, plus stone (the ground), one door, gate, lever and button, and the rail.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = register("air", new Block(p().air()));
    public static final Block VOID_AIR = register("void_air", new Block(p().air()));
    public static final Block STONE = register("stone", new Block(p().strength(1.5f)));
    /**
     * Unlike Minecraft, whose water and lava carry a LEVEL state, these liquid blocks have a
     * single state, and liquid() also clears their shape and collision.
     */
    public static final Block WATER = register("water", new Block(p().liquid(Fluids.WATER).strength(100f)));
    public static final Block LAVA = register("lava", new Block(p().liquid(Fluids.LAVA).strength(100f)));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(p().liquid(Fluids.WATER).strength(100f), BlockStateProperties.DRAG));
    public static final Block COBWEB = register("cobweb", new Block(p().noCollision().forceSolid().strength(4f)));
    /**
     * Minecraft picks powder snow's collision per entity, so one wearing leather boots can stand
     * on it; here noCollision means nothing ever collides.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(p().noCollision().strength(0.25f)));
    /**
     * A single fixed layer; Minecraft's snow has a LAYERS state from one to eight, with a shape
     * that grows with it.
     */
    public static final Block SNOW = register("snow", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.125, 1)).noCollision().replaceable().strength(0.1f)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(p().noCollision().strength(0f)));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(p().noCollision().strength(0f)));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(p().noCollision().strength(0f)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(p().noCollision().forceSolid().strength(1f)));
    public static final Block BAMBOO = register("bamboo", new Block(p().shape(Shapes.box(0.375, 0, 0.375, 0.625, 1, 0.625)).strength(1f).ignitedByLava()));
    public static final Block CACTUS = register("cactus", new Block(p().shape(Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375)).strength(0.4f)));
    public static final Block FIRE = register("fire", new Block(p().empty().strength(0f)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(p().empty().strength(0f)));
    public static final Block CAMPFIRE = register("campfire", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.4375, 1)).strength(2f).ignitedByLava().blockEntity(BlockEntity::new)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.4375, 1)).strength(2f).ignitedByLava().blockEntity(BlockEntity::new)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(p().strength(0.5f)));
    public static final Block TNT = register("tnt", new Block(p().strength(0f).ignitedByLava()));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(p().noCollision().strength(-1f), BlockStateProperties.HORIZONTAL_AXIS));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(p().empty().strength(-1f).blockEntity(BlockEntity::new)));
    public static final Block OBSIDIAN = register("obsidian", new Block(p().strength(50f)));
    public static final Block BEDROCK = register("bedrock", new Block(p().strength(-1f)));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new Block(p().strength(50f), BlockStateProperties.CHARGED));
    public static final Block RAIL = register("rail", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.125, 1)).noCollision().strength(0.7f)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.875, 1)).strength(0.5f)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(p().strength(0.5f)));
    public static final Block MUD = register("mud", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.875, 1)).strength(0.5f)));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(p().strength(0.7f)));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(p().shape(Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375)).strength(0f)));
    public static final Block SLIME_BLOCK = register("slime_block", new Block(p().strength(0f)));
    public static final Block ICE = register("ice", new Block(p().strength(0.5f)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(p().strength(0.5f)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(p().strength(2.8f)));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(p().strength(0.5f)));
    /**
     * Minecraft lets an entity stand on scaffolding unless it is climbing down; here nothing ever
     * collides with it.
     */
    public static final Block SCAFFOLDING = register("scaffolding", new Block(p().noCollision().strength(0f).ignitedByLava()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(p().strength(2.5f).ignitedByLava()));
    public static final Block CHEST = register("chest", new Block(p().strength(2.5f).ignitedByLava().blockEntity(ChestBlockEntity::new)));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new Block(p().strength(2.5f).ignitedByLava().blockEntity(ChestBlockEntity::new)));
    public static final Block BARREL = register("barrel", new Block(p().strength(2.5f).ignitedByLava().blockEntity(BarrelBlockEntity::new)));
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(p().strength(2f).blockEntity(ShulkerBoxBlockEntity::new)));
    public static final Block ENDER_CHEST = register("ender_chest", new Block(p().strength(22.5f).blockEntity(BlockEntity::new)));
    public static final Block FURNACE = register("furnace", new Block(p().strength(3.5f).blockEntity(BlockEntity::new)));
    public static final Block SMOKER = register("smoker", new Block(p().strength(3.5f).blockEntity(BlockEntity::new)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(p().strength(3.5f).blockEntity(BlockEntity::new)));
    public static final Block BREWING_STAND = register("brewing_stand", new Block(p().shape(Shapes.box(0.4375, 0, 0.4375, 0.5625, 0.875, 0.5625)).strength(0.5f).blockEntity(BlockEntity::new)));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.75, 1)).strength(5f).blockEntity(BlockEntity::new)));
    public static final Block LECTERN = register("lectern", new Block(p().strength(2.5f).ignitedByLava().blockEntity(BlockEntity::new)));
    public static final Block JUKEBOX = register("jukebox", new Block(p().strength(2f).ignitedByLava().blockEntity(BlockEntity::new)));
    public static final Block NOTE_BLOCK = register("note_block", new Block(p().strength(0.8f).ignitedByLava()));
    public static final Block BELL = register("bell", new Block(p().shape(Shapes.box(0.25, 0.25, 0.25, 0.75, 1, 0.75)).strength(5f).blockEntity(BlockEntity::new)));
    public static final Block GRINDSTONE = register("grindstone", new Block(p().shape(Shapes.box(0.125, 0.125, 0.125, 0.875, 0.875, 0.875)).strength(2f)));
    public static final Block STONECUTTER = register("stonecutter", new Block(p().shape(Shapes.box(0, 0, 0, 1, 0.5625, 1)).strength(3.5f)));
    public static final Block LOOM = register("loom", new Block(p().strength(2.5f).ignitedByLava()));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block(p().strength(2.5f).ignitedByLava()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(p().strength(2.5f).ignitedByLava()));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(p().strength(2.5f).ignitedByLava()));
    /**
     * The door has only OPEN and HALF states here, while Minecraft's door also carries facing,
     * hinge and powered states.
     */
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, p().shape(Shapes.box(0, 0, 0, 1, 1, 0.1875)).strength(3f).ignitedByLava()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(p().shape(Shapes.box(0, 0, 0.375, 1, 1.5, 0.625)).strength(2f).ignitedByLava()));
    /**
     * Minecraft's levers and buttons also carry face and facing states; these two keep only
     * POWERED.
     */
    public static final Block LEVER = register("lever", new LeverBlock(p().shape(Shapes.box(0.25, 0, 0.3125, 0.75, 0.375, 0.6875)).noCollision().strength(0.5f)));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(p().shape(Shapes.box(0.3125, 0, 0.375, 0.6875, 0.125, 0.625)).noCollision().strength(0.5f)));

    private static Properties p() { return Properties.of(); }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
    }
}
