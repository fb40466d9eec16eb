// Stand-in for the Minecraft server (net.minecraft): health, attributes, effects, equipment, item use, travel, hurt and death.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final AttributeModifier SPEED_MODIFIER_SPRINTING = new AttributeModifier(
            Identifier.withDefaultNamespace("sprinting"), 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /** Ticks a swing lasts. */
    private static final int SWING_DURATION = 6;

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;

    public float xxa, yya, zza;
    protected boolean jumping;
    public float yBodyRot;
    public float yHeadRot;

    public int hurtTime;
    /** Ticks left during which a new hit is ignored (over 10) or lessened. */
    public int damageCooldownTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;

    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int ticksUsingItem;
    private boolean swinging;
    private int swingTime;
    protected int attackStrengthTicker;
    private int autoSpinAttackTicks;
    private boolean fallFlying;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // ---- attributes ----
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    /** An attribute's value with the modifiers the item in the main hand carries. */
    protected double withHeldItem(Holder<Attribute> attribute) {
        double base = getAttributeValue(attribute);
        ItemAttributeModifiers mods = getMainHandItem().get(DataComponents.ATTRIBUTE_MODIFIERS);
        return mods == null ? base : mods.compute(attribute, base, EquipmentSlot.MAINHAND);
    }

    // ---- health ----
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    // ---- effects ----
    /** Absorption gives 4 extra health per level while it lasts. */
    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any instance of the same effect outright and always reports success; Minecraft
        // merges with the existing instance, keeping the stronger or longer one, and can refuse
        // the effect.
        effects.put(effect.getEffect(), effect);
        if (effect.getEffect() == MobEffects.ABSORPTION) absorption = Math.max(absorption, 4.0F * (effect.getAmplifier() + 1));
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Sends equipment changes to watching clients; there are none in this stand-in. */
    public void detectEquipmentUpdates() {}

    // ---- item use and swinging ----
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedItemHand = hand;
        ticksUsingItem = 0;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    public int getTicksUsingItem() { return isUsingItem() ? ticksUsingItem : 0; }
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, ticksUsingItem);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        ticksUsingItem = 0;
    }

    /** A use that ran its full time: the item's effect (food, potion), then the use ends. */
    protected void completeUsingItem() {
        useItem.finishUsingItem(level(), this);
        stopUsingItem();
    }

    /** The item in use when it blocks attacks, or null. */
    public ItemStack getItemBlockingWith() {
        return isUsingItem() && useItem.has(DataComponents.BLOCKS_ATTACKS) ? useItem : null;
    }

    public boolean isBlocking() { return getItemBlockingWith() != null; }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    public void swingAndResetAttackStrength(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        swing(hand);
        attackStrengthTicker = 0;
    }

    public boolean isSwinging() { return swinging; }
    public float getSwingAnimation(float partialTick) {
        return swinging ? Math.min(1.0F, (swingTime + partialTick) / SWING_DURATION) : 0.0F;
    }

    // ---- rotation ----
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        speed.removeModifier(SPEED_MODIFIER_SPRINTING.id());
        if (sprinting) speed.addTransientModifier(SPEED_MODIFIER_SPRINTING);
    }

    public boolean isFallFlying() { return fallFlying; }
    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }
    public boolean isAutoSpinAttack() { return autoSpinAttackTicks > 0; }

    /** A riptide spin for {@code ticks} ticks. */
    public void startAutoSpinAttack(int ticks, float damage, ItemStack stack) { autoSpinAttackTicks = ticks; }
    public boolean onClimbable() { return false; }

    /** Whether nothing solid lies on the straight line between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        double len = from.distanceTo(to);
        for (double d = 0.0; d < len; d += 0.25) {
            Vec3 at = from.add(to.subtract(from).scale(d / len));
            if (level().getBlockState(BlockPos.containing(at)).isSolid()) return false;
        }
        return true;
    }

    // ---- travel ----
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** One step of movement: inputs, speed and yaw across, jumping up, gravity down to solid ground. */
    public void travel(Vec3 input) {
        double len = input.horizontalDistance();
        double mx = 0.0, mz = 0.0;
        if (len > 1.0E-7) {
            double scale = getSpeed() * 2.15 / Math.max(1.0, len);
            double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
            mx = (input.x * cos - input.z * sin) * scale;
            mz = (input.z * cos + input.x * sin) * scale;
        }
        Vec3 d = getDeltaMovement();
        double vy = jumping && onGround() ? 0.42 : d.y;
        move(MoverType.SELF, new Vec3(d.x + mx, vy, d.z + mz));
        vy = onGround() && vy <= 0.0 ? 0.0 : (vy - 0.08) * 0.98;
        // Horizontal speed halves every tick whatever block lies underfoot; Minecraft scales it by
        // that block's friction.
        setDeltaMovement(d.x * 0.5, vy, d.z * 0.5);
    }

    public void aiStep() {
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    /** Entities do not push each other in this stand-in. */
    protected void pushEntities() {}

    /** Pushing one entity is likewise left out. */
    protected void doPush(Entity entity) {}

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (damageCooldownTime > 0) damageCooldownTime--;
        attackStrengthTicker++;
        if (autoSpinAttackTicks > 0) autoSpinAttackTicks--;
        if (swinging && ++swingTime >= SWING_DURATION) {
            swinging = false;
            swingTime = 0;
        }
        if (isUsingItem() && ++ticksUsingItem >= useItem.getUseDuration(this)) completeUsingItem();
        // Burning hurts by 1 each second, unless fire resistance is on.
        if (isOnFire() && tickCount % 20 == 0 && !hasEffect(MobEffects.FIRE_RESISTANCE) && level() instanceof ServerLevel sl)
            hurtServer(sl, new DamageSource(DamageTypes.ON_FIRE), 1.0F);
        // Regeneration heals 1 every 50 ticks, halved per level above the first.
        MobEffectInstance regen = effects.get(MobEffects.REGENERATION);
        if (regen != null && regen.getDuration() % Math.max(1, 50 >> regen.getAmplifier()) == 0) setHealth(health + 1.0F);
        effects.values().removeIf(e -> !e.tickDown());
        if (!hasEffect(MobEffects.ABSORPTION)) absorption = 0.0F;
        if (isAlive()) aiStep();
    }

    // ---- hurt and death ----
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }

    /** Whether {@code who} hurt this entity within the last {@code ticks} ticks. */
    public boolean wasRecentlyStabbed(Entity who, int ticks) {
        return who != null && lastHurtByMob == who && tickCount - lastHurtByMobTimestamp <= ticks;
    }

    /** Fires EntityDamageByEntityEvent for a hit from an entity; takes the damage from absorption, then health; dies at 0 health unless a totem is held. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A hit while the cooldown is over 10 is dropped whole here; Minecraft still applies the
        // part of a stronger hit that exceeds the last one.
        if (permanentlyInvulnerable() || !isAlive() || damageCooldownTime > 10) return false;
        // Any living attacker is blocked, whatever its direction; Minecraft only blocks hits from
        // the front.
        if (isBlocking() && source.getEntity() instanceof LivingEntity attacker) {
            blockUsingItem(level, attacker, source, amount, true);
            return false;
        }
        // Only hits with a direct entity fire a Bukkit damage event here; CraftBukkit fires an
        // EntityDamageEvent for other damage too.
        if (source.getDirectEntity() != null) {
            Map<EntityDamageEvent.DamageModifier, Double> modifiers = new EnumMap<>(EntityDamageEvent.DamageModifier.class);
            modifiers.put(EntityDamageEvent.DamageModifier.BASE, (double) amount);
            if (absorption > 0.0F) modifiers.put(EntityDamageEvent.DamageModifier.ABSORPTION, (double) -Math.min(absorption, amount));
            CraftEntity view = CraftEntity.of(this);
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(CraftEntity.of(source.getDirectEntity()), view,
                    bukkitSource(source), modifiers);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            view.setLastDamageCause(event);
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        lastDamageSource = source;
        lastDamageStamp = level.getGameTime();
        hurtTime = 10;
        damageCooldownTime = 20;
        // The amount is taken as given: armour, enchantments and the resistance effect reduce
        // nothing here, unlike Minecraft.
        float left = Math.max(0.0F, amount - absorption);
        absorption = Math.max(0.0F, absorption - amount);
        health = Math.max(0.0F, health - left);
        if (health <= 0.0F && !checkTotemDeathProtection(source)) die(source);
        return true;
    }

    /** A hit stopped by the item in use. */
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float damage, boolean fullyBlocked) {}

    /** Sounds are not played in this stand-in. */
    public void playSecondaryHurtSound(DamageSource source) {}

    /** A totem of undying in either hand is used up and leaves 1 health. */
    private boolean checkTotemDeathProtection(DamageSource source) {
        // Unlike Minecraft, the totem grants no regeneration, absorption or fire resistance,
        // clears no effects, and saves from every damage type.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.is(Items.TOTEM_OF_UNDYING)) {
                stack.shrink(1);
                health = 1.0F;
                return true;
            }
        }
        return false;
    }

    /** Every death goes through here: PlayerDeathEvent and the death message for players, EntityDeathEvent otherwise. */
    public void die(DamageSource source) {
        stopUsingItem();
        if (this instanceof ServerPlayer p) {
            Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(p.getBukkitEntity(), bukkitSource(source)));
            Entity killer = source == null ? null : source.getEntity();
            p.server.getPlayerList().broadcastSystemMessage(Component.literal(p.getScoreboardName()
                    + (killer != null && killer != p ? " was slain by " + killer.getName().getString() : " died")), false);
        } else {
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent((org.bukkit.entity.LivingEntity) CraftEntity.of(this),
                    bukkitSource(source)));
        }
        // Non-players leave at once here; Minecraft keeps a dead mob in the level for its death
        // animation before removing it.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) discard();
    }

    /** The Bukkit view of a damage source: its causing entity. */
    private static org.bukkit.damage.DamageSource bukkitSource(DamageSource source) {
        return () -> source == null ? null : CraftEntity.of(source.getEntity());
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage,
                          boolean fromEffect, Entity attacker, EntityKnockbackEvent.Cause cause) {
        // Knockback resistance does not scale the strength here, and Paper's EntityKnockbackEvent
        // is not fired, unlike the real server.
        double len = Math.sqrt(x * x + z * z);
        if (strength <= 0.0 || len < 1.0E-5) return;
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x / 2.0 - x / len * strength, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y,
                d.z / 2.0 - z / len * strength);
    }
}
