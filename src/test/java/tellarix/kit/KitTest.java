/*
 * Runs op commands on a StandInServer to check the kit lifecycle: making kits from an inventory,
 * giving them to a player, a team, everyone or at random, kit potions, loot chests, deleting kits,
 * exporting a kit as a kit id and importing it on another server, and the kit file format. Kits
 * are stored as JSON under tellarix_kits in the run folder, which the tests read back directly and
 * in one case write by hand. The kit id tests wrap MinecraftServer.messageOutput so they can
 * collect the text behind click-to-copy buttons while every message still prints.
 */
package tellarix.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;

/** Jobs 17 and 18: kits and kit ids, typed by an op. */
class KitTest {
    @TempDir Path run;

    private static ServerPlayer p(StandInServer s, String name) {
        return s.server().getPlayerList().getPlayerByName(name);
    }

    /**
     * True when the inventory slot at that index holds item. Slot 0 is the first hotbar slot.
     */
    private static boolean has(ServerPlayer p, int slot, Item item) {
        return p.getInventory().getItem(slot).is(item);
    }

    @Test
    void kitsAreMadeGivenDealtAndRestored() throws Exception {
        StandInServer s = TestServer.start(run);
        // Amy joins at (0.5, 64, 4.5) and Cid far off at (40, 64, 40). The splash check further
        // down relies on this gap.
        String out = TestServer.lines(s, "join Bob", "join Amy 0.5 64 4.5", "join Cid 40 64 40", "/op Bob",
            "/give Bob iron_sword", "/give Bob golden_apple 5", "as Bob /tellarix createkit pvp",
            "as Bob /tellarix givekit pvp Amy", "as Bob /tellarix givekit nope Amy");
        assertTrue(Files.readString(run.resolve("tellarix_kits/pvp.json")).contains("iron_sword"));
        // The iron sword in slot 0 and the 5 golden apples in slot 1 reach Amy in the same slots
        // they had in Bob's inventory.
        assertTrue(has(p(s, "Amy"), 0, Items.IRON_SWORD) && p(s, "Amy").getInventory().getItem(1).getCount() == 5);
        assertTrue(out.contains("[Bob] [TellaRix] Kit '§enope§r' not found. Run §e/tellarix givekit list§r."), out);

        // 40 ticks let Zed join before he is added to team red.
        TestServer.lines(s, "as Bob /tellarix spawn Zed", "tick 40", "as Bob /tellarix team create red addbot Zed",
            "as Bob /tellarix givekit pvp team red");
        assertTrue(has(p(s, "Zed"), 0, Items.IRON_SWORD), "team red's bot got the kit");
        TestServer.lines(s, "as Bob /tellarix givekit pvp all");
        // all also reaches Cid, who is in no team.
        assertTrue(has(p(s, "Cid"), 0, Items.IRON_SWORD));

        // The pearl in Bob's ender chest is picked up when addenderchest is applied to pvp.
        p(s, "Bob").getEnderChestInventory().setItem(0, new ItemStack(Items.ENDER_PEARL, 16));
        // archer is first made with the bow; the arrows are given afterwards, and updatekit
        // rewrites the file from Bob's current inventory. That leaves the sword in slot 0, apples
        // in 1, bow in 2 and arrows in 3.
        TestServer.lines(s, "/give Bob bow", "as Bob /tellarix createkit archer", "/give Bob arrow 16",
            "as Bob /tellarix updatekit archer", "as Bob /tellarix kitsettings pvp addenderchest",
            "as Bob /tellarix givekit pvp Amy");
        assertTrue(Files.readString(run.resolve("tellarix_kits/archer.json")).contains("arrow"), "updated from the inventory");
        assertTrue(p(s, "Amy").getEnderChestInventory().getItem(0).is(Items.ENDER_PEARL), "the kit's ender chest");

        out = TestServer.lines(s, "as Bob /tellarix givekit random pvp,archer");
        long archers = s.server().getPlayerList().getPlayers().stream().filter(p -> has(p, 2, Items.BOW)).count();
        // Four players are online and two kits are named, and the deal must leave exactly two of
        // them holding the archer bow in slot 2.
        assertEquals(2, archers, out);

        // Bob takes archer and a stick fills slot 4, so kitpotion archer lands in slot 5. Using it
        // restores the archer kit, which clears both the stick and the used potion.
        TestServer.lines(s, "as Bob /tellarix givekit archer Bob", "/give Bob stick", "as Bob /tellarix kitpotion archer",
            "hold Bob 5", "use Bob");
        assertTrue(has(p(s, "Bob"), 2, Items.BOW) && p(s, "Bob").getInventory().getItem(4).isEmpty()
            && p(s, "Bob").getInventory().getItem(5).isEmpty(), "right-click restores the kit");

        // With kitpotiondosplash on, the pvp potion lands in slot 4 and is thrown. Amy must be
        // splashed and Cid, at (40, 64, 40), must not.
        out = TestServer.lines(s, "as Bob /tellarix settings kitpotiondosplash on", "as Bob /tellarix kitpotion pvp",
            "hold Bob 4", "use Bob", "tick 30");
        assertTrue(out.contains("[Amy] §aKit §epvp §asplashed onto you!") && !out.contains("[Cid] §aKit"), out);
        assertTrue(p(s, "Bob").getInventory().getItem(4).isEmpty(), "the potion was thrown");

        out = TestServer.lines(s, "as Bob /tellarix deletekit pvp", "as Bob /tellarix givekit list");
        assertFalse(Files.exists(run.resolve("tellarix_kits/pvp.json")));
        // The listing still shows archer, but no formatted entry for pvp.
        assertTrue(out.contains("archer") && !out.contains("§epvp §8"), out);

        // lootchest puts a chest in slot 4. Placing it against (2, 63, 0) puts it in the block
        // above, (2, 64, 0), which is where the test reads it.
        TestServer.lines(s, "as Bob /tellarix lootchest", "hold Bob 4", "place Bob 2 63 0", "tick");
        Container chest = (Container) s.server().overworld().getBlockEntity(new BlockPos(2, 64, 0));
        // A single chest has 27 slots, and at least one must be filled.
        assertTrue(IntStream.range(0, 27).anyMatch(i -> !chest.getItem(i).isEmpty()), "the placed loot chest is filled");
        assertTrue(has(p(s, "Bob"), 4, Items.CHEST), "and a new loot chest comes back to the hand");
        s.stop();
    }

