// Stand-in for the Minecraft server (net.minecraft.sounds): the game sounds the code plays.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {

    public static final SoundEvent BUCKET_EMPTY = sound("item.bucket.empty");
    public static final SoundEvent GENERIC_EAT = sound("entity.generic.eat");
    public static final SoundEvent PLAYER_BURP = sound("entity.player.burp");
    public static final SoundEvent WOODEN_DOOR_OPEN = sound("block.wooden_door.open");
    public static final Holder<SoundEvent> TRIDENT_RIPTIDE_3 = Holder.direct(sound("item.trident.riptide_3"));

    private static SoundEvent sound(String id) {
        // Unlike the server, this builds the sound without adding it to the sound registry.
        return new SoundEvent(Identifier.withDefaultNamespace(id), Optional.empty());
    }
}
