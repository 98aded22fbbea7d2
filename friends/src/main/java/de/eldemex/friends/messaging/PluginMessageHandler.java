package de.eldemex.friends.messaging;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import de.eldemex.friends.config.ConfigManager;
import de.eldemex.friends.manager.FriendsManager;
import de.eldemex.friends.manager.PlayerSettingsManager;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Handles plugin message communication with backend servers.
 */
public class PluginMessageHandler {

    /** Plugin message channel. */
    public static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier
            .from("friends:main");

    private final Object plugin;

    private final ProxyServer server;

    private final FriendsManager friendsManager;

    private final PlayerSettingsManager settingsManager;

    private final ConfigManager config;

    private final Logger logger;

    /**
     * Constructor.
     * @param plugin the plugin instance
     * @param server the proxy server
     * @param friendsManager the friends manager
     * @param settingsManager the settings manager
     * @param config the configuration
     * @param logger the logger
     */
    public PluginMessageHandler(Object plugin, ProxyServer server,
            FriendsManager friendsManager, PlayerSettingsManager settingsManager,
            ConfigManager config, Logger logger) {
        this.plugin = plugin;
        this.server = server;
        this.friendsManager = friendsManager;
        this.settingsManager = settingsManager;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Handles incoming plugin messages.
     * @param event the plugin message event
     */
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Messages on other channels are left untouched so other listeners and forwarding still
        // see them.
        if (!event.getIdentifier().equals(CHANNEL)) {
            return;
        }

        // Only backend servers may talk on this channel; drop client messages
        if (!(event.getSource() instanceof ServerConnection)) {
            // Marking a client message as handled stops it from being forwarded to the backend, so
            // a client cannot pose as the server on this channel.
            event.setResult(PluginMessageEvent.ForwardResult.handled());
            return;
        }

        // Get player
        Player player = ((ServerConnection) event.getSource()).getPlayer();
        // Without a player there is nobody to reply to. The event is left unhandled, so it may
        // still be forwarded.
        if (player == null) {
            return;
        }
        
        // Mark as handled to prevent forwarding
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Process the message in a scheduled task
        // The bytes are captured before scheduling so the task does not read from the event after
        // the handler has returned.
        final byte[] messageData = event.getData();
        // The work runs on the scheduler so storage and database calls do not block the event
        // thread.
        server.getScheduler().buildTask(plugin, () -> processPluginMessage(player, messageData)).schedule();
    }

    /**
     * Processes a plugin message.
     * @param player the player connection
     * @param messageData the message data
     */
    private void processPluginMessage(Player player, byte[] messageData) {
        ByteArrayDataInput in = ByteStreams.newDataInput(messageData);

        // First try new format (action, requestId, uuid),
        // then fall back to legacy format (pipe-separated string)
        try {
            // The new format is three UTF strings: action, requestId, and UUID. A legacy
            // single-string message usually fails here with an end-of-input error or a bad UUID,
            // which triggers the fallback.
            String action = in.readUTF();
            String requestId = in.readUTF();
            String playerUUIDStr = in.readUTF();

            UUID playerUUID = UUID.fromString(playerUUIDStr);

            // The return exits after a successful new-format parse. Exceptions from the handler
            // itself are caught inside it, so they never reach the legacy fallback.
            handleNewFormatRequest(player, action, requestId, playerUUID);
            return;

        } catch (Exception e) {
            // Guava ByteArrayDataInput cannot be reset, so recreate it
            in = ByteStreams.newDataInput(messageData);
            // This read sits outside the inner try, so a message that fits neither format throws
            // out of the scheduled task.
            String message = in.readUTF();
            
            // Parse old format
            String[] parts = message.split("\\|");
            // split always returns at least one element, so this check never returns early. An
            // empty message yields [""] and reaches the default branch.
            if (parts.length == 0) {
                return;
            }

            String action = parts[0];

            // Bad UUIDs in parts throw IllegalArgumentException; this catch logs them with the raw
            // message.
            try {
                switch (action) {
                    case "GET_FRIENDS":
                        handleGetFriends(player, parts);
                        break;
                    case "GET_ONLINE_FRIENDS":
                        handleGetOnlineFriends(player, parts);
                        break;
                    case "GET_SETTINGS":
                        handleGetSettings(player, parts);
                        break;
                    case "UPDATE_SETTING":
                        handleUpdateSetting(player, parts);
                        break;
                    case "GET_PENDING_REQUESTS":
                        handleGetPendingRequests(player, parts);
                        break;
                    case "ARE_FRIENDS":
                        handleAreFriends(player, parts);
                        break;
                    case "GET_SERVER_ALIAS":
                        handleGetServerAlias(player, parts);
                        break;
                    default:
                        // Unknown actions are ignored and no reply is sent.
                        break;
                }
            } catch (Exception e2) {
                logger.error("Error handling plugin message: {}", message, e2);
            }
        }
    }

