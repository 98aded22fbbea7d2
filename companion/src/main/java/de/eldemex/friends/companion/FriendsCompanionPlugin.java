/*
 * Plugin entry point that wires the components together on enable and tears them down on disable.
 * onEnable disables the plugin at once if PlaceholderAPI is not enabled; otherwise it builds the
 * messaging handler, then the config manager, then the expansion that needs both, registers the
 * expansion, starts a 30-second async refresh, and finally creates the GUI listener and the
 * /friendui command sharing the same handler and config. onDisable cancels the refresh,
 * unregisters the expansion and shuts down the handler, each step guarded so a disable after the
 * early return touches nothing that was never created.
 */
package de.eldemex.friends.companion;

import de.eldemex.friends.companion.ui.FriendUICommand;
import de.eldemex.friends.companion.ui.FriendUIListener;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for FriendsCompanion
 * Provides PlaceholderAPI integration and a friends GUI
 */
public class FriendsCompanionPlugin extends JavaPlugin {
    
    private PluginMessagingHandler messagingHandler;
    private FriendsExpansion expansion;
    private CompanionConfigManager cfg;
    private FriendUIListener uiListener;
    /**
     * -1 means no refresh task is scheduled; onDisable checks this before cancelling.
     */
    private int autoRefreshTaskId = -1;
    
    @Override
    public void onEnable() {
        // Check if PlaceholderAPI is present
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            getLogger().severe("PlaceholderAPI not found! This plugin requires PlaceholderAPI to work.");
            // Returning right after disabling leaves every field unset, which is why onDisable
            // checks for -1 and null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize components
    this.messagingHandler = new PluginMessagingHandler(this);
    // Constructed before the expansion and the GUI, which both receive it; its constructor also
    // makes sure the config file exists.
    this.cfg = new CompanionConfigManager(this);
    this.expansion = new FriendsExpansion(this, messagingHandler, cfg);
        
        // Register PlaceholderAPI expansion
        if (expansion.register()) {
            getLogger().info("PlaceholderAPI expansion registered successfully!");
            getLogger().info("Available placeholders:");
            getLogger().info("  - %friends_online% - Online friends count");
            getLogger().info("  - %friends_total% - Total friends count");
            getLogger().info("  - %friends_offline% - Offline friends count");
            getLogger().info("  - %friends_online_list% - Online friends names");
            getLogger().info("  - %friends_online_servers% - Unique servers count");
            getLogger().info("  - %friends_online_roll% - Rotating online friend");
            getLogger().info("  - %friends_online_<x>% - Indexed online friend (wrap-around)");
            getLogger().info("  - %friends_friend_<name>% - Specific friend's server");
        } else {
            // A failed registration does not stop startup: the refresh task, GUI listener and
            // command are still set up.
            getLogger().warning("Failed to register PlaceholderAPI expansion!");
        }

        // Start periodic refresh for live statuses (every 30 seconds)
        startAutoRefreshTask();

        // Initialize GUI
        this.uiListener = new FriendUIListener(this, messagingHandler, cfg);
        getServer().getPluginManager().registerEvents(uiListener, this);
        var uiCommand = new FriendUICommand(this, uiListener, cfg);
        // Needs a "friendui" command declared in the plugin descriptor, because getCommand looks
        // the name up there.
        getCommand("friendui").setExecutor(uiCommand);
        getCommand("friendui").setTabCompleter(uiCommand);
        
        getLogger().info("FriendsCompanion v" + getDescription().getVersion() + " enabled!");
    }

    /**
     * Run an async repeating refresh task that asks for fresh data for all online players.
     */
    private void startAutoRefreshTask() {
        // Bukkit runs 20 ticks per second at full speed, so 600 ticks is about 30 seconds; a
        // lagging server stretches it.
        int intervalTicks = 20 * 30; // 30 seconds
        // The first run happens after one full interval, not immediately, and every run is off the
        // main server thread; the task id is kept so onDisable can cancel it.
        autoRefreshTaskId = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                messagingHandler.refreshAllOnlinePlayers();
            } catch (Exception e) {
                // Only the exception message is logged, so a failing refresh leaves just a
                // one-line warning per run.
                getLogger().warning("Error in auto-refresh task: " + e.getMessage());
            }
        }, intervalTicks, intervalTicks).getTaskId();
    }
    
    @Override
    public void onDisable() {
        // Cancel auto-refresh task first
        if (autoRefreshTaskId != -1) {
            // Cancelled before the handler is shut down so no scheduled refresh runs against a
            // handler that is already closed.
            getServer().getScheduler().cancelTask(autoRefreshTaskId);
        }
        // Unregister expansion
        if (expansion != null) {
            expansion.unregister();
        }
        
        // Clean up messaging handler
        if (messagingHandler != null) {
            messagingHandler.shutdown();
        }
        
        getLogger().info("FriendsCompanion disabled!");
    }
}
