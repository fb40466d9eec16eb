// Stand-in for the Minecraft server (net.minecraft.world.item.component): the items inside a container item (shulker box).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

/** The slots in order; empty slots hold {@link ItemStack#EMPTY}. */
public record ItemContainerContents(List<ItemStack> items) {

    /** Saved as a list of {@code {"slot": n, "item": stack}} for the filled slots. */
    public static final Codec<ItemContainerContents> CODEC = Codec.of(ItemContainerContents::write, ItemContainerContents::read);

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy);
    }

    private static Object write(ItemContainerContents c) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < c.items.size(); i++) {
            if (c.items.get(i).isEmpty()) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("slot", i);
            e.put("item", ItemStack.CODEC.write(c.items.get(i)));
            out.add(e);
        }
        return out;
    }

    private static ItemContainerContents read(Object plain) {
        List<ItemStack> items = new ArrayList<>();
        for (Object o : (List<?>) plain) {
            Map<?, ?> e = (Map<?, ?>) o;
            int slot = ((Number) e.get("slot")).intValue();
            // An out-of-range slot is skipped silently here, while the server's codec rejects any
            // slot outside 0 to 255.
            if (slot < 0 || slot > 255) continue;
            while (items.size() <= slot) items.add(ItemStack.EMPTY);
            items.set(slot, ItemStack.CODEC.read(e.get("item")));
        }
        return new ItemContainerContents(items);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