    /**
     * Handles requests in the new JSON format.
     */
    private void handleNewFormatRequest(Player player, String action, String requestId, UUID playerUUID) {
        try {
            String jsonResponse = "";
            // Only GET_FRIENDS produces data. Any other action is still answered, with an empty
            // string as its JSON, so the backend's request with that requestId gets a reply.
            if ("GET_FRIENDS".equals(action)) {
                jsonResponse = buildFriendsJson(playerUUID);
            }
            
            sendJsonResponse(player, action, requestId, jsonResponse);
        } catch (Exception e) {
            logger.error("Error handling new format request: {}", action, e);
        }
    }

    private String buildFriendsJson(UUID playerUUID) {
        Set<UUID> friends = friendsManager.getFriends(playerUUID);
        StringBuilder json = new StringBuilder();
        json.append("{\"friends\":[");
        
        boolean first = true;
        for (UUID friendUUID : friends) {
            if (!first) json.append(",");
            first = false;
            
            String friendName = friendsManager.getPlayerName(friendUUID);
            Optional<Player> friendOpt = server.getPlayer(friendUUID);
            boolean online = friendOpt.isPresent();
            // An online friend with no current server, for example mid-connect, reports "Unknown".
            // The server key is written only when the friend is online.
            String serverName = online ? friendOpt.get().getCurrentServer()
                    .map(s -> s.getServerInfo().getName())
                    .orElse("Unknown") : "";
                    
            // Names are inserted without JSON escaping, so a quote or backslash in a name would
            // produce invalid JSON.
            json.append("{")
                .append("\"uuid\":\"").append(friendUUID).append("\",")
                .append("\"name\":\"").append(friendName).append("\",")
                .append("\"online\":").append(online);
                
            if (online) {
                json.append(",\"server\":\"").append(serverName).append("\"");
            }
            
            json.append("}");
        }
        
        json.append("]}");
        return json.toString();
    }

    /**
     * Replies go to the server of the player whose connection sent the request, not to the player
     * named by the UUID.
     */
    private void sendJsonResponse(Player player, String action, String requestId, String jsonData) {
        if (player.getCurrentServer().isEmpty()) {
            return;
        }
        
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(action);
        out.writeUTF(requestId);
        // writeUTF limits each string to 65535 encoded bytes, so a very large friends list throws
        // here and is logged by the caller.
        out.writeUTF(jsonData);
        
        player.getCurrentServer().get()
                .sendPluginMessage(CHANNEL, out.toByteArray());
    }

    /**
     * Handles GET_FRIENDS request.
     * @param player player connection
     * @param parts message parts
     */
    private void handleGetFriends(Player player, String[] parts) {
        if (parts.length < 2) {
            return;
        }

        // The UUID in the message, not the sending connection's player, selects whose friends are
        // listed.
        UUID playerUUID = UUID.fromString(parts[1]);
        Set<UUID> friends = friendsManager.getFriends(playerUUID);

        StringBuilder response = new StringBuilder();
        response.append("FRIENDS_LIST|").append(playerUUID).append("|");

        for (UUID friendUUID : friends) {
            String friendName = friendsManager.getPlayerName(friendUUID);
            boolean online = server.getPlayer(friendUUID).isPresent();
            // Each entry is "uuid:name:online" followed by "|". The list ends with a trailing
            // pipe, so an empty list ends right after the player UUID.
            response.append(friendUUID).append(":").append(friendName)
                    .append(":").append(online).append("|");
        }

        sendMessage(player, response.toString());
    }

    /**
     * Handles GET_ONLINE_FRIENDS request.
     * @param player player connection
     * @param parts message parts
     */
    private void handleGetOnlineFriends(Player player, String[] parts) {
        if (parts.length < 2) {
            return;
        }

        UUID playerUUID = UUID.fromString(parts[1]);
        Set<UUID> friends = friendsManager.getFriends(playerUUID);

        StringBuilder response = new StringBuilder();
        response.append("ONLINE_FRIENDS|").append(playerUUID).append("|");

        for (UUID friendUUID : friends) {
            Optional<Player> friendOpt = server.getPlayer(friendUUID);
            if (friendOpt.isPresent()) {
                // Only online friends are listed, using their current username rather than a
                // stored name.
                response.append(friendUUID).append(":")
                        .append(friendOpt.get().getUsername()).append("|");
            }
        }

        sendMessage(player, response.toString());
    }

