// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    /** Needs the channel registered as outgoing by that plug-in, else IllegalArgumentException. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    boolean performCommand(String command);
}
