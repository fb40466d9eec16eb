// Stand-in for the Minecraft server (net.minecraft.nbt): the tag format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag create(Object plain) {
        if (plain instanceof Map<?, ?> map) {
            CompoundTag c = new CompoundTag();
            map.forEach((k, v) -> c.put(String.valueOf(k), create(v)));
            return c;
        }
        if (plain instanceof List<?> list) {
            ListTag l = new ListTag();
            list.forEach(v -> l.add(create(v)));
            return l;
        }
        if (plain instanceof Boolean b) return new NumericTag((byte) (b ? 1 : 0));
        if (plain instanceof Number n) return new NumericTag(n);
        return new StringTag(String.valueOf(plain));
    }

    @Override
    public Object read(Tag value) {
        if (value instanceof CompoundTag c) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String k : c.keySet()) map.put(k, read(c.get(k)));
            return map;
        }
        if (value instanceof ListTag l) {
            List<Object> list = new ArrayList<>();
            l.forEach(t -> list.add(read(t)));
            return list;
        }
        if (value instanceof NumericTag n) return n.value();
        return value instanceof StringTag s ? s.value() : null;
    }
}