    @Test
    void aKitIdRecreatesTheKitOnAnotherServer() throws Exception {
        List<String> copied = new ArrayList<>();
        StandInServer s = TestServer.start(run.resolve("a"));
        BiConsumer<String, Component> print = MinecraftServer.messageOutput;
        // Each message still goes to the saved output; only the copy-to-clipboard values are
        // collected.
        MinecraftServer.messageOutput = (n, t) -> {
            if (t.getStyle().clickEvent() instanceof ClickEvent.CopyToClipboard c) copied.add(c.value());
            print.accept(n, t);
        };
        TestServer.lines(s, "join Bob", "/op Bob", "/give Bob iron_sword", "/give Bob arrow 20",
            "as Bob /tellarix createkit pvp", "as Bob /tellarix kitid pvp");
        s.stop();
        assertEquals(1, copied.size(), "the click-to-copy button holds the id");
        String id = copied.get(0);

        // The second run folder b shares no kit files with a, so only the id carries the kit
        // across.
        s = TestServer.start(run.resolve("b"));
        // The whole id, then its first half, then a plain word: these must give an import, a
        // damaged-id reply and a not-an-id reply.
        String out = TestServer.lines(s, "join Amy", "/op Amy", "as Amy /tellarix givekitid " + id,
            "as Amy /tellarix givekitid " + id.substring(0, id.length() / 2), "as Amy /tellarix givekitid hello");
        // 2 items: the sword and the stack of 20 arrows.
        assertTrue(out.contains("Imported kit as §epvp§r (§f2§r item(s) — applied to your inventory)"), out);
        assertTrue(Files.exists(run.resolve("b/tellarix_kits/pvp.json")));
        assertTrue(has(p(s, "Amy"), 0, Items.IRON_SWORD) && p(s, "Amy").getInventory().getItem(1).getCount() == 20);
        assertTrue(out.contains("[Amy] [TellaRix] That kit ID is damaged or incomplete — copy the whole ID again."), out);
        assertTrue(out.contains("[Amy] [TellaRix] That is not a kit ID."), out);
        s.stop();
    }

