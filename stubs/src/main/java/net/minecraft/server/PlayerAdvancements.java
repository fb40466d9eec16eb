// Stand-in for the Minecraft server (net.minecraft): a player's advancement progress and whether its criteria listen.
package net.minecraft.server;

public class PlayerAdvancements {
    private ServerAdvancementManager manager;
    private boolean listening;

    public PlayerAdvancements(ServerAdvancementManager manager) {
        reload(manager);
    }

    /** Stops every criterion of this player from listening for triggers. */
    public void clearTriggers() {
        listening = false;
    }

    public void reload(ServerAdvancementManager manager) {
        this.manager = manager;
        listening = true;
    }
}
