// Stand-in for the Minecraft server (net.minecraft): whether a change is predicted by the client or done by the server alone.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
