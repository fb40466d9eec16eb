package tellarix.panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.i18n.VexText;
import tellarix.platform.Platform;

/**
 * The player-facing screen: tagged filled maps in item frames, grouped into
 * screens. Players point at a screen with their look ray, left-click to click
 * and change hotbar slot to scroll. Only the changed part of each map is sent,
 * with a full resend every FULL_RESEND ticks.
 */
public final class ControlPanel {
    public static final String TAG = "TellaRixPanel";

    private static final double SCAN_RANGE = 48.0;
    private static final double VIEW_RANGE = 40.0;
    private static final double POINT_RANGE = 24.0;
    private static final int CLICK_GAP = 5;     // click rate limit, ticks
    private static final int FULL_RESEND = 600; // 30 s

    private static volatile List<PanelScreen> screens = List.of();

    /** Where each player is pointing this tick. */
    record Hover(PanelScreen screen, double sx, double sy) {}

    private static final Map<UUID, Hover> HOVER = new HashMap<>();
    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();

    static final class Viewer {
        ServerPlayer player;
        ServerLevel level;
        int fullAt;
        final Map<Integer, byte[]> sent = new HashMap<>();
        final Map<String, PanelUi.Session> sessions = new HashMap<>();
        int lastClick = -100;
        int pendingClicks;
        int pendingScroll;
    }

    private ControlPanel() {}

    public static void init(Platform p) {
        p.addInputInterceptor(new Platform.InputInterceptor() {
            // Clicks on a panel frame are swallowed, except a sneak-punch, which takes it down.
            @Override public boolean onEntityClick(ServerPlayer pl, Entity e, boolean atk) {
                if (!(e instanceof ItemFrame f) || !holdsPanel(f)) return false;
                return !atk || !pl.isShiftKeyDown();
            }

            // While pointing at a screen, block clicks are cancelled.
            @Override public boolean onBlockClick(ServerPlayer pl, BlockPos pos, boolean atk) {
                return HOVER.containsKey(pl.getUUID());
            }

            // The actual click, rate-limited and handled in the next tick.
            @Override public void onSwing(ServerPlayer pl) {
                // A sneaking swing is the take-down punch, so it never counts as a click.
                if (!HOVER.containsKey(pl.getUUID()) || pl.isShiftKeyDown()) return;
                Viewer v = VIEWERS.get(pl.getUUID());
                if (v == null) return;
                int now = pl.level().getServer().getTickCount();
                // lastClick starts at -100, so the first swing always counts. Later swings within
                // 5 ticks of the last counted one are ignored.
                if (now - v.lastClick < CLICK_GAP) return;
                v.lastClick = now;
                v.pendingClicks++;
            }

            // A hotbar slot change while pointing at a screen scrolls it instead.
            @Override public boolean onHotbarChange(ServerPlayer pl, int from, int to) {
                if (!HOVER.containsKey(pl.getUUID())) return false;
                Viewer v = VIEWERS.get(pl.getUUID());
                // The slot step is taken modulo 9, so moving up to four slots forward, including
                // the wrap from 8 to 0, scrolls by +1 and any other move by -1. From 0 to 8 gives
                // (8 + 9) % 9 = 8, so -1.
                if (v != null) v.pendingScroll += ((to - from + 9) % 9 <= 4) ? 1 : -1;
                return true;
            }
        });
        p.onEndServerTick(ControlPanel::tick);
    }

