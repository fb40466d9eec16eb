// Stand-in for authlib (com.mojang.authlib): a player's account id, name and properties (skin textures).
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public record GameProfile(UUID id, String name, PropertyMap properties) {
}
