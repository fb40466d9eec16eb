// Stand-in for the Minecraft server (net.minecraft): a data format that also knows the server's registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;

    public RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    @Override
    public T create(Object plain) { return delegate.create(plain); }

    @Override
    public Object read(T value) { return delegate.read(value); }
}
