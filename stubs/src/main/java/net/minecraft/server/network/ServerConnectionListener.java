// Stand-in for the Minecraft server (net.minecraft): the server's listening network channels (the stand-in opens none).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.netty.channel.ChannelFuture;

public class ServerConnectionListener {
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
}
