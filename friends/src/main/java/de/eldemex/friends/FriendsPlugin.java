/*
 * Velocity entry point that wires the proxy side of the friend system. On ProxyInitializeEvent it
 * records the proxy's major.minor version, then loads config, friend data and player settings in
 * that order; the settings manager reuses the friends manager's database manager. It then
 * registers the plugin channel, the message handler and listener, and /friend. All three share
 * these managers and one PluginMessageHandler. On ProxyShutdownEvent it saves friends and settings
 * before shutting the friends manager down. Static getters expose the build's version constants
 * and the recorded proxy version.
 */
package de.eldemex.friends;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import de.eldemex.friends.commands.FriendCommand;
import de.eldemex.friends.config.ConfigManager;
import de.eldemex.friends.listeners.FriendEventListener;
import de.eldemex.friends.manager.FriendsManager;
import de.eldemex.friends.manager.MessageManager;
import de.eldemex.friends.manager.PlayerSettingsManager;
import de.eldemex.friends.manager.WatchManager;
import de.eldemex.friends.messaging.PluginMessageHandler;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Proxy plug-in start: builds the managers from the config, then registers the plugin channel,
 * the listeners and /friend.
 */
@Plugin(id = "friends", name = "Friends", version = FriendsPlugin.VERSION)
public class FriendsPlugin {
    static final String VERSION = "1.0.0";
    private static final String RELEASE_CHANNEL = "stable";
    private static final String VERSION_ID = "1.0.0";
    /**
     * Written on initialisation and read through a static getter; volatile makes the write visible
     * to other threads, and it stays "" until initialisation.
     */
    private static volatile String velocityVersion = "";

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    /**
     * Set only in onProxyInitialization; onProxyShutdown relies on that having run.
     */
    private FriendsManager friendsManager;
    private PlayerSettingsManager settingsManager;

    @Inject
    public FriendsPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Only major.minor counts for the compatibility list of the update manifest.
        Matcher version = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(server.getVersion().getVersion());
        // Example: "3.3.0-SNAPSHOT" becomes "3.3"; a version that does not start with two dotted
        // numbers is kept whole.
        velocityVersion = version.find() ? version.group(1) + "." + version.group(2) : server.getVersion().getVersion();

        ConfigManager configManager = new ConfigManager(dataDirectory, logger);
        // Config is loaded first, because each manager built next reads its settings.
        configManager.load();
        friendsManager = new FriendsManager(dataDirectory, logger, configManager);
        friendsManager.load();
        // Friend data must be loaded before this, as the settings manager takes the friends
        // manager's database manager.
        settingsManager = new PlayerSettingsManager(dataDirectory, logger, configManager,
                friendsManager.getDatabaseManager());
        settingsManager.load();
        MessageManager messageManager = new MessageManager();
        WatchManager watchManager = new WatchManager();
        PluginMessageHandler messageHandler = new PluginMessageHandler(this, server, friendsManager,
                settingsManager, configManager, logger);

        // Velocity only raises plugin message events for registered channels, so the channel is
        // registered before the handler subscribes.
        server.getChannelRegistrar().register(PluginMessageHandler.CHANNEL);
        server.getEventManager().register(this, messageHandler);
        // The listener and the command get the same handler instance, so they send through the
        // registered channel.
        server.getEventManager().register(this, new FriendEventListener(friendsManager, server,
                configManager, settingsManager, messageHandler));
        CommandMeta meta = server.getCommandManager().metaBuilder("friend").plugin(this).build();
        server.getCommandManager().register(meta, new FriendCommand(friendsManager, server, configManager,
                messageManager, settingsManager, logger, messageHandler, watchManager));
        logger.info("Friends {} enabled", VERSION);
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Both stores are saved before friendsManager.shutdown.
        friendsManager.save();
        settingsManager.save();
        friendsManager.shutdown();
    }

    public static String getPluginVersion() {
        return VERSION;
    }

    /** The release channel of this build: stable, beta or dev. */
    public static String getPluginChannel() {
        return RELEASE_CHANNEL;
    }

    /** The comparable version id, held against the manifest's version_id entries. */
    public static String getPluginVersionId() {
        return VERSION_ID;
    }

    /** The running proxy's major.minor version, known once the proxy has initialised the plug-in. */
    public static String getVelocityVersion() {
        return velocityVersion;
    }
}
