// Stand-in for the Minecraft server (net.minecraft): an entity kind with its id and size.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    private final String id;
    private final float width, height;

    EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
        // Registers itself when constructed; Minecraft builds a type and registers it in a
        // separate step.
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), this);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override public String toString() { return "minecraft:" + id; }
}
