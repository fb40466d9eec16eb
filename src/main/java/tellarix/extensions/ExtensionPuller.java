package tellarix.extensions;

import java.io.IOException;
import java.nio.file.Files;

import tellarix.TellaRix;
import tellarix.platform.Platform;

/**
 * Nothing in TellaRix starts a pull of extension jars, so this class only makes sure TellaRix's
 * config folder exists before anything reads or writes there.
 */
public final class ExtensionPuller {

    private ExtensionPuller() {}

    /** Creates the config folder if it is missing; a failure is only logged. */
    public static void ensureConfig() {
        try {
            Files.createDirectories(Platform.get().configDir());
        } catch (IOException e) {
            TellaRix.LOGGER.warn("[TellaRix] could not create the config folder: {}", e.toString());
        }
    }
}