    @Test
    void kitFileKeepsArmourAndOffhandAndReadsPlainItemJson() throws Exception {
        StandInServer s = TestServer.start(run);
        TestServer.lines(s, "join Bob", "join Amy", "/op Bob", "/give Bob iron_sword");
        p(s, "Bob").setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        p(s, "Bob").setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        TestServer.lines(s, "as Bob /tellarix createkit my.kit");
        // The kit name my.kit is stored as my_kit.json.
        JsonObject kit = JsonParser.parseString(Files.readString(run.resolve("tellarix_kits/my_kit.json"))).getAsJsonObject();
        // Only filled slots become keys: the sword in slot 0, the helmet in 39 and the shield in
        // the offhand, 40.
        assertEquals(Set.of("0", "39", "40"), kit.keySet(), "main slots 0-35, head 39, offhand 40");
        // Removing NBT_KEY leaves only the plain item JSON in each slot. Slot 41 gets a copy of
        // slot 0, and the hand-written kit hand must still give Amy the helmet, shield and sword.
        for (String k : kit.keySet()) kit.getAsJsonObject(k).remove(ItemJson.NBT_KEY);
        kit.add("41", kit.get("0"));
        Files.writeString(run.resolve("tellarix_kits/hand.json"), kit.toString());
        TestServer.lines(s, "as Bob /tellarix givekit hand Amy");
        ServerPlayer amy = p(s, "Amy");
        assertTrue(amy.getItemBySlot(EquipmentSlot.HEAD).is(Items.NETHERITE_HELMET) && amy.getOffhandItem().is(Items.SHIELD)
            && has(amy, 0, Items.IRON_SWORD), "a kit file without the NBT blob is read from its item JSON");
        s.stop();
    }

    @Test
    void randomKitsRefuseUnknownNamesAndStayInTheTeam() throws Exception {
        StandInServer s = TestServer.start(run);
        TestServer.lines(s, "join Bob", "join Amy", "join Cid", "/op Bob", "/give Bob iron_sword", "as Bob /tellarix createkit pvp",
            "/give Bob bow", "as Bob /tellarix createkit archer", "as Bob /tellarix team create red addplayer Amy",
            "as Bob /tellarix team create red addplayer Cid", "/give Amy stick");
        // Names are split on commas and spaces, so 'pvp, archer nope' includes the unknown nope.
        // No kit is dealt at all, and Amy keeps the stick in slot 0.
        String out = TestServer.lines(s, "as Bob /tellarix givekit random team red pvp, archer nope");
        assertTrue(out.contains("Kit '§enope§r' not found") && has(p(s, "Amy"), 0, Items.STICK), "one unknown kit stops the whole deal");
        // The list names pvp twice, and red has two members. Only archer has a bow in slot 1, so
        // exactly one of Amy and Cid must end up holding it.
        out = TestServer.lines(s, "as Bob /tellarix givekit random team red pvp, archer,pvp");
        assertTrue(has(p(s, "Amy"), 1, Items.BOW) != has(p(s, "Cid"), 1, Items.BOW), "two members, two kits: one each");
        // Bob is not in red and keeps the bow from making archer.
        assertTrue(has(p(s, "Bob"), 1, Items.BOW) && out.contains("online in team §ered§r"), "the rest are left alone");
        s.stop();
    }

    @Test
    void aKitIdKeepsTheEnderChestAndTakesAFreeName() throws Exception {
        List<String> copied = new ArrayList<>();
        StandInServer s = TestServer.start(run);
        BiConsumer<String, Component> print = MinecraftServer.messageOutput;
        MinecraftServer.messageOutput = (n, t) -> {
            if (t.getStyle().clickEvent() instanceof ClickEvent.CopyToClipboard c) copied.add(c.value());
            print.accept(n, t);
        };
        TestServer.lines(s, "join Bob", "join Amy", "/op Bob", "/give Bob iron_sword", "as Bob /tellarix createkit pvp");
        p(s, "Bob").getEnderChestInventory().setItem(3, new ItemStack(Items.ENDER_PEARL, 16));
        TestServer.lines(s, "as Bob /tellarix kitsettings pvp addenderchest", "as Bob /tellarix kitid pvp");
        // Sent from the console to all. pvp is already taken, so the import is saved as pvp_2.
        String out = TestServer.lines(s, "/tellarix givekitid all " + copied.get(0));
        assertTrue(out.contains("Imported kit as §epvp_2§r") && Files.exists(run.resolve("tellarix_kits/pvp_2.json")), out);
        // The pearls arrive in the same ender chest slot, 3, that Bob had them in.
        assertTrue(p(s, "Amy").getEnderChestInventory().getItem(3).is(Items.ENDER_PEARL) && has(p(s, "Amy"), 0, Items.IRON_SWORD));
        s.stop();
    }
}