    /**
     * Handles GET_SETTINGS request.
     * @param player player connection
     * @param parts message parts
     */
    private void handleGetSettings(Player player, String[] parts) {
        if (parts.length < 2) {
            return;
        }

        UUID playerUUID = UUID.fromString(parts[1]);
        boolean requestsEnabled = settingsManager.areRequestsEnabled(playerUUID);
        boolean notificationsEnabled = settingsManager
                .areNotificationsEnabled(playerUUID);
        boolean messagesEnabled = settingsManager.areMessagesEnabled(playerUUID);
            boolean serverSwitchEnabled = settingsManager.areServerSwitchNotificationsEnabled(playerUUID);
            PlayerSettingsManager.ActivityStatus activityStatus = settingsManager.getActivityStatus(playerUUID);
            String statusMessage = settingsManager.getStatusMessage(playerUUID);
            // A null status is sent as an empty string, so the field count stays at eight after
            // splitting.
            if (statusMessage == null) {
                statusMessage = "";
            }

        // Status text containing "|" would add fields to the reply, so the message must be the
        // last field.
        String response = String.format(
                "SETTINGS|%s|%s|%s|%s|%s|%s|%s", playerUUID,
                requestsEnabled, notificationsEnabled, messagesEnabled,
            serverSwitchEnabled, activityStatus.name(), statusMessage);

        sendMessage(player, response);
    }

    /**
     * Handles UPDATE_SETTING request.
     * @param player player connection
     * @param parts message parts
     */
    private void handleUpdateSetting(Player player, String[] parts) {
        if (parts.length < 4) {
            return;
        }

        // A value containing "|" is cut at the first pipe, because only parts[3] is used.
        UUID playerUUID = UUID.fromString(parts[1]);
        String settingType = parts[2];
        String value = parts[3];

        boolean success = true;

        try {
            switch (settingType) {
                case "REQUESTS":
                    settingsManager.setRequestsEnabled(playerUUID,
                            Boolean.parseBoolean(value));
                    break;
                case "NOTIFICATIONS":
                    settingsManager.setNotificationsEnabled(playerUUID,
                            Boolean.parseBoolean(value));
                    break;
                case "MESSAGES":
                    settingsManager.setMessagesEnabled(playerUUID,
                            Boolean.parseBoolean(value));
                    break;
                case "SERVER_SWITCH":
                    settingsManager.setServerSwitchNotificationsEnabled(playerUUID,
                            Boolean.parseBoolean(value));
                    break;
                case "ACTIVITY_STATUS":
                    PlayerSettingsManager.ActivityStatus status =
                            PlayerSettingsManager.ActivityStatus.valueOf(value.toUpperCase());
                    settingsManager.setActivityStatus(playerUUID, status);
                    break;
                case "STATUS":
                    settingsManager.setStatusMessage(playerUUID,
                            value.isEmpty() ? null : value);
                    break;
                default:
                    success = false;
                    break;
            }
        } catch (Exception e) {
            success = false;
            logger.error("Error updating setting", e);
        }

        String response = String.format("SETTING_UPDATED|%s|%s|%s", playerUUID,
                settingType, success);
        // The reply is sent even on failure, so the backend can tell a rejected setting from a
        // lost message.
        sendMessage(player, response);

        // Notify player's server about the change
        if (success) {
            // The change notice goes only to the server the target player is on, and only while
            // that player is online. It repeats the raw value as received.
            server.getPlayer(playerUUID).ifPresent(p -> {
                broadcastToPlayer(p, String.format("SETTING_CHANGED|%s|%s|%s",
                        playerUUID, settingType, value));
            });
        }
    }

    /**
     * Handles GET_PENDING_REQUESTS request.
     * @param player player connection
     * @param parts message parts
     */
    private void handleGetPendingRequests(Player player, String[] parts) {
        if (parts.length < 2) {
            return;
        }

        UUID playerUUID = UUID.fromString(parts[1]);
        Set<UUID> pendingRequests = friendsManager
                .getPendingRequests(playerUUID);

        StringBuilder response = new StringBuilder();
        response.append("PENDING_REQUESTS|").append(playerUUID).append("|");

        for (UUID senderUUID : pendingRequests) {
            String senderName = friendsManager.getPlayerName(senderUUID);
            response.append(senderUUID).append(":").append(senderName)
                    .append("|");
        }

        sendMessage(player, response.toString());
    }

