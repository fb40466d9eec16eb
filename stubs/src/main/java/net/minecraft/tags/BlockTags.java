// Stand-in for the Minecraft server (net.minecraft): block tags, holding the stand-in's blocks that belong to them.
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    /**
     * Members are fixed here (rails gets none), whereas the server fills tags from data packs.
     */
    public static final TagKey<Block> CLIMBABLE = bind("climbable", Blocks.SCAFFOLDING);
    public static final TagKey<Block> BUTTONS = bind("buttons", Blocks.STONE_BUTTON);
    public static final TagKey<Block> RAILS = bind("rails");
    public static final TagKey<Block> BEDS = bind("beds");
    public static final TagKey<Block> ANVIL = bind("anvil");

    private static TagKey<Block> bind(String name, Block... blocks) {
        return BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), blocks);
    }
}
