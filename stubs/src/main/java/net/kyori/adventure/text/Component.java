// Stand-in for adventure (net.kyori.adventure.text), as Paper ships it: a plain text component.
package net.kyori.adventure.text;

public final class Component {
    private final String content;

    private Component(String content) {
        this.content = content;
    }

    public static Component text(String content) {
        return new Component(content);
    }

    public String content() {
        return content;
    }
}
