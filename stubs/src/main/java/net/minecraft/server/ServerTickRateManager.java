// Stand-in for the Minecraft server (net.minecraft): the server's tick rate (the stand-in never freezes or sprints).
package net.minecraft.server;

public class ServerTickRateManager {
    private final float tickrate = 20.0F;

    public long nanosecondsPerTick() {
        return (long) (1_000_000_000L / tickrate);
    }

    public boolean runsNormally() {
        return true;
    }

    public boolean isSprinting() {
        return false;
    }
}
