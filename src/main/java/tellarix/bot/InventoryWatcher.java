/*
 * Speeds up item lookups in a player's main inventory by replacing its non-equipment list with
 * Slots, a list that records, for each item kind, a 64-bit mask of the slots holding it. install
 * swaps the list in through Internals. find, count and holdsWith then walk only the set bits of a
 * mask and recheck each candidate slot, and they fall back to a plain linear scan when the list is
 * not a Slots. When the tellarix.invverify system property is true, every indexed answer is
 * compared with a full scan, and mismatches and running totals are logged.
 */
package tellarix.bot;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.platform.Internals;

public final class InventoryWatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Inventory");
    /**
     * Boolean.getBoolean reads a JVM system property, for example -Dtellarix.invverify=true.
     */
    private static final boolean VERIFY = Boolean.getBoolean("tellarix.invverify");
    private static final AtomicLong VERIFY_QUERIES = new AtomicLong();
    private static final AtomicLong VERIFY_MISMATCHES = new AtomicLong();

    public static void onServerStopping(MinecraftServer server) {
        // The running totals are logged at server stop only in verify mode.
        if (VERIFY) LOGGER.info(verifyLine());
    }

    //inventory list that keeps, per item kind, a bit mask of the slots holding it
    public static final class Slots extends NonNullList<ItemStack> {
        /**
         * kinds and masks are parallel arrays; the first kindCount entries are live, with one
         * entry per distinct item and a non-zero mask each.
         */
        private final Item[] kinds;
        private final long[] masks;
        private int kindCount;

        /**
         * The kind currently indexed for each slot, or null for empty and pending slots; strike
         * uses it to find which mask to clear.
         */
        private final Item[] slotKind;
        //slots set to an empty stack that may be filled in place later
        private long pending;
        /**
         * Bumped on every set and whenever a pending slot is resolved; loggedWith compares it to
         * know whether its cached mask is still current.
         */
        private int version;

        private DataComponentType<?> withType;
        private long withMask;
        /**
         * Starts at -1 so the cache cannot match before the first computation, since version
         * starts at 0.
         */
        private int withVersion = -1;

        Slots(List<ItemStack> list) {
            // Bit i stands for slot i, so a list longer than 64 slots cannot be indexed; install
            // refuses such lists.
            super(list, ItemStack.EMPTY);
            int n = list.size();
            this.kinds = new Item[n];
            this.masks = new long[n];
            this.slotKind = new Item[n];
            for (int i = 0; i < n; i++) enter(i, list.get(i));
        }

        @Override
        public ItemStack set(int index, ItemStack stack) {
            // strike must run before enter, so the slot's old kind bit is cleared before the new
            // kind is added.
            ItemStack prev = super.set(index, stack);
            version++;
            strike(index);
            enter(index, stack);
            return prev;
        }

        public int version() { return version; }

        private void strike(int slot) {
            // Any pending mark on the slot is dropped as well, since the slot now holds a
            // different stack.
            long bit = 1L << slot;
            pending &= ~bit;
            Item old = slotKind[slot];
            if (old == null) return;
            slotKind[slot] = null;
            for (int j = 0; j < kindCount; j++) {
                if (kinds[j] != old) continue;
                masks[j] &= ~bit;
                if (masks[j] == 0L) {
                    // Swap-remove keeps the live entries dense; for example, kinds [A, B, C] with
                    // A's mask now zero becomes [C, B] with kindCount 2.
                    int last = --kindCount;
                    kinds[j] = kinds[last];
                    masks[j] = masks[last];
                    kinds[last] = null;
                    masks[last] = 0L;
                }
                // Each kind appears only once, so the search stops at the first match.
                return;
            }
        }

        private void enter(int slot, ItemStack stack) {
            // Only the shared EMPTY instance is ignored outright; any other empty stack has no
            // kind to index yet, so it is marked pending.
            if (stack == ItemStack.EMPTY) return;
            long bit = 1L << slot;
            if (stack.isEmpty()) {
                pending |= bit;
                return;
            }
            Item kind = stack.getItem();
            slotKind[slot] = kind;
            for (int j = 0; j < kindCount; j++) {
                if (kinds[j] == kind) {
                    masks[j] |= bit;
                    return;
                }
            }
            // kinds cannot overflow, because each live kind holds at least one of the n slots.
            kinds[kindCount] = kind;
            masks[kindCount] = bit;
            kindCount++;
        }

        private void resolvePending() {
            long p = pending;
            while (p != 0L) {
                // Visits set bits from the lowest up; for p = 0b1010 this yields slot 1 and then
                // slot 3.
                int slot = Long.numberOfTrailingZeros(p);
                p &= p - 1L;
                ItemStack stack = get(slot);
                // A slot that is still empty stays pending.
                if (stack.isEmpty()) continue;
                pending &= ~(1L << slot);
                // The version bump invalidates loggedWith's cached mask, since a slot just gained
                // an item.
                version++;
                enter(slot, stack);
            }
        }

        long logged(Item item) {
            // Pending slots are resolved first, so stacks filled in place are counted.
            if (pending != 0L) resolvePending();
            for (int j = 0; j < kindCount; j++) if (kinds[j] == item) return masks[j];
            return 0L;
        }

        long logged(TagKey<Item> tag) {
            if (pending != 0L) resolvePending();
            long mask = 0L;
            // ORs together the masks of each tag member that is present, with cost proportional to
            // tag size times kindCount.
            for (Holder<Item> member : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                Item item = member.value();
                for (int j = 0; j < kindCount; j++) {
                    if (kinds[j] == item) {
                        mask |= masks[j];
                        break;
                    }
                }
            }
            return mask;
        }

        long loggedWith(DataComponentType<?> type) {
            if (pending != 0L) resolvePending();
            // The cached mask is reused only for the same type when nothing has been set since and
            // no slot is pending.
            if (withType == type && withVersion == version && pending == 0L) return withMask;
            long mask = 0L;
            int count = size();
            // A component can appear on any kind, so this check scans every slot rather than using
            // the kind masks.
            for (int i = 0; i < count; i++) if (get(i).has(type)) mask |= (1L << i);
            // Results are not cached while slots are pending, since a pending slot could change
            // with no version bump.
            if (pending == 0L) {
                withType = type;
                withMask = mask;
                withVersion = version;
            }
            return mask;
        }
    }

    private InventoryWatcher() {
    }

    public static void install(Player player) {
        Inventory inv = player.getInventory();
        NonNullList<ItemStack> cur = inv.getNonEquipmentItems();
        // Skips a list that is already installed, and lists longer than 64 slots, which would not
        // fit a long mask.
        if (cur instanceof Slots || cur.size() > 64) return;
        // Arrays.asList gives a fixed-size list backed by the array, so set works while add and
        // remove do not.
        ItemStack[] copy = new ItemStack[cur.size()];
        for (int i = 0; i < copy.length; i++) copy[i] = cur.get(i);
        Internals.get().replaceInventoryItems(inv, new Slots(Arrays.asList(copy)));
    }

    public static Slots of(Player player) {
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        // Returns null when install has not replaced this player's list.
        return items instanceof Slots s ? s : null;
    }

    public static int find(Player player, Item item) {
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        if (items instanceof Slots s) {
            int found = -1;
            for (long mask = s.logged(item); mask != 0L; mask &= mask - 1L) {
                int slot = Long.numberOfTrailingZeros(mask);
                // Each candidate is rechecked against the live stack, so a stale bit only skips
                // that slot; the lowest matching index is returned, the same as scan.
                if (items.get(slot).is(item)) {
                    found = slot;
                    break;
                }
            }
            // In verify mode, the indexed answer is compared with a full linear scan.
            if (VERIFY) verify("find " + item, player, found, scan(items, item));
            return found;
        }
        return scan(items, item);
    }

    public static int find(Player player, TagKey<Item> tag) {
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        if (items instanceof Slots s) {
            int found = -1;
            for (long mask = s.logged(tag); mask != 0L; mask &= mask - 1L) {
                int slot = Long.numberOfTrailingZeros(mask);
                // The tag search follows the same pattern, with an is(tag) recheck on each
                // candidate slot.
                if (items.get(slot).is(tag)) {
                    found = slot;
                    break;
                }
            }
            if (VERIFY) verify("find " + tag, player, found, scan(items, tag));
            return found;
        }
        return scan(items, tag);
    }

    public static int count(Player player, Item item) {
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        if (items instanceof Slots s) {
            int total = 0;
            for (long mask = s.logged(item); mask != 0L; mask &= mask - 1L) {
                ItemStack stack = items.get(Long.numberOfTrailingZeros(mask));
                // Only rechecked stacks add their counts, so a stale bit cannot inflate the total.
                if (stack.is(item)) total += stack.getCount();
            }
            if (VERIFY) verify("count " + item, player, total, scanCount(items, item));
            return total;
        }
        return scanCount(items, item);
    }

    public static boolean holdsWith(Player player, DataComponentType<?> type, Item except) {
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        if (items instanceof Slots s) {
            boolean found = false;
            for (long mask = s.loggedWith(type); mask != 0L; mask &= mask - 1L) {
                ItemStack stack = items.get(Long.numberOfTrailingZeros(mask));
                // Any stack of the except item is ignored even if it carries the component.
                if (stack.has(type) && !stack.is(except)) {
                    found = true;
                    break;
                }
            }
            // The booleans are passed as 1 or 0 so the same int comparison in verify applies.
            if (VERIFY) verify("with " + type, player, found ? 1 : 0, scanWith(items, type, except) ? 1 : 0);
            return found;
        }
        return scanWith(items, type, except);
    }

    private static boolean scanWith(NonNullList<ItemStack> items, DataComponentType<?> type, Item except) {
        int n = items.size();
        for (int i = 0; i < n; i++) {
            ItemStack stack = items.get(i);
            if (stack.has(type) && !stack.is(except)) return true;
        }
        return false;
    }

    private static int scan(NonNullList<ItemStack> items, Item item) {
        int n = items.size();
        // Returns the first matching index, or -1 when no slot matches.
        for (int i = 0; i < n; i++) if (items.get(i).is(item)) return i;
        return -1;
    }

    private static int scan(NonNullList<ItemStack> items, TagKey<Item> tag) {
        int n = items.size();
        for (int i = 0; i < n; i++) if (items.get(i).is(tag)) return i;
        return -1;
    }

    private static int scanCount(NonNullList<ItemStack> items, Item item) {
        int total = 0;
        int n = items.size();
        for (int i = 0; i < n; i++) {
            ItemStack stack = items.get(i);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    private static void verify(String what, Player player, int logged, int scanned) {
        long query = VERIFY_QUERIES.incrementAndGet();
        if (logged != scanned) {
            long bad = VERIFY_MISMATCHES.incrementAndGet();
            // Warnings stop after 50 mismatches, but counting continues.
            if (bad <= 50) {
                LOGGER.warn("[InvVerify] MISMATCH {} for {}: log says {}, full scan says {}", what, player.getScoreboardName(), logged, scanned);
            }
        }

        // 0x1FFFF masks the low 17 bits, so the summary is logged every 131072 searches.
        if ((query & 0x1FFFFL) == 0) LOGGER.info(verifyLine());
    }

    private static String verifyLine() {
        return "[InvVerify] searches=" + VERIFY_QUERIES.get() + " mismatches=" + VERIFY_MISMATCHES.get();
    }
}
