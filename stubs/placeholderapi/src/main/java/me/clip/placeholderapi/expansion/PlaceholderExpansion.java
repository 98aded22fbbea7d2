// Stand-in for PlaceholderAPI (not served by Maven Central): only what this project calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.entity.Player;

/** Answers the placeholders %<identifier>_<params>% once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The text for the params, or null to leave the placeholder as it is. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.running();
        return papi != null && papi.register(this);
    }

    public void unregister() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.running();
        if (papi != null) {
            papi.unregister(this);
        }
    }
}
