// Stand-in for authlib (com.mojang.authlib): a profile's properties by name.
package com.mojang.authlib.properties;

import java.util.Collection;
import java.util.function.BiConsumer;

import com.google.common.collect.Multimap;

public final class PropertyMap {
    private final Multimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = properties;
    }

    public Collection<Property> get(String name) {
        return properties.get(name);
    }

    public void forEach(BiConsumer<String, Property> action) {
        properties.forEach(action);
    }
}
