// Stand-in for the Minecraft server (net.minecraft): a boat steered by its driver's four inputs.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractBoat extends Entity {
    private boolean inputLeft, inputRight, inputUp, inputDown;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    /** The first passenger drives, when it is a living entity. */
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity driver ? driver : null;
    }

    public void setInput(boolean left, boolean right, boolean up, boolean down) {
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = up;
        this.inputDown = down;
    }

    /** Turns by left/right and pushes along the heading by up/down. */
    private void controlBoat() {
        if (inputLeft != inputRight) setYRot(getYRot() + (inputLeft ? -1.0F : 1.0F));
        if (inputUp == inputDown) return;
        double push = inputUp ? 0.04 : -0.005;
        double yaw = Math.toRadians(-getYRot());
        setDeltaMovement(getDeltaMovement().add(new Vec3(Math.sin(yaw) * push, 0.0, Math.cos(yaw) * push)));
    }
}
