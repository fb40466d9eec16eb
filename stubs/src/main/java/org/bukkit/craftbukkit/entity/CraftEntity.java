// Stand-in for CraftBukkit (org.bukkit.craftbukkit.entity): the Bukkit view of a server entity (getHandle() is the entity).
package org.bukkit.craftbukkit.entity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageEvent;

public class CraftEntity implements Entity {
    /** One view per entity, so state kept here (the last damage cause) lasts. */
    private static final Map<net.minecraft.world.entity.Entity, CraftEntity> VIEWS =
        Collections.synchronizedMap(new WeakHashMap<>());

    protected final net.minecraft.world.entity.Entity entity;
    private EntityDamageEvent lastDamageCause;

    public CraftEntity(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    /** The view of an entity (a player's own CraftPlayer), or null for null. */
    public static CraftEntity of(net.minecraft.world.entity.Entity entity) {
        if (entity == null) return null;
        if (entity instanceof ServerPlayer player) return player.getBukkitEntity();
        return VIEWS.computeIfAbsent(entity,
            e -> e instanceof LivingEntity living ? new CraftLivingEntity(living)
                : e instanceof PrimedTnt tnt ? new CraftTNTPrimed(tnt)
                : e instanceof EndCrystal ? new CraftEnderCrystal(e) : new CraftEntity(e));
    }

    /** Lit TNT: its source is whoever lit it. */
    private static final class CraftTNTPrimed extends CraftEntity implements TNTPrimed {
        CraftTNTPrimed(PrimedTnt tnt) { super(tnt); }

        @Override
        public Entity getSource() { return of(((PrimedTnt) entity).getOwner()); }
    }

    private static final class CraftEnderCrystal extends CraftEntity implements EnderCrystal {
        CraftEnderCrystal(net.minecraft.world.entity.Entity crystal) { super(crystal); }
    }

    public net.minecraft.world.entity.Entity getHandle() {
        return entity;
    }

    public World getWorld() {
        return new CraftWorld((ServerLevel) entity.level());
    }

    @Override
    public Location getLocation() {
        return new Location(getWorld(), entity.getX(), entity.getY(), entity.getZ());
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    /** Set by whoever fires a damage event for this entity. */
    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }
}
