// Stand-in for the Minecraft server (net.minecraft.world.item.enchantment): the enchantment keys; registers the enchantments in the server's registry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {

    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> POWER = key("power");

    static {
        // id:max level of each enchantment.
        Registry<Enchantment> reg = RegistryAccess.SERVER.lookupOrThrow(Registries.ENCHANTMENT);
        // Unlike the server, where this class only holds keys and enchantments come from data-pack
        // registries, this stub registers them itself; an id already in the registry keeps its
        // entry.
        for (String e : ("protection:4 fire_protection:4 blast_protection:4 projectile_protection:4 feather_falling:4"
                + " thorns:3 respiration:3 aqua_affinity:1 depth_strider:3 frost_walker:2 soul_speed:3 swift_sneak:3"
                + " sharpness:5 smite:5 bane_of_arthropods:5 knockback:2 fire_aspect:2 looting:3 sweeping_edge:3"
                + " efficiency:5 silk_touch:1 fortune:3 unbreaking:3 mending:1 power:5 punch:2 flame:1 infinity:1"
                + " luck_of_the_sea:3 lure:3 loyalty:3 impaling:5 riptide:3 channeling:1 multishot:1 quick_charge:3"
                + " piercing:4 density:5 breach:4 wind_burst:3 lunge:3 binding_curse:1 vanishing_curse:1").split(" ")) {
            String[] p = e.split(":");
            Identifier id = Identifier.withDefaultNamespace(p[0]);
            if (!reg.containsKey(id)) reg.register(id, new Enchantment(Integer.parseInt(p[1])));
        }
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }

    /** The registry with every enchantment in it. */
    static Registry<Enchantment> registry() {
        return RegistryAccess.SERVER.lookupOrThrow(Registries.ENCHANTMENT);
    }
}
