// Stand-in for the Minecraft server (net.minecraft): a button that sends every input's value, plus extra data, under an id.
package net.minecraft.server.dialog.action;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public record CustomAll(Identifier id, Optional<CompoundTag> additions) implements Action {
}
