// Stand-in for the Minecraft server (net.minecraft): a player with profile, inventory, ender chest, food, cooldowns and melee attack.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    /** Assignable: a skin change swaps the whole profile. */
    public GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** The open menu: the player's own inventory screen until another is opened. */
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu(null, 0) {
        @Override public boolean stillValid(Player player) { return true; }
        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    };

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : 1.62F; }

    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public FoodData getFoodData() { return foodData; }

    @Override
    public void tick() {
        super.tick();
        foodData.tick(this);
    }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Always false here; the real player asks its game mode.
     */
    public boolean isCreative() { return false; }

    /** The main hand is the selected inventory slot. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** Ticks a full attack recharge takes with the held item. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0 / Math.max(0.01, withHeldItem(Attributes.ATTACK_SPEED)));
    }

    /** How far the attack has recharged, 0 to 1. */
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** Fires PrePlayerAttackEntityEvent; unless cancelled, hurts the target by the attack damage with the held item. */
    public void attack(Entity target) {
        if (!(level() instanceof ServerLevel level) || target == this) return;
        if (this instanceof ServerPlayer sp) {
            PrePlayerAttackEntityEvent event = new PrePlayerAttackEntityEvent(sp.getBukkitEntity(), CraftEntity.of(target));
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
        }
        // Plain attribute damage; the real attack also scales by attack strength and adds crits,
        // sweeps, knockback and enchantment bonuses.
        float damage = (float) withHeldItem(Attributes.ATTACK_DAMAGE);
        target.hurtServer(level, new DamageSource(DamageTypes.PLAYER_ATTACK, this), damage);
        resetAttackStrengthTicker();
    }

    /** The critical-hit particles; nothing is drawn here. */
    public void crit(Entity target) {}

    public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 hit) {
        // The real player also tries the held item on a living target when this interaction
        // passes.
        return target.interact(this, hand, hit);
    }

    /** Throws the stack from the eyes in the look direction (or at random when {@code around}). */
    public ItemEntity drop(ItemStack stack, boolean around, Prediction prediction) {
        if (stack.isEmpty()) return null;
        // Real dropped items get a 40-tick pick-up delay; this one keeps ItemEntity's own 10.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        Vec3 dir = around ? new Vec3(getRandom().nextDouble() - 0.5, 0.2, getRandom().nextDouble() - 0.5)
                : getLookAngle().scale(0.3);
        item.setDeltaMovement(dir);
        level().addFreshEntity(item);
        return item;
    }
}
