package tellarix.voice;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;
import tellarix.platform.Internals;

/**
 * Serves voice packs, and any other registered routes, over plain HTTP: on the game's own port, where connections
 * that open with {@code "GET "} are answered as downloads, or from a loopback socket when there is no such port.
 */
public final class PackHttp {
    /** Path the pack is served under. */
    static final String PATH = "/tellarix-voice/";

    // Pipeline names of the handlers this class adds.
    private static final String ACCEPT = "tellarix_voice_accept";
    private static final String SNIFF = "tellarix_voice_http";

    private PackHttp() {}

    // Path prefixes served beside the voice pack. A handler gets the request path with the prefix stripped and
    // returns a body, or null for a 404.
    private static final Map<String, Function<String, byte[]>> ROUTES =
            new ConcurrentHashMap<>();

    /**
     * Serves {@code prefix} + a path to {@code handler}'s result. A prefix already claimed is replaced.
     */
    public static void route(String prefix, Function<String, byte[]> handler) {
        if (prefix == null || handler == null) {
            return;
        }
        // A prefix already claimed is replaced.
        ROUTES.put(prefix, handler);
    }

    private static final byte[] GET = "GET ".getBytes(StandardCharsets.US_ASCII);

    // Most bytes read while waiting for the end of a request's headers.
    private static final int MAX_REQUEST = 16 * 1024;

    // Loopback server used when the player's connection has no socket address.
    private static volatile ServerSocket local;

    /**
     * Hooks every open server channel so that each accepted connection is sniffed for an HTTP request. Only a
     * connection that opens with {@code "GET "} is treated as a download; anything else is passed on untouched.
     * Channels that already carry the hook are skipped.
     */
    public static void install(MinecraftServer server) {
        List<ChannelFuture> channels = Internals.get().serverChannels(server);
        List<ChannelFuture> snapshot;
        // Copied under the list's own lock, so the loop never iterates the live list.
        synchronized (channels) {
            snapshot = new ArrayList<>(channels);
        }
        for (ChannelFuture future : snapshot) {
            Channel channel = future.channel();
            // Skips hooked channels, so install can run again.
            if (channel == null || !channel.isOpen() || channel.pipeline().get(ACCEPT) != null) {
                continue;
            }
            try {
                // Placed first so each accepted child is seen before the acceptor hands it on.
                channel.pipeline().addFirst(ACCEPT, new AcceptHook());
            } catch (IllegalArgumentException alreadyThere) {
                // Raced another install; the first wins.
            }
        }
    }

    /**
     * Where a player fetches the pack with the given hash from, or null when there is no way to tell them.
     */
    static String url(ServerPlayer player, String sha1, String override) {
        return urlFor(player, PATH, sha1 + ".zip", override);
    }

    /**
     * The URL a player fetches some bytes at: the override if given, the player's join address when the connection
     * has a socket address, and a local loopback server otherwise.
     */
    public static String urlFor(ServerPlayer player, String prefix, String file, String override) {
        String hostPort;
        // An operator override wins over everything.
        if (override != null && !override.isBlank()) {
            hostPort = override.strip();
        } else if (player.connection.getRemoteAddress() instanceof InetSocketAddress) {
            // A null join address yields a null URL.
            hostPort = Internals.get().joinAddress(player);
        } else {
            int port = localPort();
            if (port < 0) {
                return null;
            }
            hostPort = "127.0.0.1:" + port;
        }
        return hostPort == null ? null : "http://" + hostPort + prefix + file;
    }

