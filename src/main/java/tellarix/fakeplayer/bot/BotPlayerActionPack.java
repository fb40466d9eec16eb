package tellarix.fakeplayer.bot;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;
import tellarix.util.HeadMotion;

/**
 * The inputs a client would send for a bot: movement keys, sprint, and the attack / use / jump
 * buttons, applied to the player once per tick ({@link #onUpdate()}, before its vanilla tick).
 */
public class BotPlayerActionPack {

    public enum ActionType { ATTACK, USE, JUMP }

    /** How a button is held: pressed once, or held down until stopped. */
    public static final class Action {
        final boolean continuous;

        private Action(boolean continuous) {
            this.continuous = continuous;
        }

        public static Action once() { return new Action(false); }

        public static Action continuous() { return new Action(true); }
    }

    private final ServerPlayer player;
    private final Map<ActionType, Action> actions = new EnumMap<>(ActionType.class);

    private float forward;
    private float strafing;
    private float speedScale = 1.0F;

    /** The block being mined by a held attack, and how far along it is (0..1). */
    private BlockPos miningPos;
    private float miningProgress;
    /** Jump was pressed by a once-action last tick and is released this tick. */
    private boolean jumpHeld;

    public BotPlayerActionPack(ServerPlayer player) {
        this.player = player;
    }

    // ---- movement ----

    public void setForward(float value) { forward = clampInput(value); }

    public float getForward() { return forward; }

    /** Positive is leftward, negative rightward. */
    public void setStrafing(float value) { strafing = clampInput(value); }

    public float getStrafing() { return strafing; }

    public void stopMovement() {
        forward = 0.0F;
        strafing = 0.0F;
    }

    /** Below 1 walks slower; the scale multiplies both inputs. */
    public void setSpeedScale(float scale) { speedScale = Math.max(0.0F, scale); }

    public void setSprinting(boolean sprinting) { player.setSprinting(sprinting); }

    private static float clampInput(float v) {
        return Math.max(-1.0F, Math.min(1.0F, v));
    }

    /** Leaves the look where it is now: the pack eases no look, so there is nothing to stop. */
    public void stopInterpolation() { }

    // ---- buttons ----

    public void start(ActionType type, Action action) {
        // A new press replaces the old one; a fresh attack starts a fresh dig, a held one re-issued digs on.
        Action prev = actions.put(type, action);
        if (type == ActionType.ATTACK && !(action.continuous && prev != null && prev.continuous)) abortMining();
    }

    public void stop(ActionType type) {
        if (actions.remove(type) == null) return;
        switch (type) {
            case ATTACK -> abortMining();
            case USE -> { if (player.isUsingItem()) player.releaseUsingItem(); }
            case JUMP -> { player.setJumping(false); jumpHeld = false; }
        }
    }

    /** Applies this tick's inputs to the player. */
    public void onUpdate() {
        if (jumpHeld) {
            // A single press lasts one tick.
            jumpHeld = false;
            if (!actions.containsKey(ActionType.JUMP)) player.setJumping(false);
        }
        for (Iterator<Map.Entry<ActionType, Action>> it = actions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ActionType, Action> e = it.next();
            Action a = e.getValue();
            if (player.isRemoved() || !player.isAlive()) break;
            switch (e.getKey()) {
                case ATTACK -> HeadMotion.withAim(player, () -> attack(a.continuous));
                case USE -> HeadMotion.withAim(player, () -> use(a.continuous));
                case JUMP -> {
                    player.setJumping(true);
                    if (!a.continuous) jumpHeld = true;
                }
            }
            if (!a.continuous) it.remove();
        }
        // The movement keys, as the client's input would set them before the travel step.
        player.zza = forward * speedScale;
        player.xxa = strafing * speedScale;
    }

    // ---- what the crosshair is on ----

    private Entity entityInReach() {
        double reach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(reach));
        AABB sweep = new AABB(eye, end).inflate(1.0);
        Entity best = null;
        double bestSq = reach * reach;
        for (Entity e : player.level().getEntitiesOfClass(Entity.class, sweep,
                e -> e != player && e.isPickable() && !e.isSpectator() && e.isAlive())) {
            Optional<Vec3> hit = e.getBoundingBox().clip(eye, end);
            if (hit.isEmpty()) continue;
            double d = eye.distanceToSqr(hit.get());
            if (d < bestSq) { bestSq = d; best = e; }
        }
        if (best == null) return null;
        // A block between the eye and the entity hides it.
        BlockHitResult block = blockInReach();
        if (block != null && eye.distanceToSqr(block.getLocation()) < bestSq) return null;
        return best;
    }

    private BlockHitResult blockInReach() {
        double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(reach));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    // ---- attack ----

    private void attack(boolean held) {
        Entity target = entityInReach();
        if (target != null) {
            abortMining();
            // Only a press hits; a held button (digging) stops at an entity in the way, as a client's does.
            if (held) return;
            player.attack(target);
            McCompat.swing(player, InteractionHand.MAIN_HAND);
            return;
        }
        BlockHitResult hit = blockInReach();
        if (hit == null) {
            abortMining();
            if (!held) McCompat.swing(player, InteractionHand.MAIN_HAND);
            return;
        }
        mine(hit.getBlockPos(), held);
    }

    private void mine(BlockPos pos, boolean held) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (!pos.equals(miningPos)) {
            abortMining();
            miningPos = pos;
        }
        McCompat.swing(player, InteractionHand.MAIN_HAND);
        float step = player.isCreative() ? 1.0F : state.getDestroyProgress(player, level, pos);
        // A single click only breaks what breaks at once; holding digs on.
        if (!held && step < 1.0F) {
            abortMining();
            return;
        }
        miningProgress += step;
        if (miningProgress >= 1.0F) {
            player.gameMode.destroyBlock(pos);
            abortMining();
        }
    }

    private void abortMining() {
        miningPos = null;
        miningProgress = 0.0F;
    }

    // ---- use ----

    private void use(boolean held) {
        // Holding right-click keeps a drawn bow or a raised shield as it is.
        if (held && player.isUsingItem()) return;
        ServerLevel level = player.level();
        BlockHitResult block = blockInReach();
        Entity entity = entityInReach();
        for (InteractionHand hand : InteractionHand.values()) {
            if (entity != null) {
                Vec3 at = entity.position();
                if (McCompat.interactOn(player, entity, hand, at).consumesAction()) return;
            }
            if (block != null && player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, block)
                    .consumesAction()) return;
            InteractionResult r = player.gameMode.useItem(player, level, player.getItemInHand(hand), hand);
            if (r.consumesAction()) return;
        }
    }
}
