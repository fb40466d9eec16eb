// Stand-in for authlib (com.mojang.authlib): one named profile property with an optional signature.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
