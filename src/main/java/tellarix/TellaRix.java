package tellarix;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Plugin-wide handles: the shared log and the running server. */
public final class TellaRix {
    public static final Logger LOGGER = LoggerFactory.getLogger("TellaRix");

    /** The running server; set while the server is starting (or on enable) and cleared on stopping,
     *  so null means no server. Volatile because worker threads read it. */
    public static volatile MinecraftServer SERVER;

    private TellaRix() {}
}
