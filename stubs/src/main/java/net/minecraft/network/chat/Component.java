// Stand-in for the Minecraft server (net.minecraft): a chat text component (text, style, children).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** This component's own text, without its children. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and all its children. */
    default String getString() {
        StringBuilder sb = new StringBuilder(text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, Style.EMPTY);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
