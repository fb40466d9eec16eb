/*
 * These tests set up one voice line clip in a temporary run directory: a small Ogg file in the
 * spawn folder, plus a JSON file with a spawn chance of 1 and a packAddress naming a port the test
 * has bound itself. They then start a server and hand that bound channel to it, so HTTP requests
 * to the port are answered by the server. The port must be bound first because its number goes
 * into the JSON the server reads at start. Each test sends commands, waits for the background
 * build through untilPrinted, drains what reached the player with sent, and fetches pack URLs with
 * get. Teardown runs in reverse: it stops the server, closes the port, then shuts down the event
 * loop.
 */
package tellarix.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.server.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TestServer;
import tellarix.platform.Internals;

/** Job 22: voice line clips become a pack served over HTTP on the game port, offered to players; bots speak. */
class VoiceLinesTest {
    @TempDir Path run;
    private EventLoopGroup group;
    /** The game's port, on 127.0.0.1 only: the stand-in server opens none, so the test listens for it. */
    private ChannelFuture gamePort;
    private int port;
    private StandInServer s;

    @BeforeEach
    void clipAndPort() throws Exception {
        // One I/O thread is enough for a single listening socket.
        group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        // Port 0 lets the operating system pick a free port, which is read back below. The
        // initializer adds no handler, so the 200 and 404 answers asserted later come from the
        // server once it owns the channel.
        gamePort = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override protected void initChannel(Channel c) {}
                }).bind("127.0.0.1", 0).sync();
        port = ((InetSocketAddress) gamePort.channel().localAddress()).getPort();
        // The first page of a mono Ogg Vorbis file: enough for the pack builder to take it as it is.
        byte[] ogg = new byte[64];
        System.arraycopy("OggS".getBytes(), 0, ogg, 0, 4);
        ogg[26] = 1;
        ogg[28] = 1;
        System.arraycopy("vorbis".getBytes(), 0, ogg, 29, 6);
        ogg[39] = 1;
        // The folder name is the clip's category: one file here gives the "spawn 1" count in the
        // reload report.
        Files.createDirectories(run.resolve("tellarix_voicelines/spawn"));
        Files.write(run.resolve("tellarix_voicelines/spawn/hello.ogg"), ogg);
        // A spawn chance of 1 is what the first test relies on when it expects the bot to speak as
        // it spawns. The packAddress carries the bound port, and the pushed URL is asserted to
        // start with it.
        Files.writeString(run.resolve("tellarix_voicelines.json"),
                "{\"chances\": {\"spawn\": 1}, \"packAddress\": \"127.0.0.1:" + port + "\"}");
        s = TestServer.start(run);
        // This can only happen after start, since the server object comes from TestServer.start.
        Internals.get().serverChannels(s.server()).add(gamePort);
    }

    @AfterEach
    void close() throws Exception {
        s.stop();
        // sync blocks until the socket is closed and the group has terminated, so the next test's
        // setup starts from a quiet state.
        gamePort.channel().close().sync();
        group.shutdownGracefully().sync();
    }

    @Test
    void reloadStatusServeAndSpeak() throws Exception {
        // Reload reports back from a background build, so untilPrinted keeps ticking until the
        // clip count appears, and its output is appended to the command output.
        String out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix settings voicelines on",
                "as Bob /tellarix voicelines reload") + untilPrinted("voice line clip(s)");
        assertTrue(out.contains("[Bob] [TellaRix] Loaded §e1§r voice line clip(s): spawn 1, fight 0"), out);
        // The twenty ticks after the status line give the pack offer time to go out, and the
        // twenty after the spawn give the bot time to speak.
        out = TestServer.lines(s, "as Bob /tellarix voicelines", "tick 20", "as Bob /tellarix spawn Zed 3 64 0", "tick 20");
        assertTrue(out.contains("[Bob] [TellaRix] Voice lines are §eon§r globally") && out.contains("§e1§r clip(s): spawn 1"), out);

        // This holds everything sent since the player joined, so both the pack push and the bot's
        // sound are in this one list.
        List<Object> sent = sent("Bob");
        ClientboundResourcePackPushPacket push = (ClientboundResourcePackPushPacket) sent.stream()
                .filter(p -> p instanceof ClientboundResourcePackPushPacket).findFirst().orElseThrow();
        assertTrue(push.url().startsWith("http://127.0.0.1:" + port + "/tellarix-voice/"), "packAddress: " + push.url());
        HttpResponse<byte[]> got = get(push.url());
        assertEquals(200, got.statusCode());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(got.body()))) {
            // Only entry names are collected. The clip hello.ogg is expected to be stored by
            // index, as spawn/0.ogg.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertTrue(entries.contains("assets/tellarix_voice/sounds/spawn/0.ogg") && entries.contains("pack.mcmeta"), entries.toString());
        // The sound's location tellarix_voice:spawn.0 matches the pack path sounds/spawn/0.ogg.
        assertTrue(sent.stream().anyMatch(p -> p instanceof ClientboundSoundEntityPacket snd
                && snd.sound().value().location().toString().equals("tellarix_voice:spawn.0")), "the bot speaks as it spawns: " + sent);
    }

    /** Nothing is offered while voice lines are off; only the current pack is served; a pack with no clips is taken back. */
    @Test
    void offeredOnlyWhenOnAndWithdrawnWhenEmpty() throws Exception {
        String out = TestServer.lines(s, "join Bob", "/op Bob", "as Bob /tellarix settings voicelines off",
                "as Bob /tellarix voicelines reload") + untilPrinted("voice line clip(s)");
        assertTrue(out.contains("Voice lines are off, so nobody is offered the clips yet"), out);
        TestServer.lines(s, "tick 40");
        // After forty ticks with voice lines off, nothing at all has been sent, not just no pack
        // push.
        assertTrue(sent("Bob").isEmpty());

        TestServer.lines(s, "as Bob /tellarix settings voicelines on", "tick 20");
        String url = sent("Bob").stream().filter(p -> p instanceof ClientboundResourcePackPushPacket)
                .map(p -> ((ClientboundResourcePackPushPacket) p).url()).findFirst().orElseThrow();
        // Replacing the 40-hex-digit part of the URL with zeros gives an address no current pack
        // has, which must return 404.
        assertEquals(404, get(url.replaceAll("[0-9a-f]{40}", "0".repeat(40))).statusCode());

        // With the only clip deleted, the reload reports no clips, the client receives a pop
        // packet, and the old URL stops serving.
        Files.delete(run.resolve("tellarix_voicelines/spawn/hello.ogg"));
        out = TestServer.lines(s, "as Bob /tellarix voicelines reload") + untilPrinted("No voice line clips yet");
        TestServer.lines(s, "tick 20");
        assertTrue(sent("Bob").stream().anyMatch(p -> p instanceof ClientboundResourcePackPopPacket), out);
        assertEquals(404, get(url).statusCode());
    }

    /** Ticks until the background build has reported back (at most 5 s). */
    private String untilPrinted(String text) throws InterruptedException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 250 && !b.toString().contains(text); i++) {
            Thread.sleep(20);
            b.append(TestServer.lines(s, "tick"));
        }
        return b.toString();
    }

    /** Everything the server has sent the player's client since the last call. */
    private List<Object> sent(String player) {
        EmbeddedChannel ch = (EmbeddedChannel) s.server().getPlayerList().getPlayerByName(player).connection.connection.channel;
        List<Object> out = new ArrayList<>();
        // Drains the queue the same way as in the other tests: each call returns only what arrived
        // since the last one.
        for (Object o; (o = ch.readOutbound()) != null; ) out.add(o);
        return out;
    }

    private static HttpResponse<byte[]> get(String url) throws Exception {
        // A new client per request, closed by try-with-resources. The five-second timeout turns a
        // hung server into an exception instead of a stuck test.
        try (HttpClient http = HttpClient.newHttpClient()) {
            return http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }
    }
}
