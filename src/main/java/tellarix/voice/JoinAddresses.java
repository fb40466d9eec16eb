package tellarix.voice;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the address each player joined with, looked up by the connection's remote socket.
 */
public final class JoinAddresses {
    private static final int MAX = 512;
    private static final Map<SocketAddress, String> BY_SOCKET = Collections.synchronizedMap(new LinkedHashMap<SocketAddress, String>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SocketAddress, String> eldest) {
            return size() > MAX;
        }
    });

    private JoinAddresses() {}

    public static void remember(SocketAddress socket, String host, int port) {
        if (socket == null || host == null) {
            return;
        }
        int nul = host.indexOf('\u0000');
        if (nul >= 0) {
            host = host.substring(0, nul);
        }
        host = host.strip();
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty() || port <= 0 || port > 0xFFFF) {
            return;
        }
        BY_SOCKET.put(socket, hostPort(host, port));
    }

    public static String of(SocketAddress socket) {
        return socket == null ? null : BY_SOCKET.get(socket);
    }

    public static String hostPort(String host, int port) {
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return host + ":" + port;
    }
}
