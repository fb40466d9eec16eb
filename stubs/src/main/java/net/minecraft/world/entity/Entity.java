// Stand-in for the Minecraft server (net.minecraft): an entity's id, UUID, position, movement, rotation, tags and removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 knownMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround;
    private final Set<String> tags = new HashSet<>();
    private boolean removed;
    private boolean shiftKeyDown, sprinting;
    private int invulnerableTime;
    /** Ticks left burning: set by a fire or lava block at the feet, put out by water. */
    private int remainingFireTicks;
    private boolean permanentlyInvulnerable;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int tickCount;
    public double fallDistance;
    public boolean horizontalCollision;
    /** Set when the velocity should be resent to clients; nothing in this stand-in reads it back. */
    public boolean syncVelocity;
    /** Set when the entity's state should be resent; nothing in this stand-in reads it back. */
    public boolean needsSync;
    private final RandomSource random = RandomSource.create();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public RandomSource getRandom() { return random; }
    public void setLevel(Level level) { this.level = level; }

    /**
     * Gives the UUID as text; Minecraft gives the custom name or, without one, the entity type's
     * name.
     */
    public Component getName() { return Component.literal(getScoreboardName()); }
    public String getScoreboardName() { return uuid.toString(); }

    // ---- position and size ----
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /** The height {@code scale} of the way up the entity. */
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockY() { return Mth.floor(y); }
    public int getBlockZ() { return Mth.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- movement ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    /** The movement of the last tick. */
    public Vec3 getKnownMovement() { return knownMovement; }
    public boolean onGround() { return onGround; }

    /**
     * Moves by {@code by} and settles on solid ground: the entity stops on top of the first solid
     * block it would enter from above, and stops short of a solid block ahead on each axis (sliding along it).
     */
    public void move(MoverType type, Vec3 by) {
        // Only the block cells at the feet and one block above are tested, not the bounding box,
        // so wide or tall entities can overlap blocks that Minecraft's box collision would stop.
        Vec3 from = position();
        double nx = x + by.x, nz = z + by.z, ny = y + by.y;
        boolean bx = solidAt(nx, y, z) || solidAt(nx, y + 1.0, z);
        if (bx) nx = x;
        boolean bz = solidAt(nx, y, nz) || solidAt(nx, y + 1.0, nz);
        if (bz) nz = z;
        horizontalCollision = bx || bz;
        boolean ground = false;
        if (by.y <= 0.0 && solidAt(nx, ny, nz)) {
            ny = Math.floor(ny) + 1.0;
            ground = true;
        } else if (by.y <= 0.0 && ny == Math.floor(ny) && solidAt(nx, ny - 1.0, nz)) {
            ground = true;
        }
        setPos(nx, ny, nz);
        if (ground) {
            fallDistance = 0.0;
            if (deltaMovement.y < 0.0) deltaMovement = new Vec3(deltaMovement.x, 0.0, deltaMovement.z);
        } else if (ny < from.y) {
            fallDistance += from.y - ny;
        }
        onGround = ground;
        knownMovement = position().subtract(from);
    }

    private boolean solidAt(double x, double y, double z) {
        return level != null && level.getBlockState(BlockPos.containing(x, y, z)).isSolid();
    }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored and the current rotation is used, where Minecraft blends in
        // the previous tick's rotation.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double h = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    // ---- state ----
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /** No swimming in this stand-in. */
    public boolean isSwimming() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !removed; }

    public boolean isInWater() { return level != null && level.getBlockState(blockPosition()).is(Blocks.WATER); }
    public boolean isUnderWater() { return level != null && level.getBlockState(BlockPos.containing(getEyePosition())).is(Blocks.WATER); }
    public boolean isInLava() { return level != null && level.getBlockState(blockPosition()).is(Blocks.LAVA); }
    /**
     * Rain and bubble columns are not counted here, unlike Minecraft.
     */
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    /**
     * Always a full supply; Minecraft tracks air, which runs out underwater.
     */
    public int getAirSupply() { return 300; }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean startRiding(Entity vehicle) {
        // Refuses while already riding; Minecraft dismounts first and takes the new vehicle, and
        // also asks the vehicle whether it accepts a passenger.
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    /**
     * Never collides here; Minecraft asks whether the other entity can be collided with.
     */
    public boolean canCollideWith(Entity other) { return false; }

    public int getInvulnerableTime() { return invulnerableTime; }
    public void setInvulnerableTime(int ticks) { this.invulnerableTime = ticks; }
    public void setPermanentlyInvulnerable(boolean on) { this.permanentlyInvulnerable = on; }
    protected boolean permanentlyInvulnerable() { return permanentlyInvulnerable; }

    // ---- tags and removal ----
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }

    /** Why an entity left its level. */
    public enum RemovalReason { KILLED }

    /** Whether a player's crosshair can land on this entity. */
    public boolean isPickable() { return false; }

    /** The speed factor a block (web, bush) puts on the next move; nothing in this stand-in applies it. */
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 speedMultiplier) {
        stuckSpeedMultiplier = speedMultiplier;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) { return InteractionResult.PASS; }

    /** Plain entities take no harm; living ones, end crystals and TNT minecarts say otherwise. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public void tick() {
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (level != null && (level.getBlockState(blockPosition()).is(Blocks.FIRE) || isInLava())) remainingFireTicks = Math.max(remainingFireTicks, 160);
        else if (isInWater()) remainingFireTicks = 0;
        else if (remainingFireTicks > 0) remainingFireTicks--;
    }
}
