// Stand-in for the Minecraft server (net.minecraft): the server's profiler, which the plug-in only keeps a reference to.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
