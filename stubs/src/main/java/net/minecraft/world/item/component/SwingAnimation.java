// Stand-in for the Minecraft server (net.minecraft.world.item.component): how long an item's swing lasts.
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {

    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
