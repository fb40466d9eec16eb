// Stand-in for the Minecraft server (net.minecraft): the entity kinds this stand-in knows.
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.WindCharge;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;

/**
 * Minecraft keeps these constants on EntityType itself; this stub gathers them in a separate
 * class.
 */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6F, 1.8F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>("lightning_bolt", 0.0F, 0.0F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25F, 0.25F);
    public static final EntityType<PrimedTnt> TNT = new EntityType<>("tnt", 0.98F, 0.98F);
    public static final EntityType<EndCrystal> END_CRYSTAL = new EntityType<>("end_crystal", 2.0F, 2.0F);
    public static final EntityType<ItemFrame> ITEM_FRAME = new EntityType<>("item_frame", 0.5F, 0.5F);
    public static final EntityType<MinecartTNT> TNT_MINECART = new EntityType<>("tnt_minecart", 0.98F, 0.7F);
    public static final EntityType<ThrownSplashPotion> SPLASH_POTION = new EntityType<>("splash_potion", 0.25F, 0.25F);
    public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", 0.5F, 0.5F);
    public static final EntityType<WindCharge> WIND_CHARGE = new EntityType<>("wind_charge", 0.3125F, 0.3125F);
}
