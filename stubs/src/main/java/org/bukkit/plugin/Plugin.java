// Stand-in for Bukkit (org.bukkit.plugin): a loaded plug-in (implemented by JavaPlugin).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();
}
