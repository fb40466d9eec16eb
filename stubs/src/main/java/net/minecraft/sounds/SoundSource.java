// Stand-in for the Minecraft server (net.minecraft.sounds): the sound channels the code plays on.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, NEUTRAL, PLAYERS, VOICE
}
