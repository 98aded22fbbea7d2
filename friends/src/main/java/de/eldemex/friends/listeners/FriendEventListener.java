/*
 * Reacts to proxy login, disconnect and server-connect events by telling the player's online
 * friends about the change. Each such friend must have notifications enabled, and is told both in
 * chat and through the plugin message handler. Friend sets come from FriendsManager, per-friend
 * toggles from PlayerSettingsManager, and message texts and on/off switches from ConfigManager. On
 * login it also records the player's current name. It then tells the joining player about pending
 * requests and how many friends are online. The class keeps no state of its own beyond the
 * collaborators passed to the constructor.
 */
package de.eldemex.friends.listeners;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.eldemex.friends.config.ConfigManager;
import de.eldemex.friends.manager.FriendsManager;
import de.eldemex.friends.manager.PlayerSettingsManager;
import de.eldemex.friends.messaging.PluginMessageHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class FriendEventListener {
    private final FriendsManager friendsManager;
    private final ProxyServer server;
    private final ConfigManager config;
    private final PlayerSettingsManager settingsManager;
    private final PluginMessageHandler messageHandler;

    public FriendEventListener(FriendsManager friendsManager, ProxyServer server, 
                               ConfigManager config, PlayerSettingsManager settingsManager,
                               PluginMessageHandler messageHandler) {
        this.friendsManager = friendsManager;
        this.server = server;
        this.config = config;
        this.settingsManager = settingsManager;
        this.messageHandler = messageHandler;
    }

    /**
     * The name is stored before anything else, so later name lookups for this UUID see the current
     * username; in JSON storage this call also rewrites both data files.
     */
    @Subscribe
    public void onPlayerJoin(PostLoginEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        friendsManager.updatePlayerName(playerUUID, player.getUsername());

        // true is passed as the default here, so join notices are on unless the config turns them
        // off.
        if (config.getSetting("notify_on_join", true)) {
            Set<UUID> friends = friendsManager.getFriends(playerUUID);
            for (UUID friendUUID : friends) {
                // getPlayer yields an empty Optional for friends not connected to this proxy, so
                // offline friends are skipped silently.
                server.getPlayer(friendUUID).ifPresent(friend -> {
                    if (settingsManager.areNotificationsEnabled(friendUUID)) {
                        // Map.of is immutable, so it is copied into a HashMap before the prefix
                        // entry is added.
                        Map<String, String> onlineRepl = new HashMap<>(Map.of("player", player.getUsername()));
                        onlineRepl.put("prefix", config.getPlayerPrefix(player));
                        Component message = config.getMessageComponent("friend_online", onlineRepl);
                        // A null component skips only the chat line; the plugin message below is
                        // still sent for this friend.
                        if (message != null) {
                            friend.sendMessage(message);
                        }
                        // Also notify via plugin messaging
                        messageHandler.notifyFriendOnline(friendUUID, playerUUID, player.getUsername());
                    }
                });
            }
        }

        if (config.getSetting("notify_pending_requests", true)) {
            Set<UUID> pendingRequests = friendsManager.getPendingRequests(playerUUID);
            // Nothing is shown when there are no requests; with three senders waiting, "count"
            // becomes "3".
            if (!pendingRequests.isEmpty()) {
                player.sendMessage(msg("pending_requests_notification", 
                    Map.of("count", String.valueOf(pendingRequests.size()))));
            }
        }

        // The friend set is fetched again rather than reused from the join block, because that
        // block may not have run. With 5 friends of whom 2 are connected, online is "2" and total
        // "5"; with none connected no message is sent.
        if (config.getSetting("show_online_count", true)) {
            Set<UUID> friends = friendsManager.getFriends(playerUUID);
            long onlineFriends = friends.stream()
                .filter(uuid -> server.getPlayer(uuid).isPresent())
                .count();
            
            if (onlineFriends > 0) {
                player.sendMessage(msg("friends_online_count", 
                    Map.of("online", String.valueOf(onlineFriends), 
                           "total", String.valueOf(friends.size()))));
            }
        }
    }

    /**
     * Mirrors the join notice, reading the friend list at disconnect time; unlike join, the stored
     * name is not updated here.
     */
    @Subscribe
    public void onPlayerLeave(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        if (config.getSetting("notify_on_leave", true)) {
            Set<UUID> friends = friendsManager.getFriends(playerUUID);
            for (UUID friendUUID : friends) {
                server.getPlayer(friendUUID).ifPresent(friend -> {
                    if (settingsManager.areNotificationsEnabled(friendUUID)) {
                        Map<String, String> offlineRepl = new HashMap<>(Map.of("player", player.getUsername()));
                        offlineRepl.put("prefix", config.getPlayerPrefix(player));
                        Component message = config.getMessageComponent("friend_offline", offlineRepl);
                        if (message != null) {
                            friend.sendMessage(message);
                        }
                        // Also notify via plugin messaging
                        messageHandler.notifyFriendOffline(friendUUID, playerUUID, player.getUsername());
                    }
                });
            }
        }
    }

    @Subscribe
    public void onServerSwitch(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Skip if this is the initial server connection (no previous server)
        if (event.getPreviousServer().isEmpty()) {
            return;
        }

        // false is passed as the default, so switch notices are off unless the config enables
        // them.
        if (config.getSetting("notify_on_server_switch", false)) {
            // The internal server name drives the click action and the plugin message, while the
            // display name is used only for visible text.
            String serverName = event.getServer().getServerInfo().getName();
            String displayName = config.getServerDisplayName(serverName);
            Set<UUID> friends = friendsManager.getFriends(playerUUID);
            
            for (UUID friendUUID : friends) {
                server.getPlayer(friendUUID).ifPresent(friend -> {
                    if (settingsManager.areNotificationsEnabled(friendUUID) 
                            && settingsManager.areServerSwitchNotificationsEnabled(friendUUID)) {
                        
                        // Get the base message component (up to the clickable part)
                        Component baseMessage = config.getMessageComponent("friend_server_switch", 
                            new HashMap<>(Map.of(
                                "player", player.getUsername(), 
                                "server", "",
                                "prefix", config.getPlayerPrefix(player))));
                        
                        // The template gets an empty server value because the name is appended
                        // afterwards as its own clickable component. A null template returns from
                        // the lambda, so this friend gets neither the chat line nor the plugin
                        // message, unlike join and leave.
                        if (baseMessage == null) return;
                        
                        // Get the hover text for the clickable server
                        String hoverText = config.getMessage("friend_server_join_hover", Map.of("server", displayName));
                        
                        // Check configured behavior: "connect" (default) or "command"
                        String joinAction = config.getSetting("server_join_action", "connect");
                        
                        // The display name is parsed with legacy section codes so colours in it
                        // render, while the hover text is added as plain text.
                        Component serverComponent = LegacyComponentSerializer.legacySection().deserialize(displayName)
                            .hoverEvent(HoverEvent.showText(Component.text(hoverText)));
                        
                        // Only "command" in any letter case selects this branch; any other value,
                        // including a misspelling, falls through to the callback.
                        if ("command".equalsIgnoreCase(joinAction)) {
                            // Use a command to join
                            String command = config.getSetting("server_join_command", "/server {server}")
                                .replace("{server}", serverName);
                            // With the default template and server "lobby" the command is "/server
                            // lobby"; a template written as "server {server}" gets the slash
                            // prepended here.
                            if (!command.startsWith("/")) command = "/" + command;
                            serverComponent = serverComponent.clickEvent(ClickEvent.runCommand(command));
                        } else {
                            // Default: Make server name clickable with Velocity Callback ClickEvent
                            serverComponent = serverComponent.clickEvent(ClickEvent.callback(audience -> {
                                // The clicking audience is checked at click time; anything that is
                                // not a Player is ignored.
                                if (audience instanceof Player p) {
                                    server.getServer(serverName).ifPresent(targetServer -> {
                                        // The server is looked up by name when clicked, so a name
                                        // no longer registered does nothing, and the connection
                                        // result is not checked.
                                        p.createConnectionRequest(targetServer).fireAndForget();
                                    });
                                }
                            }));
                        }
                        
                        // Combine base message with clickable server component
                        Component fullMessage = baseMessage.append(serverComponent);
                        friend.sendMessage(fullMessage);
                        
                        // Also notify via plugin messaging
                        messageHandler.notifyFriendServerSwitch(friendUUID, playerUUID, player.getUsername(), serverName);
                    }
                });
            }
        }
    }
    
    /**
     * Prefix and message are joined as legacy strings before parsing, so a colour code at the end
     * of the prefix carries into the message text.
     */
    private Component msg(String key, Map<String, String> replacements) {
        String prefix = config.getMessage("prefix", new HashMap<>());
        String message = config.getMessage(key, replacements);
        return LegacyComponentSerializer.legacySection().deserialize(prefix + message);
    }
}