    /**
     * Handles ARE_FRIENDS request.
     * @param player player connection
     * @param parts message parts
     */
    private void handleAreFriends(Player player, String[] parts) {
        if (parts.length < 3) {
            return;
        }

        UUID player1UUID = UUID.fromString(parts[1]);
        UUID player2UUID = UUID.fromString(parts[2]);

        boolean areFriends = friendsManager.areFriends(player1UUID,
                player2UUID);

        String response = String.format("FRIENDS_STATUS|%s|%s|%s",
                player1UUID, player2UUID, areFriends);
        sendMessage(player, response);
    }

    /**
     * Handles GET_SERVER_ALIAS request.
     * @param player player connection
     * @param parts message parts
     */
    private void handleGetServerAlias(Player player, String[] parts) {
        if (parts.length < 2) {
            return;
        }

        String serverName = parts[1];
        String displayName = config.getServerDisplayName(serverName);

        String response = String.format("SERVER_ALIAS|%s|%s", serverName,
                displayName);
        sendMessage(player, response);
    }

    /**
     * Sends a message to a player.
     * @param player the player
     * @param message the message
     */
    private void sendMessage(Player player, String message) {
        // With no current server the message is dropped silently, because plugin messages need a
        // backend connection to travel over.
        if (player.getCurrentServer().isEmpty()) {
            return;
        }

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(message);

        player.getCurrentServer().get()
                .sendPluginMessage(CHANNEL, out.toByteArray());
    }

    /**
     * Broadcasts a message to the player's current server.
     * @param player the player
     * @param message the message
     */
    private void broadcastToPlayer(Player player, String message) {
        if (player.getCurrentServer().isEmpty()) {
            return;
        }

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(message);

        player.getCurrentServer().get()
                .sendPluginMessage(CHANNEL, out.toByteArray());
    }

    /**
     * Sends notification that a friend came online.
     * @param playerUUID the player UUID
     * @param friendUUID the friend UUID
     * @param friendName the friend name
     */
    public void notifyFriendOnline(UUID playerUUID, UUID friendUUID,
            String friendName) {
        // All notifications are sent only while the recipient is online; an offline player is
        // skipped, and nothing is queued.
        server.getPlayer(playerUUID).ifPresent(player -> {
            String message = String.format("FRIEND_ONLINE|%s|%s|%s", playerUUID,
                    friendUUID, friendName);
            sendMessage(player, message);
        });
    }

    /**
     * Sends notification that a friend went offline.
     * @param playerUUID the player UUID
     * @param friendUUID the friend UUID
     * @param friendName the friend name
     */
    public void notifyFriendOffline(UUID playerUUID, UUID friendUUID,
            String friendName) {
        server.getPlayer(playerUUID).ifPresent(player -> {
            String message = String.format("FRIEND_OFFLINE|%s|%s|%s",
                    playerUUID, friendUUID, friendName);
            sendMessage(player, message);
        });
    }

    /**
     * Sends notification about a friend request.
     * @param receiverUUID the receiver UUID
     * @param senderUUID the sender UUID
     * @param senderName the sender name
     */
    public void notifyFriendRequest(UUID receiverUUID, UUID senderUUID,
            String senderName) {
        server.getPlayer(receiverUUID).ifPresent(player -> {
            String message = String.format("FRIEND_REQUEST|%s|%s|%s",
                    receiverUUID, senderUUID, senderName);
            sendMessage(player, message);
        });
    }

    /**
     * Notifies a player when a friend moves to another server.
     * @param playerUUID uuid of the player who should receive the notification
     * @param friendUUID uuid of the friend who switched
     * @param friendName name of the friend
     * @param serverName name of the target server
     */
    public void notifyFriendServerSwitch(UUID playerUUID, UUID friendUUID,
            String friendName, String serverName) {
        server.getPlayer(playerUUID).ifPresent(player -> {
            String message = String.format("FRIEND_SERVER_SWITCH|%s|%s|%s|%s",
                    playerUUID, friendUUID, friendName, serverName);
            sendMessage(player, message);
        });
    }
}
