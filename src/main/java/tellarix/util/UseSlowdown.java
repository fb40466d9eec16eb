package tellarix.util;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The walking slowdown of item use (eating, drinking, blocking, drawing a bow). A client applies
 * it to a real player's input; a bot has no client, so it is applied here as a movement speed
 * modifier that is present only while the bot uses an item.
 */
public final class UseSlowdown {

    private static final Identifier ID = Identifier.fromNamespaceAndPath("tellarix", "use_slowdown");
    /** Speed times 0.2 while using an item, the factor a client applies to its input. */
    private static final AttributeModifier SLOW =
            new AttributeModifier(ID, -0.8, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private UseSlowdown() {}

    /** Call each tick: adds the modifier while an item is in use (not when riding), removes it after. */
    public static void tick(ServerPlayer bot) {
        AttributeInstance speed = bot.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        boolean slow = bot.isUsingItem() && !bot.isPassenger();
        if (slow == speed.hasModifier(ID)) return;
        if (slow) speed.addTransientModifier(SLOW);
        else speed.removeModifier(ID);
    }
}
