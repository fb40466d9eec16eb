package tellarix.compat;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.TeamColor;

/**
 * TellaRix's Minecraft compatibility helpers: static wrappers around the game API calls the rest of
 * the mod uses, so callers don't depend on the exact Minecraft API.
 */
public final class McCompat {
    /** The Minecraft version this variant targets. */
    public static final String MC_VERSION = "26.3";

    /**
     * This class has static helpers only.
     */
    private McCompat() {}

    /** Entity tags. */
    public static Set<String> tags(Entity entity) {
        return entity.entityTags();
    }

    /** The {@code <color>_stained_glass_pane} item for a dye colour (e.g. {@code red_stained_glass_pane}). */
    public static Item pane(DyeColor colour) {
        // A colour with no registered pane falls back to a plain glass pane.
        return byId(colour.getSerializedName() + "_stained_glass_pane", Items.GLASS_PANE);
    }

    private static Item byId(String path, Item fallback) {
        // An unregistered id gives an empty Optional, so the fallback is returned instead.
        return BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(path)).orElse(fallback);
    }

    /** Use on an entity at a hit. */
    public static InteractionResult interactAt(Entity target, Player who, Vec3 hit, InteractionHand hand) {
        // The helper takes the hit before the hand, while the game call takes the hand before the
        // hit.
        return target.interact(who, hand, hit);
    }

    /** Use an item on an entity at a hit. */
    public static InteractionResult interactOn(Player who, Entity target, InteractionHand hand, Vec3 hit) {
        return who.interactOn(target, hand, hit);
    }

    /** The non-empty items of a loaded item container, as owned copies. */
    public static List<ItemStack> nonEmptyItems(ItemContainerContents box) {
        return box.nonEmptyItemCopyStream().toList();
    }

    /** A scoreboard team's colour, given as a {@link ChatFormatting}. */
    public static void setTeamColour(PlayerTeam team, ChatFormatting colour) {
        team.setColor(teamColour(colour));
    }

    public static boolean teamColourIs(PlayerTeam team, ChatFormatting colour) {
        // A null colour maps to empty, so it matches a team whose colour is empty.
        return team.getColor().equals(teamColour(colour));
    }

    /** {@link ChatFormatting} -> the matching {@link TeamColor} by name. */
    private static Optional<TeamColor> teamColour(ChatFormatting colour) {
        if (colour == null) return Optional.empty();
        for (TeamColor candidate : TeamColor.VALUES) {
            // Colours are matched by enum constant name. A name with no match gives empty.
            if (candidate.name().equals(colour.name())) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /** A team's prefix. */
    public static void setTeamPrefix(PlayerTeam team, Component prefix) {
        team.setPlayerPrefix(prefix);
    }

    /** The item particle for {@code ParticleTypes.ITEM}. */
    public static ItemParticleOption itemParticle(ItemStack stack) {
        return new ItemParticleOption(ParticleTypes.ITEM, stack.getItem());
    }

    /** Whether a type is the {@code minecraft:player} entity type. */
    public static boolean isPlayerType(EntityType<?> type) {
        return type == EntityTypes.PLAYER;
    }

    /** Whether an entity type is in an entity type tag. */
    public static boolean entityTypeIs(EntityType<?> type, TagKey<EntityType<?>> tag) {
        return type.builtInRegistryHolder().is(tag);
    }

    /** The lightning bolt entity type. */
    public static EntityType<LightningBolt> lightningBolt() {
        return EntityTypes.LIGHTNING_BOLT;
    }

    /** A dye item by colour: {@code <colour>_dye}. */
    public static Item dye(DyeColor colour) {
        // This falls back to AIR, so callers get an empty-looking item rather than null.
        return byId(colour.getSerializedName() + "_dye", Items.AIR);
    }

    /** A shulker box item by colour, or the plain shulker box for {@code null}. */
    public static Item shulkerBox(DyeColor colour) {
        // A null colour gives the uncoloured box. An unregistered colour name also does.
        return colour == null ? Items.SHULKER_BOX
            : byId(colour.getSerializedName() + "_shulker_box", Items.SHULKER_BOX);
    }

    /** Send a player-facing message (chat or action bar). */
    public static void sendMessage(ServerPlayer to, Component text, boolean actionBar) {
        to.sendSystemMessage(text, actionBar);
    }

    /** ENTITY_HURT_PLAYER criterion trigger. */
    public static void triggerEntityHurtPlayer(ServerPlayer victim, DamageSource source,
                                               float original, float dealt, boolean blocked) {
        CriteriaTriggers.ENTITY_HURT_PLAYER.trigger(victim, source, original, dealt, blocked);
    }

    /** PLAYER_HURT_ENTITY criterion trigger. */
    public static void triggerPlayerHurtEntity(ServerPlayer attacker, Entity victim,
                                               DamageSource source, float original, float dealt, boolean blocked) {
        CriteriaTriggers.PLAYER_HURT_ENTITY.trigger(attacker, victim, source, original, dealt, blocked);
    }

    /** A goat horn's instrument name (e.g. {@code "ponder_goat_horn"}), or {@code null}. */
    public static String instrumentId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        InstrumentComponent c = stack.get(DataComponents.INSTRUMENT);
        if (c == null) return null;
        // This returns the instrument key's path only, without its namespace. A holder with no key
        // gives null.
        return c.instrument().unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
    }

    /** Stop a fake player's advancement criteria from listening for triggers. */
    public static void stopAdvancementTriggers(ServerPlayer p) {
        // Clearing the triggers stops criterion progress until resumeAdvancementTriggers reloads
        // them.
        p.getAdvancements().clearTriggers();
    }

    /** Reverse of {@link #stopAdvancementTriggers}: reload the player's advancements from the server's. */
    public static void resumeAdvancementTriggers(ServerPlayer p, MinecraftServer server) {
        // This rebuilds the triggers from the server's current advancement set.
        p.getAdvancements().reload(server.getAdvancements());
    }

    /** Start a swing, using the held item's own {@code ATTACK_ANIMATION} component (or the default). */
    public static void swing(LivingEntity e, InteractionHand hand) {
        e.swingAndResetAttackStrength(hand,
            e.getItemInHand(hand).getOrDefault(DataComponents.ATTACK_ANIMATION, SwingAnimation.DEFAULT),
            false);
    }

    /** Whether the entity's swing has only just started. */
    public static boolean justSwung(LivingEntity e) {
        // "Just started" means less than 0.2 of the swing animation, read at a partial tick of
        // 1.0.
        return e.isSwinging() && e.getSwingAnimation(1.0F) < 0.2F;
    }

    /** The entity's invulnerability counter: {@code damageCooldownTime} for a living entity,
     *  {@code getInvulnerableTime()} otherwise. */
    public static int invulnerableTime(Entity e) {
        // Living entities keep their counter in the damageCooldownTime field rather than behind
        // the getter.
        return e instanceof LivingEntity le ? le.damageCooldownTime : e.getInvulnerableTime();
    }

    public static void setInvulnerableTime(Entity e, int ticks) {
        // This writes to the same counter that invulnerableTime reads, so the pair round-trips.
        if (e instanceof LivingEntity le) {
            le.damageCooldownTime = ticks;
        } else {
            e.setInvulnerableTime(ticks);
        }
    }

    /** Drop from the player. */
    public static ItemEntity drop(Player p, ItemStack s, boolean around) {
        return p.drop(s, around, Prediction.SERVER_ONLY);
    }

    public static ItemEntity drop(Player p, ItemStack s, boolean around, boolean withThrower) {
        return p.drop(s, around, Prediction.SERVER_ONLY);
    }

    /** Put a stack back in the inventory. */
    public static void placeBack(Inventory inv, ItemStack s) {
        inv.placeItemBackInInventory(s, Prediction.SERVER_ONLY);
    }

    /** Whether a block state is solid, not counting cobwebs and bamboo saplings. */
    public static boolean blocksMotion(BlockState s) {
        // Cobwebs and bamboo saplings count as solid but are treated here as not blocking motion.
        return s.isSolid()
            && !s.is(Blocks.COBWEB)
            && !s.is(Blocks.BAMBOO_SAPLING);
    }

    /** Mark an entity's server velocity for resend to clients. */
    public static void markVelocityDirty(Entity e) {
        e.syncVelocity = true;
    }

    /** Set or clear an entity's permanent invulnerability. */
    public static void setInvulnerable(Entity e, boolean on) {
        e.setPermanentlyInvulnerable(on);
    }

    /** A new TNT minecart, with its type looked up from the registry. */
    public static MinecartTNT newTntMinecart(Level level) {
        // The cast is unchecked because the registry returns a wildcard type. orElseThrow throws
        // NoSuchElementException if tnt_minecart is not registered.
        @SuppressWarnings("unchecked")
        EntityType<MinecartTNT> type = (EntityType<MinecartTNT>) BuiltInRegistries.ENTITY_TYPE
            .getOptional(Identifier.withDefaultNamespace("tnt_minecart")).orElseThrow();
        return new MinecartTNT(type, level);
    }
}
