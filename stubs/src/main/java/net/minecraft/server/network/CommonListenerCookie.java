// Stand-in for the Minecraft server (net.minecraft): what a player's connection brings into the game (profile, ping, client settings).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
                                   boolean transferred) {
}
