package tellarix.compat;

import com.mojang.authlib.GameProfile;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.fakeplayer.bot.BotPlayerActionPack;

/**
 * TellaRix base class for {@link ServerPlayer}. Runs the bot's action pack each tick and routes
 * knockback and shield blocking through the {@code vexKnockback} / {@code vexBlockUsingItem} hooks.
 */
public abstract class CompatServerPlayer extends ServerPlayer {
    /**
     * The action pack is bound to this player for its whole life.
     */
    private final BotPlayerActionPack actionPack = new BotPlayerActionPack((ServerPlayer) (Object) this);

    // The args of an in-flight knockback(...) call, for the vexKnockback hook.
    private DamageSource knockbackSource;
    private float knockbackDamage;
    private boolean knockbackFromEffect;
    private Entity knockbackAttacker;
    private EntityKnockbackEvent.Cause knockbackCause;

    protected CompatServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile,
                                 ClientInformation clientInfo) {
        super(server, level, profile, clientInfo);
    }

    public BotPlayerActionPack botActionPack() {
        return actionPack;
    }

    @Override
    public void tick() {
        // Queued actions run before the vanilla tick of the same tick.
        actionPack.onUpdate();
        super.tick();
    }

    /** A fake player is server-authoritative. */
    public boolean isClientAuthoritative() {
        return false;
    }

    /** Fake players do not receive waypoint packets. */
    public boolean isReceivingWaypoints() {
        return false;
    }

    // Capture the args, then call the vexKnockback hook.
    @Override
    public final void knockback(double strength, double x, double z, DamageSource source,
                                float damage, boolean fromEffect, Entity attacker,
                                EntityKnockbackEvent.Cause cause) {
        // These fields hold the arguments only while vexKnockback runs. The finally block clears
        // them even if the hook throws.
        this.knockbackSource = source;
        this.knockbackDamage = damage;
        this.knockbackFromEffect = fromEffect;
        this.knockbackAttacker = attacker;
        this.knockbackCause = cause;
        try {
            vexKnockback(strength, x, z);
        } finally {
            this.knockbackSource = null;
            this.knockbackDamage = 0.0F;
            this.knockbackFromEffect = false;
            this.knockbackAttacker = null;
            this.knockbackCause = null;
        }
    }

    /** The real super.knockback call a subclass calls when not suppressing knockback. */
    protected final void superKnockback(double strength, double x, double z) {
        // Outside an in-flight knockback call, or when no cause was given, this passes nulls and
        // falls back to UNKNOWN.
        super.knockback(strength, x, z, knockbackSource, knockbackDamage, knockbackFromEffect,
            knockbackAttacker, knockbackCause == null ? EntityKnockbackEvent.Cause.UNKNOWN : knockbackCause);
    }

    /** Knockback hook: apply (or suppress) super.knockback(...) using the captured args. */
    protected abstract void vexKnockback(double strength, double x, double z);

    // Hands shield blocking to the vexBlockUsingItem hook.
    protected final void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float damage, boolean fullyBlocked) {
        // The source, damage and fullyBlocked flag are dropped, and the hook sees only the level
        // and the attacker.
        vexBlockUsingItem(level, attacker);
    }

    protected abstract void vexBlockUsingItem(ServerLevel level, LivingEntity attacker);

    /** Calls the vanilla {@code hurtServer}. */
    protected boolean vexHurtServer(ServerLevel level, DamageSource source, float amount) {
        // A super call reaches ServerPlayer's hurtServer, so any subclass override of hurtServer
        // is bypassed.
        return super.hurtServer(level, source, amount);
    }

    @Override
    public ItemStack getItemBlockingWith() {
        if (this.isUsingItem()) {
            ItemStack item = this.getUseItem();
            if (item.has(DataComponents.BLOCKS_ATTACKS)) {
                // A shield on cooldown does not block, and super is not consulted.
                if (this.getCooldowns().isOnCooldown(item)) return null;
                // only bots track how long the shield has been up; others have no delay to wait out
                int up = this instanceof BotPlayer bp ? bp.shieldUpTicks() : Integer.MAX_VALUE;
                // With a blockDelayTicks of 5, a bot blocks from its fifth shieldUpTicks onward.
                return up >= item.get(DataComponents.BLOCKS_ATTACKS).blockDelayTicks() ? item : null;
            }
        }
        return super.getItemBlockingWith();
    }

    @Override
    public boolean isInWaterOrRain() {
        if (super.isInWaterOrRain()) return true;
        // The item in use wins. Otherwise a trident in the main hand is taken, and failing that
        // the offhand item is checked.
        ItemStack trident = isUsingItem() ? getUseItem()
                : getMainHandItem().is(Items.TRIDENT) ? getMainHandItem()
                : getOffhandItem();
        // Riptide anywhere is looked up per bot by profile name and applies only to a trident.
        return trident.is(Items.TRIDENT) && EffectiveSettings.of(getGameProfile().name()).riptideAnywhere();
    }
}