    /** Closes the local pack server, if it is open. */
    static void stop() {
        ServerSocket server = local;
        // Cleared before closing, so the next localPort opens a fresh server.
        local = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class AcceptHook extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof Channel child) {
                try {
                    // At the front of the child pipeline, so the raw bytes reach it before any
                    // other decoder.
                    child.pipeline().addFirst(SNIFF, new Sniffer());
                } catch (RuntimeException e) {
                    TellaRix.LOGGER.debug("[TellaRix] voice pack hook skipped a connection: {}", e.toString());
                }
            }
            // Always forwarded, so the connection is accepted as usual.
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Holds back a connection's first bytes until the connection says what it is. Bytes that open with "GET " get an
     * HTTP reply and a close once the headers are complete. Any other opener replays everything seen and removes
     * itself. Too few bytes to decide is waited for, never guessed at.
     */
    private static final class Sniffer extends ChannelInboundHandlerAdapter {
        private ByteBuf seen;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof ByteBuf in)) {
                passOn(ctx, msg);
                return;
            }
            if (seen == null) {
                // Holds every byte until decided, so this handler owns them and handlerRemoved
                // releases them.
                seen = ctx.alloc().buffer(Math.max(64, in.readableBytes()));
            }
            seen.writeBytes(in);
            in.release();
            int n = seen.readableBytes();
            // Only the bytes present so far are compared, so one wrong byte decides at once: a
            // first byte other than 'G' is handed on after one byte.
            for (int i = 0; i < Math.min(GET.length, n); i++) {
                if (seen.getByte(seen.readerIndex() + i) != GET[i]) {
                    // Cleared before passOn, because removing the handler runs handlerRemoved,
                    // which would otherwise release the buffer being forwarded.
                    ByteBuf out = seen;
                    seen = null;
                    passOn(ctx, out);
                    return;
                }
            }
            if (n < GET.length) {
                return;
            }
            // ISO-8859-1 maps each byte to one char, so string indexes match byte offsets.
            String request = seen.toString(seen.readerIndex(), n, StandardCharsets.ISO_8859_1);
            int headEnd = request.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                // Gives up on more than 16384 bytes with no blank line yet.
                if (n > MAX_REQUEST) {
                    ctx.close();
                }
                return;
            }
            seen.release();
            seen = null;
            // Netty's remove by name throws when the name is absent, hence the check.
            if (ctx.pipeline().get("timeout") != null) {
                ctx.pipeline().remove("timeout");
            }
            // The CRLF exists here because the blank line was found.
            byte[][] parts = reply(request.substring(0, request.indexOf("\r\n")));
            ctx.write(Unpooled.wrappedBuffer(parts[0]));
            // The close waits for the write to finish, matching the Connection: close header.
            ctx.writeAndFlush(Unpooled.wrappedBuffer(parts[1]))
                    .addListener(ChannelFutureListener.CLOSE);
        }

        private void passOn(ChannelHandlerContext ctx, Object msg) {
            ctx.pipeline().remove(this);
            ctx.fireChannelRead(msg);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            if (seen != null) {
                seen.release();
                seen = null;
            }
        }
    }

    /**
     * The port of the local loopback pack server, opened on first use, or -1 when it cannot be opened. It takes a
     * connection, reads one request, answers it and closes.
     */
    private static synchronized int localPort() {
        ServerSocket server = local;
        if (server != null && !server.isClosed()) {
            return server.getLocalPort();
        }
        try {
            // Port 0 takes any free port, bound to loopback only.
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not open a local socket for the voice-line pack: {}", e.toString());
            return -1;
        }
        // Published before the thread starts, so a second call reuses it.
        local = server;
        ServerSocket socket = server;
        Thread thread = new Thread(() -> serveLocal(socket), "TellaRix voice-line pack");
        // A daemon thread, so it never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void serveLocal(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                // Five seconds per read, so a silent client cannot stall this single-threaded
                // loop.
                client.setSoTimeout(5000);
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                int next;
                while (head.length() < MAX_REQUEST && (next = in.read()) >= 0) {
                    head.append((char) next);
                    if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                        break;
                    }
                }
                int eol = head.indexOf("\r\n");
                // No request line: the client is closed without a reply.
                if (eol < 0) {
                    continue;
                }
                byte[][] parts = reply(head.substring(0, eol));
                OutputStream out = client.getOutputStream();
                out.write(parts[0]);
                out.write(parts[1]);
                out.flush();
            } catch (IOException e) {
                // stop closes the socket, which makes accept throw and ends the loop; other errors
                // drop only that client.
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * The reply to one request line, as {@code {head, body}}.
     */
    private static byte[][] reply(String requestLine) {
        // "GET /x?y HTTP/1.1" gives the path "/x" after the query is cut.
        String[] bits = requestLine.split(" ");
        String path = bits.length > 1 ? bits[1] : "";
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        byte[] body = null;
        // The pack path is tried first; a null from packBytes falls through to the routes.
        if (path.startsWith(PATH)) {
            body = VoiceLines.packBytes(path.substring(PATH.length()));
        }
        if (body == null) {
            // Iteration order is not fixed, so overlapping prefixes have no set winner; the first
            // match ends the search even when it returns null.
            for (Map.Entry<String, Function<String, byte[]>> route : ROUTES.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    body = route.getValue().apply(path.substring(route.getKey().length()));
                    break;
                }
            }
        }
        String status = body != null ? "200 OK" : "404 Not Found";
        if (body == null) {
            body = "Not found\n".getBytes(StandardCharsets.US_ASCII);
        }
        // Every 200 is labelled a zip, route bodies included.
        String type = status.startsWith("200") ? "application/zip" : "text/plain";
        byte[] head = ("HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        return new byte[][] {head, body};
    }
}
