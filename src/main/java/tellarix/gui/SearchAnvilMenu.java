/*
 * An anvil screen works as a text prompt. Each rename is trimmed and stored, and while the text is
 * non-empty a compass preview sits in the result slot. Clicking or taking that preview, or closing
 * the screen, ends the prompt once, and the callback then runs on the server thread: onSearch with
 * the text, or onCancel if the text is empty. A paper marker fills the first input slot, and on
 * close markers and previews are stripped from the cursor and the whole inventory.
 */
package tellarix.gui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import tellarix.compat.McCompat;
import tellarix.compat.VexAnvilMenu;
import tellarix.i18n.VexText;

public final class SearchAnvilMenu extends VexAnvilMenu {

  private final MinecraftServer server;
  private final Consumer<String> onSearch;
  private final Runnable onCancel;

  /**
   * Trimmed current text; it is never null, so createResult and finish can test isEmpty directly.
   */
  private String text = "";

  /**
   * Guards finish so that the callback fires at most once across click, take and close.
   */
  private boolean finished = false;

  private SearchAnvilMenu(int id, Inventory inv, MinecraftServer server,
      Consumer<String> onSearch, Runnable onCancel) {
    super(id, inv, ContainerLevelAccess.NULL);
    BukkitCompat.setMenuPlayer(this, inv);
    this.server = server;
    this.onSearch = onSearch;
    this.onCancel = onCancel;
    // Placing the marker here means isMarker can spot it later, and removed() discards it instead
    // of handing it back.
    inputSlots.setItem(0, marker());
  }

  public static void open(ServerPlayer viewer, MinecraftServer server, String title,
      Consumer<String> onSearch, Runnable onCancel) {
    viewer.openMenu(new SimpleMenuProvider(
        (id, inv, p) -> new SearchAnvilMenu(id, inv, server, onSearch, onCancel),
        VexText.literal(title)));
  }

  @Override
  public boolean setItemName(String name) {
    // A null name becomes the empty string, and the preview is rebuilt on every change.
    text = name == null ? "" : name.trim();
    createResult();
    return true;
  }

  @Override
  public void createResult() {
    // An empty result slot makes interceptClick ignore clicks on slot 2, so blank text can only
    // end the prompt by closing, which cancels.
    if (text.isEmpty()) {
      resultSlots.setItem(0, ItemStack.EMPTY);
      return;
    }
    ItemStack s = new ItemStack(Items.COMPASS);
    s.set(DataComponents.CUSTOM_NAME,
        VexText.literal("§aSearch: §f" + text).setStyle(Style.EMPTY.withItalic(false)));
    s.set(DataComponents.LORE, new ItemLore(
        List.of(VexText.literal("§7Click to search, or press Esc.").setStyle(Style.EMPTY.withItalic(false)))));
    resultSlots.setItem(0, s);
  }

  @Override
  protected boolean interceptClick(int slotId, boolean plainClick, Player player) {
    // Clicks on the two input slots are swallowed. On slot 2 only a plain click with a preview
    // present finishes, and other slot ids return false.
    if (slotId == 0 || slotId == 1) return true;
    if (slotId == 2) {
      if (plainClick && !resultSlots.getItem(0).isEmpty()) finish(text);
      return true;
    }
    return false;
  }

  @Override
  protected boolean mayPickup(Player player, boolean hasStack) {
    return hasStack;
  }

  @Override
  protected void onTake(Player player, ItemStack stack) {
    // Clears the cursor so the taken compass preview does not stay in the player's hand.
    setCarried(ItemStack.EMPTY);
    finish(text);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    return ItemStack.EMPTY;
  }

  @Override
  public boolean stillValid(Player player) {
    return true;
  }

  @Override
  public void removed(Player player) {
    // Every input item except the marker goes back to the player. A disconnected player gets it
    // dropped, anyone else gets it placed into the inventory.
    if (isMarker(getCarried())) setCarried(ItemStack.EMPTY);
    for (int i = 0; i < inputSlots.getContainerSize(); i++) {
      ItemStack s = inputSlots.removeItemNoUpdate(i);
      if (s.isEmpty() || isMarker(s)) continue;
      if (player instanceof ServerPlayer sp && sp.hasDisconnected()) {
        McCompat.drop(player, s, false);
      } else {
        McCompat.placeBack(player.getInventory(), s);
      }
    }
    inputSlots.clearContent();
    resultSlots.clearContent();
    super.removed(player);

    // After the base close, any marker or preview that reached the inventory is deleted.
    Inventory inv = player.getInventory();
    for (int i = 0; i < inv.getContainerSize(); i++) {
      if (isMarker(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
    }
    // Closing counts as finishing with the current text. Typed "  ore " gives onSearch("ore"), and
    // blank text gives onCancel.
    if (!finished) finish(text);
  }

  private void finish(String query) {
    if (finished) return;
    finished = true;
    // The callback is deferred to the server's task queue instead of running inside this close or
    // click handling.
    server.execute(() -> {
      if (query.isEmpty()) onCancel.run();
      else onSearch.accept(query);
    });
  }

  private static ItemStack marker() {
    ItemStack paper = new ItemStack(Items.PAPER);
    paper.set(DataComponents.CUSTOM_NAME, VexText.literal(""));
    return paper;
  }

  private static boolean isMarker(ItemStack s) {
    if (s == null || s.isEmpty()) return false;
    Component name = s.get(DataComponents.CUSTOM_NAME);
    if (name == null) return false;
    // Paper matches only with an empty custom name, and a compass only with the prefix
    // createResult writes, such as "§aSearch: ore". Any other item never matches.
    return s.is(Items.PAPER)
        ? name.getString().isEmpty()
        : s.is(Items.COMPASS) && name.getString().startsWith("§aSearch: ");
  }
}
