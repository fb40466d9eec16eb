// Stand-in for the Minecraft server (net.minecraft): menu kinds.
package net.minecraft.world.inventory;

/**
 * Only a name here; Minecraft's menu types also create their menus.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>("anvil");

    private final String name;

    private MenuType(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
