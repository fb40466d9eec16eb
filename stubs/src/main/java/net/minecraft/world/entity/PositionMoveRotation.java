// Stand-in for the Minecraft server (net.minecraft): a teleport target (position, movement, rotation).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
