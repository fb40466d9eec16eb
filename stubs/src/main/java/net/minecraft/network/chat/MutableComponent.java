// Stand-in for the Minecraft server (net.minecraft): a component whose style and children can change.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    @Override public String text() { return text; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style.applyTo(this.style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(this.style.applyFormats(formats));
    }

    public MutableComponent append(Component child) {
        siblings.add(child);
        return this;
    }

    @Override
    public String toString() {
        // Gives only the plain text here, while Minecraft's MutableComponent.toString prints its
        // contents, style and siblings in a debug form.
        return getString();
    }
}
