// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
