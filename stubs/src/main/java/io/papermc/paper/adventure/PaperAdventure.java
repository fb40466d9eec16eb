// Stand-in for Paper (io.papermc.paper.adventure): turns adventure components into the server's own.
package io.papermc.paper.adventure;

import net.kyori.adventure.text.Component;

public final class PaperAdventure {
    public static net.minecraft.network.chat.Component asVanilla(Component component) {
        return net.minecraft.network.chat.Component.literal(component.content());
    }
}