    /** A tagged filled map with a fresh map id. */
    public static ItemStack create(ServerLevel level, int count) {
        // Counts below 1 become 1 and counts above 64 become 64.
        ItemStack stack = new ItemStack(Items.FILLED_MAP, Math.max(1, Math.min(64, count)));
        stack.set(DataComponents.MAP_ID, level.getFreeMapId());
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, VexText.literal("§6TellaRix Control Panel")
                .setStyle(Style.EMPTY.withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                VexText.literal("§7Put it in an item frame. Frames side by side")
                        .setStyle(Style.EMPTY.withItalic(false)),
                VexText.literal("§7on one wall join into a bigger screen.")
                        .setStyle(Style.EMPTY.withItalic(false)),
                VexText.literal("§7Aim to point, left-click to click,")
                        .setStyle(Style.EMPTY.withItalic(false)),
                VexText.literal("§7mouse wheel to scroll. Sneak-punch to take down.")
                        .setStyle(Style.EMPTY.withItalic(false)))));
        return stack;
    }

    /** A filled map carrying the panel tag. */
    public static boolean isPanel(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.FILLED_MAP)) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing tag counts as false.
        return data != null && data.copyTag().getBooleanOr(TAG, false);
    }

    static boolean holdsPanel(ItemFrame f) { return isPanel(f.getItem()); }

    static boolean isBot(ServerPlayer p) { return McCompat.tags(p).contains("tellarix"); }

    // ---------- tick ----------

    private static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        // Screens are rebuilt once a second, so a placed or removed frame may take up to 20 ticks
        // to appear.
        if (now % 20 == 0) scan(server);

        // The volatile field is read once so the whole tick works on one list of screens.
        List<PanelScreen> all = screens;
        if (all.isEmpty()) {
            // Without screens nobody can be pointing at one, so block clicks go through again.
            HOVER.clear();
            if (!VIEWERS.isEmpty()) VIEWERS.clear();
            return;
        }
        // HOVER is rebuilt every tick, so the input callbacks between ticks see what was pointed
        // at in the last tick.
        HOVER.clear();

        Set<UUID> online = new HashSet<>();
        // Iterating a copy keeps this loop unaffected by joins or leaves while it runs.
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            if (isBot(p)) continue;

            // Only screens in range and facing the player.
            List<PanelScreen> near = new ArrayList<>();
            for (PanelScreen s : all) {
                if (s.level != p.level()) continue;
                Vec3 eye = p.getEyePosition();
                if (eye.distanceTo(s.center()) > VIEW_RANGE) continue;
                // A dot product of zero or less means the eye is level with or behind the screen
                // plane, so the face cannot be seen.
                if (eye.subtract(s.origin).dot(s.normal) <= 0.0) continue; // behind the screen
                near.add(s);
            }
            if (near.isEmpty()) continue;

            online.add(p.getUUID());
            Viewer v = VIEWERS.computeIfAbsent(p.getUUID(), k -> new Viewer());
            // New player object, changed level or periodic full resend: forget what was sent.
            if (v.player != p || v.level != p.level() || now - v.fullAt >= FULL_RESEND) {
                v.player = p;
                v.level = p.level();
                v.fullAt = now;
                v.sent.clear();
            }

            // The nearest screen hit by the aim ray, unless a block is in the way.
            // The block check stops 0.05 short of the screen so the wall behind it is not hit.
            Hover hover = null;
            if (!p.isSpectator()) {
                Vec3 eye = p.getEyePosition();
                Vec3 look = p.getLookAngle();
                double best = Double.MAX_VALUE;
                for (PanelScreen s : near) {
                    double[] h = s.hit(eye, look, POINT_RANGE);
                    // h holds the hit point on the screen in frame units and the distance along
                    // the ray. A hit farther than the best so far is skipped before the costlier
                    // block check.
                    if (h == null || h[2] >= best) continue;
                    Vec3 at = eye.add(look.scale(h[2] - 0.05));
                    if (p.level().clip(new ClipContext(eye, at,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                            .getType() != HitResult.Type.MISS) continue;
                    best = h[2];
                    hover = new Hover(s, h[0], h[1]);
                }
            }
            if (hover != null) HOVER.put(p.getUUID(), hover);

            // Pending input is taken once per tick and applied only to the hovered screen. With no
            // screen hovered it is dropped.
            int clicks = v.pendingClicks;
            int scroll = v.pendingScroll;
            v.pendingClicks = 0;
            v.pendingScroll = 0;

            for (PanelScreen s : near) {
                PanelUi.Session ses = v.sessions.computeIfAbsent(s.key, k -> new PanelUi.Session());
                boolean on = hover != null && hover.screen() == s;

                // Cursor position in draw units; a move redraws only when it changes there.
                PanelCanvas canvas = ses.canvas(s.cols, s.rows);
                // Hover coordinates are in frames, and 128 / scale turns them into draw units.
                // With scale 2, sx = 1.25 gives cx = 80.
                int cx = on ? (int) (hover.sx() * 128 / canvas.scale) : -1;
                int cy = on ? (int) (hover.sy() * 128 / canvas.scale) : -1;
                // A value of -1 marks the cursor as off this screen, so leaving a screen also
                // counts as a change.
                boolean dirty = cx != ses.cx || cy != ses.cy;
                ses.cx = cx;
                ses.cy = cy;
                if (on && scroll != 0) { ses.scroll(scroll); dirty = true; }
                // Several clicks queued in one tick trigger a single click.
                if (on && clicks > 0) { ses.click(server, p); dirty = true; }

                // Nothing sent yet forces a paint.
                if (!dirty && !ses.due(now) && !v.sent.isEmpty()) continue;

                // A render fault must never reach the tick loop.
                try {
                    PanelUi.render(ses, canvas, server, p, now);
                } catch (RuntimeException ex) {
                    TellaRix.LOGGER.warn("[TellaRix] Control panel draw failed", ex);
                    // Skipping push leaves the player with the last image sent, and the reset
                    // session starts over on the next tick.
                    ses.reset();
                    continue;
                }
                push(v, s, canvas);
            }
            // Sessions of screens that are no longer near are dropped, so coming back starts a
            // fresh session.
            v.sessions.keySet().removeIf(k -> near.stream().noneMatch(s -> s.key.equals(k)));
        }
        // Players who left, bots, and players with no screen near lose their viewer, including its
        // sent tiles and sessions.
        VIEWERS.keySet().retainAll(online);
    }

    /** Rebuild the set of screens from whatever tagged frames exist. */
    private static void scan(MinecraftServer server) {
        List<PanelScreen> out = new ArrayList<>();

        for (ServerLevel level : server.getAllLevels()) {
            // Frames are searched for around non-bot players only.
            Map<Integer, ItemFrame> frames = new HashMap<>();
            for (ServerPlayer p : level.players()) {
                if (isBot(p)) continue;
                for (ItemFrame f : level.getEntitiesOfClass(ItemFrame.class,
                        p.getBoundingBox().inflate(SCAN_RANGE), ControlPanel::holdsPanel)) {
                    // Frames are keyed by entity id, so a frame in range of several players is
                    // counted once.
                    frames.put(f.getId(), f);
                }
            }
            if (frames.isEmpty()) continue;

            // Every panel frame gets its own map id; missing or shared ids are replaced.
            Map<Integer, ItemFrame> byMap = new HashMap<>();
            for (ItemFrame f : frames.values()) {
                ItemStack st = f.getItem();
                MapId id = st.get(DataComponents.MAP_ID);
                // create gives every item of a stack the same map id, so two frames filled from
                // one stack collide here. Whichever frame the HashMap order reaches first keeps
                // the id.
                if (id == null || byMap.containsKey(id.id())) {
                    id = level.getFreeMapId();
                    ItemStack copy = st.copy();
                    copy.set(DataComponents.MAP_ID, id);
                    f.setItem(copy, false);
                }
                byMap.put(id.id(), f);
                // Frames are forced to rotation 0 so each map is drawn upright and lines up with
                // its neighbours.
                if (f.getRotation() != 0) f.setRotation(0);
            }
            out.addAll(PanelScreen.group(level, frames.values()));
        }
        // A fresh immutable list replaces the old one in one step, so tick never sees a half-built
        // list.
        screens = List.copyOf(out);
    }

    /** Diff one screen tile by tile and send only what changed. */
    private static void push(Viewer v, PanelScreen s, PanelCanvas canvas) {
        for (int r = 0; r < s.rows; r++) for (int c = 0; c < s.cols; c++) {
            MapId id = s.tiles[r * s.cols + c];
            // A null tile is a gap in the grid with no frame, and nothing is sent for it.
            if (id == null) continue;
            byte[] now = canvas.tile(c, r);
            byte[] was = v.sent.get(id.id());
            // Without a previous tile the whole map is sent, otherwise the bounding box of the changes.
            int x0 = 0, y0 = 0, x1 = 127, y1 = 127;
            if (was != null) {
                // These are sentinels. If no pixel differs, x1 stays -1 and the tile is skipped
                // without a packet.
                x0 = Integer.MAX_VALUE; y0 = Integer.MAX_VALUE; x1 = -1; y1 = -1;
                for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
                    int i = y * 128 + x;
                    if (now[i] != was[i]) {
                        if (x < x0) x0 = x;
                        if (x > x1) x1 = x;
                        if (y < y0) y0 = y;
                        if (y > y1) y1 = y;
                    }
                }
                if (x1 < 0) continue;
            }
            // Example: differences only at (10,5) and (12,7) give a 3 x 3 patch at (10,5), which
            // is nine bytes instead of 16384.
            int w = x1 - x0 + 1, h = y1 - y0 + 1;
            byte[] patch = new byte[w * h];
            for (int y = 0; y < h; y++)
                System.arraycopy(now, (y0 + y) * 128 + x0, patch, y * w, w);
            v.player.connection.send(new ClientboundMapItemDataPacket(id,
                    (byte) 0, true, Optional.empty(), Optional.of(new MapItemSavedData.MapPatch(x0, y0, w, h, patch))));
            // canvas.tile returns a new array, so later paints do not change the stored tile.
            v.sent.put(id.id(), now);
        }
    }
}
