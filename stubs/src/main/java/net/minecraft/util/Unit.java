// Stand-in for the Minecraft server (net.minecraft): the one-value type.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
