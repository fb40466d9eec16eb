// Stand-in for the Minecraft server (net.minecraft): the look of a chat component (colour, bold, italic, font, events).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable; null means "not set here". */
public record Style(TextColor color, Boolean bold, Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent,
                    FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public Style withColor(TextColor c) { return new Style(c, bold, italic, clickEvent, hoverEvent, font); }
    public Style withBold(Boolean b) { return new Style(color, b, italic, clickEvent, hoverEvent, font); }
    public Style withItalic(Boolean i) { return new Style(color, bold, i, clickEvent, hoverEvent, font); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, e, hoverEvent, font); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, clickEvent, e, font); }
    public Style withFont(FontDescription f) { return new Style(color, bold, italic, clickEvent, hoverEvent, f); }

    /** This style laid over {@code base}: what is set here wins. */
    Style applyTo(Style base) {
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold,
                italic != null ? italic : base.italic, clickEvent != null ? clickEvent : base.clickEvent,
                hoverEvent != null ? hoverEvent : base.hoverEvent, font != null ? font : base.font);
    }

    /**
     * Only BOLD and colour codes take effect in this stub; in the game ITALIC and the other
     * decorations set their flags, and RESET gives the empty style.
     */
    Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) {
            if (f == null) continue;
            if (f == ChatFormatting.BOLD) s = s.withBold(true);
            else if (f.getColor() != null) s = s.withColor(TextColor.fromRgb(f.getColor()));
        }
        return s;
    }
}
