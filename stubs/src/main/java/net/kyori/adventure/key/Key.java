// Stand-in for adventure (net.kyori.adventure.key), as Paper ships it: a namespaced key such as "tellarix:settings_form".
package net.kyori.adventure.key;

public record Key(String namespace, String value) {
    public String asString() {
        return namespace + ":" + value;
    }
}
