/*
 * Implements the Velocity "/friend" command. execute lower-cases the first argument and routes it
 * to a handler; reload and version work for any source, and every other subcommand needs a player.
 * Handlers use FriendsManager for friendships, pending requests and stored names,
 * PlayerSettingsManager for per-player toggles and activity status, MessageManager for reply
 * targets and WatchManager for admin watch pairs. Replies come from ConfigManager templates, and
 * most player-facing text passes through msg or msgList, which fill a "prefix" placeholder and
 * turn legacy section color codes into Adventure components. Private messages and replies are also
 * copied to watching admins through sendToAdminSpies, and suggest supplies tab completion for the
 * same subcommands.
 */
package de.eldemex.friends.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.eldemex.friends.FriendsPlugin;
import de.eldemex.friends.config.ConfigManager;
import de.eldemex.friends.manager.FriendsManager;
import de.eldemex.friends.manager.MessageManager;
import de.eldemex.friends.manager.PlayerSettingsManager;
import de.eldemex.friends.manager.WatchManager;
import de.eldemex.friends.messaging.PluginMessageHandler;
import de.eldemex.friends.util.VersionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

public class FriendCommand implements SimpleCommand {
    
    /**
     * The collaborators are injected once through the constructor and are final; the command has
     * no other fields, so all persistent friend, setting, reply and watch data lives in these
     * managers.
     */
    private final FriendsManager friendsManager;
    private final ProxyServer server;
    private final ConfigManager config;
    private final MessageManager messageManager;
    private final PlayerSettingsManager settingsManager;
    private final Logger logger;
    /**
     * Used only by handleAdd, to push a friend-request notification after the chat message has
     * been sent to the target.
     */
    private final PluginMessageHandler messageHandler;
    /**
     * Shared by handleWatch, handleUnwatch, sendToAdminSpies and the watch/unwatch branches of
     * suggest; it holds watcher-to-target pairs keyed by UUID.
     */
    private final WatchManager watchManager;
    
    public FriendCommand(FriendsManager friendsManager, ProxyServer server, 
                        ConfigManager config, MessageManager messageManager, 
                        PlayerSettingsManager settingsManager, Logger logger,
                        PluginMessageHandler messageHandler, WatchManager watchManager) {
        this.friendsManager = friendsManager;
        this.server = server;
        this.config = config;
        this.messageManager = messageManager;
        this.settingsManager = settingsManager;
        this.logger = logger;
        this.messageHandler = messageHandler;
        this.watchManager = watchManager;
    }
    
    @Override
    public void execute(Invocation invocation) {
        // Velocity passes only the words after the command label, so args[0] is the subcommand and
        // args[1] onward are its operands.
        String[] args = invocation.arguments();
        
        // A bare "/friend" sends the help page rather than an error, because sendHelp lists every
        // subcommand.
        if (args.length == 0) {
            // Players get the help page, console gets an error
            if (invocation.source() instanceof Player) {
                // The cast is safe here because the instanceof check on the line above has just
                // passed.
                sendHelp((Player) invocation.source());
            } else {
                invocation.source().sendMessage(msg("console_cannot_use"));
            }
            return;
        }
        
        // Only the subcommand is lower-cased, so "/friend ADD Alex" matches "add" while player
        // names and message text in later arguments keep their case.
        String subCommand = args[0].toLowerCase();
        
        // Allow reload for console
        if (subCommand.equals("reload")) {
            // Reload and version are checked before the player-only gate below, so the console can
            // run them; handleReload does its own permission check.
            handleReload(invocation);
            return;
        }
        
        // Allow version for console
        if (subCommand.equals("version")) {
            handleVersion(invocation.source());
            return;
        }
        
        // All other commands require player
        if (!(invocation.source() instanceof Player)) {
            // Every subcommand below takes a Player because it reads the caller's UUID, so a
            // console source stops here.
            invocation.source().sendMessage(msg("console_cannot_use"));
            return;
        }
        
        Player player = (Player) invocation.source();
        
        // Aliases on one arm share a handler, for example "bc" and "broadcast". Any unrecognised
        // word, including a typo, falls through to the help page instead of an error.
        switch (subCommand) {
            case "add", "request" -> handleAdd(player, args);
            case "accept" -> handleAccept(player, args);
            case "deny", "decline" -> handleDeny(player, args);
            case "remove", "delete" -> handleRemove(player, args);
            case "list" -> handleList(player);
            case "requests", "pending" -> handleRequests(player);
            case "msg", "message" -> handleMessage(player, args);
            case "r", "reply" -> handleReply(player, args);
            case "settings" -> handleSettings(player, args);
            case "status" -> handleStatus(player, args);
            case "broadcast", "bc" -> handleBroadcast(player, args);
            case "watch" -> handleWatch(player, args);
            case "unwatch" -> handleUnwatch(player, args);
            default -> sendHelp(player);
        }
    }
    
    /**
     * Checks run in a fixed order and the first failure ends the request: target online, not self,
     * not already friends, no existing pending request, target accepting requests, and the caller
     * under the friend limit. Only when sendFriendRequest returns true are names stored and the
     * target notified.
     */
    private void handleAdd(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(msg("usage_add"));
            return;
        }
        
        String targetName = args[1];
        // Lookup is by exact online name, so a friend request can only be sent to a player who is
        // currently connected to the proxy.
        Optional<Player> targetOpt = server.getPlayer(targetName);
        
        if (targetOpt.isEmpty()) {
            player.sendMessage(msg("player_not_online", Map.of("player", targetName)));
            return;
        }
        
        Player target = targetOpt.get();
        
        if (player.getUniqueId().equals(target.getUniqueId())) {
            player.sendMessage(msg("cannot_add_self"));
            return;
        }
        
        // Friendship is checked first so an existing friend gets "already_friends" rather than a
        // request message.
        if (friendsManager.areFriends(player.getUniqueId(), target.getUniqueId())) {
            player.sendMessage(msg("already_friends", Map.of("player", target.getUsername())));
            return;
        }
        
        // The target's UUID is passed first and the caller's second; a true result stops a second
        // request from being stored.
        if (friendsManager.hasPendingRequest(target.getUniqueId(), player.getUniqueId())) {
            player.sendMessage(msg("already_sent_request", Map.of("player", target.getUsername())));
            return;
        }
        
        // Check if target has requests disabled
        if (!settingsManager.areRequestsEnabled(target.getUniqueId())) {
            // The target's own settings toggle decides this, and the caller is told which player
            // refuses requests.
            player.sendMessage(msg("requests_disabled_target", Map.of("player", target.getUsername())));
            return;
        }
        
        // Check max friends limit
        int maxFriends = config.getSetting("max_friends", 0);
        // max_friends defaults to 0, which turns the limit off. With max_friends 50 and a caller
        // who already has 50 friends, 50 >= 50 refuses the request. Only the caller's count is
        // checked, not the target's.
        if (maxFriends > 0) {
            Set<UUID> currentFriends = friendsManager.getFriends(player.getUniqueId());
            if (currentFriends.size() >= maxFriends) {
                // This text is hard-coded with a section color code rather than read from the
                // config, so it ignores the prefix and message templates.
                player.sendMessage(Component.text("§cYou have reached the maximum number of friends!"));
                return;
            }
        }
        
        // When sendFriendRequest returns false, neither side receives any message, because this
        // branch has no else.
        if (friendsManager.sendFriendRequest(player.getUniqueId(), target.getUniqueId())) {
            // Update names in database
            friendsManager.updatePlayerName(player.getUniqueId(), player.getUsername());
            // Storing both current usernames lets later lookups by UUID (offline accept, offline
            // list entries, the requests page, unwatch) find a display name even after either
            // player logs off.
            friendsManager.updatePlayerName(target.getUniqueId(), target.getUsername());
            
            player.sendMessage(msg("request_sent", Map.of("player", target.getUsername())));
            
            // Button texts from config (legacy color codes)
            String acceptBtn = config.getMessage("button_accept");
            // Both button texts are legacy strings that are deserialized below, so section color
            // codes in the config render as colors.
            String denyBtn = config.getMessage("button_deny");
            
            // Request message from config as a component
            Component requestMessage = config.getMessageComponent("request_received", 
                Map.of("player", player.getUsername()));
            
            // Fall back to plain text if the message is missing
            if (requestMessage == null) {
                // A null component from the config falls back to a plain uncolored line so the
                // buttons still have a heading.
                requestMessage = Component.text("Friend request from " + player.getUsername());
            }
            
            // Parse buttons using Legacy (buttons use color codes)
            Component buttonComponent = Component.empty()
                .append(requestMessage)
                .append(Component.newline())
                .append(LegacyComponentSerializer.legacySection()
                    .deserialize(acceptBtn)
                    .clickEvent(ClickEvent.runCommand("/friend accept " + player.getUsername())))
                .append(Component.text(" "))
                .append(LegacyComponentSerializer.legacySection()
                    .deserialize(denyBtn)
                    .clickEvent(ClickEvent.runCommand("/friend deny " + player.getUsername())));
            
            // The accept and deny buttons run "/friend accept <requester>" and "/friend deny
            // <requester>" as the target, which re-enters execute with the target as the player.
            // After the chat message, the plugin-message channel is told about the request with
            // the target's UUID, the requester's UUID and the requester's name.
            target.sendMessage(buttonComponent);
            
            // Notify via plugin message
            messageHandler.notifyFriendRequest(target.getUniqueId(), player.getUniqueId(), player.getUsername());
        }
    }
    
    /**
     * The requester may be offline. An online name is resolved directly; otherwise the caller's
     * pending requests are searched by stored name, ignoring case. acceptFriendRequest then
     * decides, so a name that resolves to a player without a pending request still ends in
     * "no_pending_request".
     */
    private void handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(msg("usage_accept"));
            return;
        }
        
        String senderName = args[1];
        
        // First try to find online player
        Optional<Player> senderOpt = server.getPlayer(senderName);
        // senderUUID stays null only when neither lookup finds the player, and that case returns
        // early below, so acceptFriendRequest always gets a non-null UUID.
        UUID senderUUID = null;
        String senderDisplayName = senderName;
        
        if (senderOpt.isPresent()) {
            // Player is online
            senderUUID = senderOpt.get().getUniqueId();
            senderDisplayName = senderOpt.get().getUsername();
        } else {
            // Player is offline, search in pending requests by name
            Set<UUID> pendingRequests = friendsManager.getPendingRequests(player.getUniqueId());
            // The first stored name that matches wins; the loop breaks so later requests with the
            // same stored name are not considered.
            for (UUID requestUUID : pendingRequests) {
                String requestName = friendsManager.getPlayerName(requestUUID);
                if (requestName.equalsIgnoreCase(senderName)) {
                    senderUUID = requestUUID;
                    senderDisplayName = requestName;
                    break;
                }
            }
            
            if (senderUUID == null) {
                player.sendMessage(msg("player_not_online", Map.of("player", senderName)));
                return;
            }
        }
        
        // The caller's UUID comes first and the requester's second, mirroring the order in which
        // the request was created in handleAdd.
        if (friendsManager.acceptFriendRequest(player.getUniqueId(), senderUUID)) {
            // senderDisplayName keeps the online username or the stored name, so the confirmation
            // uses the real capitalisation rather than what was typed.
            player.sendMessage(msg("request_accepted", Map.of("player", senderDisplayName)));
            
            // Try to notify sender if they're online
            senderOpt.ifPresent(sender -> 
                sender.sendMessage(msg("request_accepted_sender", Map.of("player", player.getUsername())))
            );
        } else {
            // Reached when the named player exists but acceptFriendRequest found nothing to
            // accept, for example after a request was already handled.
            player.sendMessage(msg("no_pending_request", Map.of("player", senderDisplayName)));
        }
    }
    
    /**
     * Unlike accept, deny has no offline lookup: the requester must be online, or the caller gets
     * "player_not_online" even when a request from that name is pending. On success both parties
     * are told.
     */
    private void handleDeny(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(msg("usage_deny"));
            return;
        }
        
        String senderName = args[1];
        Optional<Player> senderOpt = server.getPlayer(senderName);
        
        if (senderOpt.isEmpty()) {
            player.sendMessage(msg("player_not_online", Map.of("player", senderName)));
            return;
        }
        
        Player sender = senderOpt.get();
        
        // denyFriendRequest returns false when there is no matching request, which yields
        // "no_pending_request" and no message to the requester.
        if (friendsManager.denyFriendRequest(player.getUniqueId(), sender.getUniqueId())) {
            player.sendMessage(msg("request_denied", Map.of("player", sender.getUsername())));
            sender.sendMessage(msg("request_denied_sender", Map.of("player", player.getUsername())));
        } else {
            player.sendMessage(msg("no_pending_request", Map.of("player", sender.getUsername())));
        }
    }
    
    /**
     * Removal also needs the friend to be online, because the UUID is taken only from the live
     * player lookup; both sides get a message when removeFriend returns true.
     */
    private void handleRemove(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(msg("usage_remove"));
            return;
        }
        
        String friendName = args[1];
        Optional<Player> friendOpt = server.getPlayer(friendName);
        
        if (friendOpt.isEmpty()) {
            player.sendMessage(msg("player_not_online", Map.of("player", friendName)));
            return;
        }
        
        Player friend = friendOpt.get();
        
        if (friendsManager.removeFriend(player.getUniqueId(), friend.getUniqueId())) {
            player.sendMessage(msg("friend_removed", Map.of("player", friend.getUsername())));
            friend.sendMessage(msg("friend_removed_target", Map.of("player", player.getUsername())));
        } else {
            player.sendMessage(msg("not_friends", Map.of("player", friend.getUsername())));
        }
    }
    
    /**
     * Splits the caller's friends into online and offline groups, prints the online ones first
     * with a status dot, a clickable name and a clickable server tag, then the offline ones with a
     * plain name, all between separator lines.
     */
    private void handleList(Player player) {
        Set<UUID> friends = friendsManager.getFriends(player.getUniqueId());
        
        if (friends.isEmpty()) {
            player.sendMessage(msg("no_friends"));
            return;
        }
        
        // The header count is the total number of friends, while each group below prints its own
        // count.
        player.sendMessage(msgList("separator"));
        player.sendMessage(msgList("friends_list_header", Map.of("count", String.valueOf(friends.size()))));
        player.sendMessage(Component.empty());
        
        // Separate online and offline friends
        List<Player> onlineFriends = new ArrayList<>();
        // The two lists keep the iteration order of the friends set, so the display order within
        // each group follows that set and is not sorted.
        List<UUID> offlineFriends = new ArrayList<>();
        
        for (UUID friendUUID : friends) {
            Optional<Player> friendOpt = server.getPlayer(friendUUID);
            if (friendOpt.isPresent()) {
                onlineFriends.add(friendOpt.get());
            } else {
                offlineFriends.add(friendUUID);
            }
        }
        
        // Display online friends
        if (!onlineFriends.isEmpty()) {
            // Only printed when at least one friend is online, so a player whose friends are all
            // offline sees just the offline group.
            player.sendMessage(msgList("friends_online", Map.of("count", String.valueOf(onlineFriends.size()))));
            
            for (Player friend : onlineFriends) {
                // Get activity status
                PlayerSettingsManager.ActivityStatus status = settingsManager.getActivityStatus(friend.getUniqueId());
                // dot and dotHover are assigned on every arm of the switch, including default, so
                // both are definitely set before use.
                String dot;
                String dotHover;
                
                // Each status selects a pair of config keys; the default arm falls back to the
                // active pair for any other enum value.
                switch (status) {
                    case ACTIVE -> {
                        dot = config.getMessage("status_dot_active");
                        dotHover = config.getMessage("status_dot_active_hover");
                    }
                    case AFK -> {
                        dot = config.getMessage("status_dot_afk");
                        dotHover = config.getMessage("status_dot_afk_hover");
                    }
                    case DND -> {
                        dot = config.getMessage("status_dot_dnd");
                        dotHover = config.getMessage("status_dot_dnd_hover");
                    }
                    default -> {
                        dot = config.getMessage("status_dot_active");
                        dotHover = config.getMessage("status_dot_active_hover");
                    }
                }
                
                // Get current server
                Optional<String> serverNameOpt = friend.getCurrentServer()
                    .map(serverConn -> serverConn.getServerInfo().getName());
                
                // serverNameOpt is empty when the friend is on the proxy but not yet on a backend
                // server; that case drops the server tag entirely.
                Component dotComponent;
                Component nameComponent;
                
                // The hover text is wrapped with Component.text, so color codes in the hover
                // config are shown literally rather than parsed.
                dotComponent = LegacyComponentSerializer.legacySection().deserialize(dot)
                    .hoverEvent(HoverEvent.showText(Component.text(dotHover)));
                
                // Build name component with click event for messaging
                String friendName = friend.getUsername();
                String msgHover = config.getMessage("msg_click_hover");
                // suggestCommand fills the chat box with "/friend msg <name> " including the
                // trailing space, so the caller only has to type the message.
                nameComponent = LegacyComponentSerializer.legacySection().deserialize(" " + friendName + " ")
                    .hoverEvent(HoverEvent.showText(Component.text(msgHover)))
                    .clickEvent(ClickEvent.suggestCommand("/friend msg " + friendName + " "));
                
                if (serverNameOpt.isPresent()) {
                    String serverName = serverNameOpt.get();
                    // The configured display name is used only in visible text; the raw backend
                    // name is what the click action and connection lookup use below.
                    String displayName = config.getServerDisplayName(serverName);
                    String serverInfo = config.getMessage("friend_server_info", 
                        Map.of("server", displayName));
                    String hoverText = config.getMessage("friend_server_join_hover", 
                        Map.of("server", displayName));
                    
                    // Get configuration for server join action
                    String joinAction = config.getSetting("server_join_action", "connect");
                    
                    // server_join_action defaults to "connect"; only the value "command", in any
                    // case, switches to running a configured command, and any other value uses the
                    // direct-connect callback.
                    Component serverComponent = LegacyComponentSerializer.legacySection()
                        .deserialize(serverInfo)
                        .hoverEvent(HoverEvent.showText(Component.text(hoverText)));
                    
                    // Set click action based on configuration
                    if ("command".equalsIgnoreCase(joinAction)) {
                        // Use custom command (e.g., /queue)
                        String command = config.getSetting("server_join_command", "/queue {server}")
                            .replace("{server}", serverName);
                        
                        // Ensure command starts with /
                        if (!command.startsWith("/")) {
                            // The template has {server} replaced with the raw backend name first.
                            // For example, the default "/queue {server}" with server "lobby"
                            // becomes "/queue lobby", and a template "queue {server}" becomes
                            // "queue lobby", which this line turns into "/queue lobby".
                            command = "/" + command;
                        }
                        
                        serverComponent = serverComponent.clickEvent(ClickEvent.runCommand(command));
                    } else {
                        // Use default connect (default behavior)
                        serverComponent = serverComponent.clickEvent(ClickEvent.callback(audience -> {
                            // The callback runs when the link is clicked, not when the list is
                            // built, so the server is looked up by name at that moment; if it no
                            // longer exists nothing happens, and a non-player audience is ignored.
                            if (audience instanceof Player p) {
                                // fireAndForget starts the connection without waiting for or
                                // reporting its result to the clicker.
                                server.getServer(serverName).ifPresent(targetServer -> 
                                    p.createConnectionRequest(targetServer).fireAndForget()
                                );
                            }
                        }));
                    }
                    
                    // The entry is two spaces of indent, then the dot, the padded name and the
                    // server tag, in that order.
                    Component friendEntry = Component.text("  ")
                        .append(dotComponent)
                        .append(nameComponent)
                        .append(serverComponent);
                    
                    player.sendMessage(friendEntry);
                } else {
                    // Unknown server
                    Component friendEntry = Component.text("  ")
                        .append(dotComponent)
                        .append(nameComponent);
                    
                    // Without a known server the entry has only the dot and the name, which stays
                    // clickable for messaging.
                    player.sendMessage(friendEntry);
                }
            }
        }
        
        // Display offline friends
        if (!offlineFriends.isEmpty()) {
            player.sendMessage(msgList("friends_offline", Map.of("count", String.valueOf(offlineFriends.size()))));
            
            // The offline dot and its hover are read once before the loop because they are the
            // same for every offline friend.
            String offlineDot = config.getMessage("status_dot_offline");
            String offlineDotHover = config.getMessage("status_dot_offline_hover");
            
            for (UUID uuid : offlineFriends) {
                // The name comes from the store filled by updatePlayerName in handleAdd.
                String name = friendsManager.getPlayerName(uuid);
                
                // The name is appended as a legacy string with a leading space, after the dot,
                // with no hover or click.
                Component dotComponent = LegacyComponentSerializer.legacySection().deserialize(offlineDot)
                    .hoverEvent(HoverEvent.showText(Component.text(offlineDotHover)));
                
                // Offline friends don't have clickable name for messaging
                Component nameComponent = LegacyComponentSerializer.legacySection().deserialize(" " + name);
                
                // Offline entries use the same two-space indent as online ones so the two groups
                // line up.
                Component friendEntry = Component.text("  ")
                    .append(dotComponent)
                    .append(nameComponent);
                
                player.sendMessage(friendEntry);
            }
        }
        
        player.sendMessage(msgList("separator"));
    }
    
    private void handleRequests(Player player) {
        // The set holds the UUIDs of players who asked the caller, the same set handleAccept
        // searches when the requester is offline.
        Set<UUID> requests = friendsManager.getPendingRequests(player.getUniqueId());
        
        if (requests.isEmpty()) {
            player.sendMessage(msg("no_pending_requests"));
            return;
        }
        
        player.sendMessage(msgList("separator"));
        player.sendMessage(msgList("pending_requests_header", Map.of("count", String.valueOf(requests.size()))));
        player.sendMessage(Component.empty());
        
        for (UUID senderUUID : requests) {
            // An online requester's current username takes priority; the stored name is the
            // fallback for offline requesters.
            Optional<Player> senderOpt = server.getPlayer(senderUUID);
            // Try to get name from player, or from database if offline
            String senderName = senderOpt.map(Player::getUsername)
                .orElse(friendsManager.getPlayerName(senderUUID));
            
            // The button texts are read from the config inside the loop, once per request.
            String checkmark = config.getMessage("button_checkmark");
            String cross = config.getMessage("button_cross");
            
            // Each row shows the name followed by clickable check and cross buttons. They run
            // accept or deny with the displayed name, so the name is resolved again in those
            // handlers; deny will report "player_not_online" for a requester who has since gone
            // offline.
            Component requestComponent = Component.empty()
                .append(Component.text("• " + senderName + " "))
                .append(LegacyComponentSerializer.legacySection()
                    .deserialize(checkmark)
                    .clickEvent(ClickEvent.runCommand("/friend accept " + senderName)))
                .append(Component.text(" "))
                .append(LegacyComponentSerializer.legacySection()
                    .deserialize(cross)
                    .clickEvent(ClickEvent.runCommand("/friend deny " + senderName)));
            
            player.sendMessage(requestComponent);
        }
        
        player.sendMessage(msgList("separator"));
    }
    
    private void handleMessage(Player sender, String[] args) {
        // At least three words are needed: the subcommand, the target name and one word of text.
        if (args.length < 3) {
            sender.sendMessage(msg("msg_usage"));
            return;
        }
        
        String targetName = args[1];
        // Words from index 2 onward are joined with single spaces; for example
        // ["msg","Alex","hi","there"] gives "hi there", and repeated spaces typed by the player
        // are collapsed.
        String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        
        // Gates run in order: target online, not self, friendship when required, the target's
        // message toggle, then the target's DND status; only after all pass is anything delivered.
        Optional<Player> targetOpt = server.getPlayer(targetName);
        
        if (targetOpt.isEmpty()) {
            sender.sendMessage(msg("player_not_online", Map.of("player", targetName)));
            return;
        }
        
        Player target = targetOpt.get();
        
        // Cannot message yourself
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            // Self-messaging is refused before the friendship check, so a player never sees the
            // "not friends" prompt about themselves.
            sender.sendMessage(msg("msg_cannot_message_self"));
            return;
        }
        
        // Check if only friends can message (if enabled in config)
        boolean onlyFriendsCanMessage = config.getSetting("only_friends_can_message", true);
        // only_friends_can_message defaults to true, so without a config entry only friends can
        // message each other.
        if (onlyFriendsCanMessage && !friendsManager.areFriends(sender.getUniqueId(), target.getUniqueId())) {
            // Not friends - send clickable message
            String main = config.getMessage("msg_not_friends", Map.of("player", target.getUsername()));
            // The hover is wrapped with Component.text, so only the main line is parsed for color
            // codes.
            String hover = config.getMessage("msg_not_friends_hover", Map.of("player", target.getUsername()));
            
            // This reply is built directly instead of through msg, so the global prefix is
            // prepended by hand; clicking it runs "/friend add <target>" to start a friend
            // request.
            Component notFriendsMsg = LegacyComponentSerializer.legacySection()
                .deserialize(config.getMessage("prefix", new HashMap<>()) + main)
                .hoverEvent(HoverEvent.showText(Component.text(hover)))
                .clickEvent(ClickEvent.runCommand("/friend add " + target.getUsername()));
            
            sender.sendMessage(notFriendsMsg);
            return;
        }
        
        // Check if target has messages disabled
        if (!settingsManager.areMessagesEnabled(target.getUniqueId())) {
            // The target's own message toggle blocks delivery even between friends.
            sender.sendMessage(msg("messages_disabled_target", Map.of("player", target.getUsername())));
            return;
        }
        
        // Check if target has DND (Do Not Disturb) status
        PlayerSettingsManager.ActivityStatus targetStatus = 
            settingsManager.getActivityStatus(target.getUniqueId());
        // Only DND blocks delivery; an AFK target still receives the message.
        if (targetStatus == PlayerSettingsManager.ActivityStatus.DND) {
            sender.sendMessage(msg("messages_dnd_target", Map.of("player", target.getUsername())));
            return;
        }
        
        // Send message to sender with prefixes
        Map<String, String> senderRepl = new HashMap<>(Map.of("player", target.getUsername(), "message", message));
        // Map.of is immutable, so it is copied into a HashMap before the prefix is added. In each
        // map "player" and "prefix" describe the other party: the sender's copy shows the target's
        // name and prefix, and the receiver's copy shows the sender's.
        senderRepl.put("prefix", config.getPlayerPrefix(target));
        Map<String, String> receiverRepl = new HashMap<>(Map.of("player", sender.getUsername(), "message", message));
        receiverRepl.put("prefix", config.getPlayerPrefix(sender));
        // These templates are filled by config.getMessage directly rather than msg, so neither
        // line gets the global prefix.
        String senderFormat = config.getMessage("msg_format_sender", senderRepl);
        String receiverFormat = config.getMessage("msg_format_receiver", receiverRepl);
        String receiverHover = config.getMessage("msg_format_receiver_hover", Map.of("player", sender.getUsername()));
        
        // The sender's copy has no hover or click; only the receiver's copy offers a quick reply.
        Component senderComponent = LegacyComponentSerializer.legacySection()
            .deserialize(senderFormat);
        
        // Receiver message with clickable hover to reply
        Component receiverComponent = LegacyComponentSerializer.legacySection()
            .deserialize(receiverFormat)
            .hoverEvent(HoverEvent.showText(Component.text(receiverHover)))
            .clickEvent(ClickEvent.suggestCommand("/friend msg " + sender.getUsername() + " "));
        
        // The sender's copy goes out before the receiver's, and both are sent before the reply
        // memory is updated.
        sender.sendMessage(senderComponent);
        target.sendMessage(receiverComponent);
        
        // Store last sender for reply command
        messageManager.setLastSender(target.getUniqueId(), sender.getUniqueId());
        // Both directions are recorded so either party can use "/friend r" next. The message then
        // goes to watching admins and to the proxy log with the full text.
        messageManager.setLastSender(sender.getUniqueId(), target.getUniqueId());
        
        // Send to admin spies
        sendToAdminSpies(sender, target, message);
        
        // Log message
        logger.info("[Friend Message] {} -> {}: {}", sender.getUsername(), target.getUsername(), message);
    }
    
    /**
     * Replies go to whoever last messaged or replied to the caller, as recorded by setLastSender
     * in handleMessage or a previous reply.
     */
    private void handleReply(Player sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(msg("reply_usage"));
            return;
        }
        
        // hasLastSender is checked first so getLastSender below is only called when an entry
        // exists.
        if (!messageManager.hasLastSender(sender.getUniqueId())) {
            sender.sendMessage(msg("reply_no_one"));
            return;
        }
        
        UUID targetUUID = messageManager.getLastSender(sender.getUniqueId());
        Optional<Player> targetOpt = server.getPlayer(targetUUID);
        
        // A reply target who has logged off is forgotten, so the next reply attempt gets
        // "reply_no_one" instead of "reply_player_offline" again.
        if (targetOpt.isEmpty()) {
            sender.sendMessage(msg("reply_player_offline"));
            messageManager.removeLastSender(sender.getUniqueId());
            return;
        }
        
        Player target = targetOpt.get();
        // Text starts at index 1 because reply has no target-name argument; for example
        // ["r","see","you"] gives "see you".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        // Send message to sender with prefixes
        Map<String, String> replySenderRepl = new HashMap<>(Map.of("player", target.getUsername(), "message", message));
        // The prefix maps follow the same pattern as handleMessage: each side sees the other
        // party's name and prefix.
        replySenderRepl.put("prefix", config.getPlayerPrefix(target));
        Map<String, String> replyReceiverRepl = new HashMap<>(Map.of("player", sender.getUsername(), "message", message));
        replyReceiverRepl.put("prefix", config.getPlayerPrefix(sender));
        String senderFormat = config.getMessage("msg_format_sender", replySenderRepl);
        String receiverFormat = config.getMessage("msg_format_receiver", replyReceiverRepl);
        String receiverHover = config.getMessage("msg_format_receiver_hover", Map.of("player", sender.getUsername()));
        
        Component senderComponent = LegacyComponentSerializer.legacySection()
            .deserialize(senderFormat);
        
        // Receiver message with clickable hover
        Component receiverComponent = LegacyComponentSerializer.legacySection()
            .deserialize(receiverFormat)
            .hoverEvent(HoverEvent.showText(Component.text(receiverHover)))
            .clickEvent(ClickEvent.suggestCommand("/friend msg " + sender.getUsername() + " "));
        
        // Delivery uses the same two templates as handleMessage, so a reply looks the same as a
        // normal message to both sides.
        sender.sendMessage(senderComponent);
        target.sendMessage(receiverComponent);
        
        // Update last senders
        messageManager.setLastSender(target.getUniqueId(), sender.getUniqueId());
        // Refreshing both entries keeps a back-and-forth conversation working in either direction.
        // The reply is then copied to admin spies and logged like a normal message.
        messageManager.setLastSender(sender.getUniqueId(), target.getUniqueId());
        
        // Send to admin spies
        sendToAdminSpies(sender, target, message);
        
        // Log message
        logger.info("[Friend Reply] {} -> {}: {}", sender.getUsername(), target.getUsername(), message);
    }
    
    private void handleSettings(Player player, String[] args) {
        // A bare "/friend settings" only shows the menu without changing anything.
        if (args.length == 1) {
            // Show settings menu
            showSettingsMenu(player);
            return;
        }
        
        // Setting names are matched in lower case, and each one has a short alias.
        String setting = args[1].toLowerCase();
        
        switch (setting) {
            // Each toggle arm reads the current value, stores its negation, confirms based on the
            // old value and then redraws the menu, so the caller always sees the updated state.
            case "requests", "toggle" -> {
                boolean currentlyEnabled = settingsManager.areRequestsEnabled(player.getUniqueId());
                settingsManager.setRequestsEnabled(player.getUniqueId(), !currentlyEnabled);
                
                // Example: currentlyEnabled false stores true and sends "toggle_requests_enabled";
                // running the command again stores false and sends "toggle_requests_disabled".
                if (!currentlyEnabled) {
                    // Was disabled, now enabled
                    player.sendMessage(msg("toggle_requests_enabled"));
                } else {
                    // Was enabled, now disabled
                    player.sendMessage(msg("toggle_requests_disabled"));
                }
                showSettingsMenu(player);
            }
            // Same read, negate, confirm and redraw pattern as the requests arm, applied to
            // notifications.
            case "notifications", "notify" -> {
                boolean currentlyEnabled = settingsManager.areNotificationsEnabled(player.getUniqueId());
                settingsManager.setNotificationsEnabled(player.getUniqueId(), !currentlyEnabled);
                
                if (!currentlyEnabled) {
                    // Was disabled, now enabled
                    player.sendMessage(msg("toggle_notifications_enabled"));
                } else {
                    // Was enabled, now disabled
                    player.sendMessage(msg("toggle_notifications_disabled"));
                }
                showSettingsMenu(player);
            }
            // Same pattern for the messages toggle; handleMessage reads this value for the target
            // before delivering.
            case "messages", "msg" -> {
                boolean currentlyEnabled = settingsManager.areMessagesEnabled(player.getUniqueId());
                settingsManager.setMessagesEnabled(player.getUniqueId(), !currentlyEnabled);
                
                if (!currentlyEnabled) {
                    // Was disabled, now enabled
                    player.sendMessage(msg("toggle_messages_enabled"));
                } else {
                    // Was enabled, now disabled
                    player.sendMessage(msg("toggle_messages_disabled"));
                }
                showSettingsMenu(player);
            }
            // Same pattern for server-switch notifications. The click actions in showSettingsMenu
            // produce "server_switch", which matches this arm.
            case "serverswitch", "server_switch" -> {
                boolean currentlyEnabled = settingsManager.areServerSwitchNotificationsEnabled(player.getUniqueId());
                settingsManager.setServerSwitchNotificationsEnabled(player.getUniqueId(), !currentlyEnabled);
                
                if (!currentlyEnabled) {
                    // Was disabled, now enabled
                    player.sendMessage(msg("toggle_server_switch_enabled"));
                } else {
                    // Was enabled, now disabled
                    player.sendMessage(msg("toggle_server_switch_disabled"));
                }
                showSettingsMenu(player);
            }
            // Unknown setting names change nothing and just show the menu.
            default -> showSettingsMenu(player);
        }
    }
    
    /**
     * Draws the four toggles between separator lines, each row clickable to flip that setting. A
     * usage line is added only when show_settings_usage is on (default true).
     */
    private void showSettingsMenu(Player player) {
        player.sendMessage(msgList("separator"));
        player.sendMessage(msgList("settings_header"));
        player.sendMessage(Component.empty());
        
        // All four values are read fresh, so the menu shown after a toggle reflects the value just
        // stored.
        boolean requestsEnabled = settingsManager.areRequestsEnabled(player.getUniqueId());
        boolean notificationsEnabled = settingsManager.areNotificationsEnabled(player.getUniqueId());
        boolean messagesEnabled = settingsManager.areMessagesEnabled(player.getUniqueId());
        boolean serverSwitchEnabled = settingsManager.areServerSwitchNotificationsEnabled(player.getUniqueId());
        
        // The enabled and disabled texts serve both as the visible status and as the key that
        // chooses the icon below.
        String enabledText = config.getMessage("status_enabled", new HashMap<>());
        String disabledText = config.getMessage("status_disabled", new HashMap<>());
        // One hover text is shared by all four rows.
        String hoverText = config.getMessage("settings_usage_hover");
        
        // Helper function to build clickable settings
        BiFunction<String, String, Component> buildSettingsComponent = (key, statusValue) -> {
            // The icon is chosen by comparing the status text with the enabled text, so if both
            // texts are configured the same, every row shows the check icon.
            String icon = statusValue.equals(enabledText) 
                ? "&a✓" 
                : "&c✗";
            // The template receives "icon" and "status" placeholders, and its config key doubles
            // as the source of the click command.
            String template = config.getMessage(key, Map.of("icon", icon, "status", statusValue));
            // Stripping "settings_" from the key gives the toggle name: "settings_requests" runs
            // "/friend settings requests" and "settings_server_switch" runs "/friend settings
            // server_switch", both of which handleSettings accepts.
            Component base = LegacyComponentSerializer.legacySection().deserialize(template)
                .clickEvent(ClickEvent.runCommand("/friend settings " + key.replace("settings_", "")));
            return base.hoverEvent(HoverEvent.showText(Component.text(hoverText)));
        };
        
        // Friend Requests
        String requestsStatus = requestsEnabled ? enabledText : disabledText;
        // The rows print in a fixed order: requests, notifications, messages, then server switch.
        player.sendMessage(buildSettingsComponent.apply("settings_requests", requestsStatus));
        
        // Friend Notifications
        String notifyStatus = notificationsEnabled ? enabledText : disabledText;
        player.sendMessage(buildSettingsComponent.apply("settings_notifications", notifyStatus));
        
        // Private Messages
        String msgStatus = messagesEnabled ? enabledText : disabledText;
        player.sendMessage(buildSettingsComponent.apply("settings_messages", msgStatus));
        
        // Server Switch Notifications
        String serverSwitchStatus = serverSwitchEnabled ? enabledText : disabledText;
        player.sendMessage(buildSettingsComponent.apply("settings_server_switch", serverSwitchStatus));
        
        player.sendMessage(Component.empty());
        
        // Only show usage hint if enabled in config
        if (config.getSetting("show_settings_usage", true)) {
            // This line comes after a blank line and before the closing separator.
            player.sendMessage(msgList("settings_usage"));
        }
        
        player.sendMessage(msgList("separator"));
    }
    
    private void handleStatus(Player player, String[] args) {
        // A bare "/friend status" clears the custom text and resets activity to ACTIVE in one
        // step.
        if (args.length == 1) {
            // Clear status
            settingsManager.setStatusMessage(player.getUniqueId(), null);
            // Passing null above clears the stored message; activity is then forced back to
            // ACTIVE, undoing AFK or DND.
            settingsManager.setActivityStatus(player.getUniqueId(), PlayerSettingsManager.ActivityStatus.ACTIVE);
            player.sendMessage(msg("status_cleared"));
            return;
        }
        
        // Only args[1] is compared with the keywords, so "/friend status afk now" sets AFK and
        // ignores "now".
        String arg = args[1].toLowerCase();
        
        // Check for predefined activity statuses
        switch (arg) {
            // The keyword arms change only the activity status and leave any custom status text in
            // place.
            case "active" -> {
                settingsManager.setActivityStatus(player.getUniqueId(), PlayerSettingsManager.ActivityStatus.ACTIVE);
                player.sendMessage(msg("status_set", Map.of("status", "Active")));
            }
            case "afk" -> {
                settingsManager.setActivityStatus(player.getUniqueId(), PlayerSettingsManager.ActivityStatus.AFK);
                player.sendMessage(msg("status_set", Map.of("status", "AFK")));
            }
            // The three spellings all map to DND, which handleMessage uses to refuse private
            // messages.
            case "dnd", "donotdisturb", "do-not-disturb" -> {
                settingsManager.setActivityStatus(player.getUniqueId(), PlayerSettingsManager.ActivityStatus.DND);
                player.sendMessage(msg("status_set", Map.of("status", "Do Not Disturb")));
            }
            // Any other first word makes the whole remainder a custom status text; the activity
            // status is left as it was.
            default -> {
                // Custom status message
                String status = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                
                // Limit length
                if (status.length() > 255) {
                    // Text is cut to its first 255 characters; for example a 300-character status
                    // keeps characters 0 to 254.
                    status = status.substring(0, 255);
                }
                
                // The confirmation shows the stored, possibly shortened, text.
                settingsManager.setStatusMessage(player.getUniqueId(), status);
                player.sendMessage(msg("status_set", Map.of("status", status)));
            }
        }
    }
    
    private void handleReload(Invocation invocation) {
        // Check permission
        if (!invocation.source().hasPermission("friends.reload")) {
            // Reload is the only subcommand here that checks the "friends.reload" permission
            // before doing anything.
            invocation.source().sendMessage(Component.text("§cYou don't have permission to use this command!"));
            return;
        }
        
        // Reload config
        config.load();
        
        // Handlers read settings and templates from config each time they run, so the next command
        // after config.load() uses the reloaded values.
        invocation.source().sendMessage(Component.text("§aFriends plugin configuration reloaded successfully!"));
    }
    
    private void handleBroadcast(Player sender, String[] args) {
        // At least one word of text is needed after the subcommand.
        if (args.length < 2) {
            sender.sendMessage(msg("broadcast_usage"));
            return;
        }
        
        // All words after the subcommand are joined with single spaces.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        // Get all friends
        Set<UUID> friends = friendsManager.getFriends(sender.getUniqueId());
        // sentCount counts only online friends who actually received the message, not the total
        // number of friends.
        int sentCount = 0;
        
        // Send message to all online friends
        String broadcastFormat = config.getMessage("broadcast_format", Map.of(
            "player", sender.getUsername(),
            "message", message
        ));
        // The text is formatted and deserialized once and the same component is sent to every
        // recipient.
        Component broadcastMsg = LegacyComponentSerializer.legacySection().deserialize(broadcastFormat);
        
        // Offline friends are skipped silently; broadcasts are not stored for later delivery.
        for (UUID friendUUID : friends) {
            Optional<Player> friendOpt = server.getPlayer(friendUUID);
            if (friendOpt.isPresent()) {
                Player friend = friendOpt.get();
                friend.sendMessage(broadcastMsg);
                sentCount++;
            }
        }
        
        // Send confirmation to sender (if enabled in config)
        if (config.getMessage("broadcast_sent_enabled").equalsIgnoreCase("true")) {
            // The confirmation is controlled by a message entry, not a setting: it is sent only
            // when "broadcast_sent_enabled" holds the text "true", ignoring case. The sender's own
            // copy of the broadcast follows, then a log line with the count.
            sender.sendMessage(msg("broadcast_sent", Map.of("count", String.valueOf(sentCount))));
        }
        
        // Also send to sender themselves
        sender.sendMessage(broadcastMsg);
        
        // Log broadcast
        logger.info("[Friend Broadcast] {} sent to {} online friends: {}", 
            sender.getUsername(), sentCount, message);
    }
    
    /**
     * Help lines go through msgList, so they get the global prefix only when use_prefix_for_lists
     * is on. The reload line is added after the closing separator, only for holders of
     * "friends.reload".
     */
    private void sendHelp(Player player) {
        player.sendMessage(msgList("separator"));
        player.sendMessage(msgList("help_header"));
        player.sendMessage(Component.empty());
        player.sendMessage(msgList("help_add"));
        player.sendMessage(msgList("help_accept"));
        player.sendMessage(msgList("help_deny"));
        player.sendMessage(msgList("help_remove"));
        player.sendMessage(msgList("help_list"));
        player.sendMessage(msgList("help_requests"));
        player.sendMessage(msgList("help_msg"));
        player.sendMessage(msgList("help_reply"));
        player.sendMessage(msgList("help_settings"));
        player.sendMessage(msgList("help_status"));
        player.sendMessage(msgList("help_broadcast"));
        player.sendMessage(msgList("help_version"));
        player.sendMessage(msgList("separator"));
        
        // Show reload command to admins
        if (player.hasPermission("friends.reload")) {
            // The blank line separates the admin entry from the closing separator above it.
            player.sendMessage(Component.empty());
            player.sendMessage(msgList("help_reload"));
        }
    }
    
    /**
     * A new VersionChecker is built on every call from the configured update_check_url (with a
     * built-in default), the plugin id and the plugin's version, channel, version id and Velocity
     * version. checkAndSend delivers its result to the same source through sendMessage.
     */
    private void handleVersion(CommandSource source) {
        VersionChecker checker = new VersionChecker(
            config.getSetting("update_check_url", "https://updates.example/versions"),
            "friends",
            FriendsPlugin.getPluginVersion(),
            FriendsPlugin.getPluginChannel(),
            FriendsPlugin.getPluginVersionId(),
            FriendsPlugin.getVelocityVersion()
        );
        checker.checkAndSend(source, source::sendMessage);
    }
    
    /**
     * Shorthand for a message with no placeholders; a fresh mutable map is passed so the overload
     * below can add a prefix entry.
     */
    private Component msg(String key) {
        return msg(key, new HashMap<>());
    }
    
    /**
     * Builds a prefixed chat line from a template. The caller's map is copied so it is never
     * modified. When it has "player" but no "prefix", the prefix of the online player with that
     * name is added, or "" if nobody by that name is online. The global prefix is then placed in
     * front and legacy color codes are parsed.
     */
    private Component msg(String key, Map<String, String> replacements) {
        Map<String, String> enriched = new HashMap<>(replacements);
        if (!enriched.containsKey("prefix") && enriched.containsKey("player")) {
            String playerName = enriched.get("player");
            // The "player" value is used as a name lookup. For example, the watch list passes
            // "Alex &7(offline)", which matches no online player, so prefix becomes "".
            String playerPrefix = server.getPlayer(playerName)
                .map(p -> config.getPlayerPrefix(p))
                .orElse("");
            enriched.put("prefix", playerPrefix);
        }
        // The global prefix is read with an empty map, so its template gets no placeholders.
        String prefix = config.getMessage("prefix", new HashMap<>());
        String message = config.getMessage(key, enriched);
        // A missing template produces an empty component instead of an error, so the caller still
        // sends something, though it shows nothing.
        if (message == null) return Component.empty();
        
        // A missing global prefix becomes "" so the message still renders without one.
        if (prefix == null) {
            prefix = "";
        }
        
        return LegacyComponentSerializer.legacySection().deserialize(prefix + message);
    }
    
    /**
     * Shorthand for a list line with no placeholders.
     */
    private Component msgList(String key) {
        return msgList(key, new HashMap<>());
    }
    
    /**
     * Used for headers, separators, help and list lines. It does the same "player" to "prefix"
     * enrichment as msg, but adds the global prefix only when use_prefix_for_lists is true
     * (default false), so multi-line pages are not prefixed on every line by default.
     */
    private Component msgList(String key, Map<String, String> replacements) {
        Map<String, String> enriched = new HashMap<>(replacements);
        if (!enriched.containsKey("prefix") && enriched.containsKey("player")) {
            String playerName = enriched.get("player");
            String playerPrefix = server.getPlayer(playerName)
                .map(p -> config.getPlayerPrefix(p))
                .orElse("");
            enriched.put("prefix", playerPrefix);
        }
        // The flag is read on every call, so a reload changes list formatting at once.
        boolean usePrefix = config.getSetting("use_prefix_for_lists", false);
        
        // As in msg, a missing template gives an empty component rather than failing.
        String message = config.getMessage(key, enriched);
        if (message == null) return Component.empty();
        
        if (usePrefix) {
            String prefix = config.getMessage("prefix", new HashMap<>());
            if (prefix == null) {
                prefix = "";
            }
            // Same null-to-empty handling of the global prefix as msg.
            return LegacyComponentSerializer.legacySection().deserialize(prefix + message);
        } else {
            // Without the prefix, only the filled template is deserialized.
            return LegacyComponentSerializer.legacySection().deserialize(message);
        }
    }
    
    @Override
    public List<String> suggest(Invocation invocation) {
        // Completion depends only on how many words are present; the last word is used as a
        // case-insensitive prefix filter.
        String[] args = invocation.arguments();
        
        // With no words or one word, subcommand names are offered; only a single word is filtered
        // by what has been typed so far.
        if (args.length == 0 || args.length == 1) {
            // The list holds some of the aliases that execute accepts, such as "pending", but not
            // all of them, for example not "r" or "bc".
            List<String> suggestions = new ArrayList<>(List.of("add", "accept", "deny", "remove", "list", "requests", "pending", "msg", "reply", "settings", "status", "broadcast", "version"));
            // Reload and watch/unwatch are offered only to sources that could use them, using the
            // same permissions their handlers check.
            if (invocation.source().hasPermission("friends.reload")) {
                suggestions.add("reload");
            }
            
            // Add admin watch commands if player has spy permission
            String spyPermission = config.getSetting("admin_spy_permission", "friends.admin.spy");
            // The spy permission name comes from config, defaulting to "friends.admin.spy", the
            // same value handleWatch and handleUnwatch read.
            if (invocation.source().hasPermission(spyPermission)) {
                suggestions.add("watch");
                suggestions.add("unwatch");
            }
            
            if (args.length == 1) {
                String input = args[0].toLowerCase();
                // Example: typed "re" keeps "remove", "requests", "reply" and, with permission,
                // "reload".
                return suggestions.stream()
                    .filter(s -> s.toLowerCase().startsWith(input))
                    .toList();
            }
            // Reached only when no words were given, so the full list is returned unfiltered.
            return suggestions;
        } else if (args.length == 2) {
            // The subcommand is lower-cased so completion matches however it was typed, as in
            // execute.
            String subCommand = args[0].toLowerCase();
            
            if (subCommand.equals("settings")) {
                // These three names are offered unfiltered, and the server-switch toggle is not
                // among them.
                return List.of("requests", "notifications", "messages");
            }
            
            if (subCommand.equals("status")) {
                // Only the three keyword statuses are suggested; custom status text gets no
                // completion.
                return List.of("active", "afk", "dnd").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .toList();
            }
            
            // These four subcommands suggest every online player, including the caller.
            if (subCommand.equals("add") || subCommand.equals("accept") || subCommand.equals("deny") || subCommand.equals("remove")) {
                // Names are compared in lower case on both sides, so "al" matches "Alex".
                return server.getAllPlayers().stream()
                    .map(Player::getUsername)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
            }
            
            // Only online friends are suggested, matching who can be reached; a console source
            // falls through to the empty list at the end.
            if (subCommand.equals("msg") || subCommand.equals("message")) {
                // Suggest friend names only
                if (invocation.source() instanceof Player) {
                    // The cast follows the instanceof check above, which ensures the source is a
                    // player.
                    Player player = (Player) invocation.source();
                    Set<UUID> friends = friendsManager.getFriends(player.getUniqueId());
                    // Each friend UUID is resolved to an online player, offline ones are dropped,
                    // and the rest are filtered by the typed prefix.
                    return friends.stream()
                        .map(uuid -> server.getPlayer(uuid))
                        .filter(Optional::isPresent)
                        .map(opt -> opt.get().getUsername())
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
                }
            }
            
            // Watch suggests every online player, but only to holders of the spy permission.
            if (subCommand.equals("watch")) {
                // Check spy permission
                String spyPermission = config.getSetting("admin_spy_permission", "friends.admin.spy");
                // Without the permission an empty list is returned, so the subcommand's argument
                // gets no completion.
                if (!invocation.source().hasPermission(spyPermission)) {
                    return List.of();
                }
                
                // Suggest all online players
                return server.getAllPlayers().stream()
                    .map(Player::getUsername)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
            }
            
            // Unwatch suggests the caller's current watch targets, including offline ones by
            // stored name.
            if (subCommand.equals("unwatch")) {
                // Check spy permission
                String spyPermission = config.getSetting("admin_spy_permission", "friends.admin.spy");
                // Same spy-permission gate as watch.
                if (!invocation.source().hasPermission(spyPermission)) {
                    return List.of();
                }
                
                // Suggest players being watched
                if (invocation.source() instanceof Player) {
                    // The cast follows the instanceof check above, which ensures the source is a
                    // player.
                    Player player = (Player) invocation.source();
                    // The set holds the UUIDs this admin currently watches.
                    Set<UUID> watchedPlayers = watchManager.getWatchedPlayers(player.getUniqueId());
                    // Each watched UUID is mapped to an online username or the stored name;
                    // entries with no stored name are dropped by the null check in the filter.
                    return watchedPlayers.stream()
                        .map(uuid -> {
                            Optional<Player> onlinePlayer = server.getPlayer(uuid);
                            // An online username is preferred over the stored name, so a recent
                            // rename shows the current one.
                            return onlinePlayer.isPresent() 
                                ? onlinePlayer.get().getUsername() 
                                : friendsManager.getPlayerName(uuid);
                        })
                        .filter(name -> name != null && name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
                }
            }
        }
        
        // Any other word count or subcommand, and console sources for msg and unwatch, get no
        // suggestions.
        return List.of();
    }
    
    @Override
    public boolean hasPermission(Invocation invocation) {
        // Returning true lets every source reach execute; access control happens inside the
        // handlers, as for reload, watch and unwatch.
        return true;
    }
    
    /**
     * Sends a private message to admin spies.
     * Only watchers of the sender or the receiver who have the configured permission see the message.
     * If both have the same watcher, only one message is sent.
     */
    private void sendToAdminSpies(Player sender, Player receiver, String message) {
        // The permission is read once per message and checked again against each watcher at
        // delivery time, so an admin who has lost it stops seeing messages while the watch entry
        // remains. A watcher who is one of the two parties, for example someone who watches the
        // person they are messaging, also gets the spy copy.
        String spyPermission = config.getSetting("admin_spy_permission", "friends.admin.spy");
        
        // Format spy message
        String spyFormat = config.getMessage("admin_spy_format", Map.of(
            "sender", sender.getUsername(),
            "receiver", receiver.getUsername(),
            "message", message
        ));
        
        // The spy text is formatted once from sender, receiver and message and reused for every
        // watcher.
        Component spyMessage = LegacyComponentSerializer.legacySection().deserialize(spyFormat);
        
        // Collect unique watchers (to avoid duplicate messages)
        Set<UUID> watcherUUIDs = new HashSet<>();
        
        // Get watchers for sender
        watcherUUIDs.addAll(watchManager.getWatchers(sender.getUniqueId()));
        
        // Get watchers for receiver
        watcherUUIDs.addAll(watchManager.getWatchers(receiver.getUniqueId()));
        
        // Send to unique watchers who have permission
        for (UUID watcherUUID : watcherUUIDs) {
            // Watchers who are offline are skipped; missed spy messages are not stored.
            server.getPlayer(watcherUUID).ifPresent(watcher -> {
                if (watcher.hasPermission(spyPermission)) {
                    watcher.sendMessage(spyMessage);
                }
            });
        }
    }
    
    /**
     * Handles the /friend watch command.
     * Allows admins to watch private messages of specific players.
     */
    private void handleWatch(Player player, String[] args) {
        // Check permission
        String spyPermission = config.getSetting("admin_spy_permission", "friends.admin.spy");
        // This gate comes before any argument handling, so players without the permission cannot
        // even list their watches.
        if (!player.hasPermission(spyPermission)) {
            player.sendMessage(msg("watch_no_permission"));
            return;
        }
        
        // With no target name, the command lists current watches instead of changing anything.
        if (args.length < 2) {
            // Show current watch list
            Set<UUID> watchedPlayers = watchManager.getWatchedPlayers(player.getUniqueId());
            
            // An empty list shows the usage line after the empty notice.
            if (watchedPlayers.isEmpty()) {
                player.sendMessage(msg("watch_list_empty"));
                player.sendMessage(msg("watch_usage"));
            } else {
                // The header goes first, then one entry per watched UUID in set order.
                player.sendMessage(msg("watch_list_header"));
                // Each watched UUID is printed as an online username, or as a stored name marked
                // offline.
                for (UUID targetUUID : watchedPlayers) {
                    // The live username is preferred so renamed players show their current name.
                    Optional<Player> targetOpt = server.getPlayer(targetUUID);
                    if (targetOpt.isPresent()) {
                        Player target = targetOpt.get();
                        // Passing the name as "player" also makes msg look up that online player's
                        // prefix for the entry.
                        player.sendMessage(msg("watch_list_entry", Map.of(
                            "player", target.getUsername()
                        )));
                    } else {
                        // Player offline, try to get name from database
                        String username = friendsManager.getPlayerName(targetUUID);
                        // Watched players with no stored name are left out of the list, so the
                        // printed count can be lower than the number of watches.
                        if (username != null) {
                            // The suffix is part of the "player" value, so msg's prefix lookup
                            // finds no online player by that text and the prefix placeholder
                            // becomes "".
                            player.sendMessage(msg("watch_list_entry", Map.of(
                                "player", username + " &7(offline)"
                            )));
                        }
                    }
                }
            }
            return;
        }
        
        // Get target player
        String targetName = args[1];
        // Starting a watch needs the target online, because the UUID comes only from the live
        // lookup; unwatch also works for offline targets.
        Optional<Player> targetOpt = server.getPlayer(targetName);
        
        // An unknown or offline name ends the command with the same message handleAdd uses.
        if (targetOpt.isEmpty()) {
            player.sendMessage(msg("player_not_online", Map.of("player", targetName)));
            return;
        }
        
        // From here the target's UUID identifies the watch entry.
        Player target = targetOpt.get();
        
        // Cannot watch yourself
        if (target.getUniqueId().equals(player.getUniqueId())) {
            // Self-watching is refused, and the message text is shared with handleAdd.
            player.sendMessage(msg("cannot_add_self"));
            return;
        }
        
        // Check if already watching
        if (watchManager.isWatching(player.getUniqueId(), target.getUniqueId())) {
            // A duplicate watch is reported instead of added again.
            player.sendMessage(msg("watch_already", Map.of("player", target.getUsername())));
            return;
        }
        
        // Add watch
        watchManager.addWatch(player.getUniqueId(), target.getUniqueId());
        // The confirmation uses the target's real username rather than the typed name.
        player.sendMessage(msg("watch_started", Map.of("player", target.getUsername())));
    }
    
    /**
     * Handles the /friend unwatch command.
     * Stops watching a specific player's private messages.
     */
    private void handleUnwatch(Player player, String[] args) {
        // Check permission
        String spyPermission = config.getSetting("admin_spy_permission", "friends.admin.spy");
        // Same spy-permission gate as handleWatch.
        if (!player.hasPermission(spyPermission)) {
            player.sendMessage(msg("watch_no_permission"));
            return;
        }
        
        // Unlike watch, unwatch always needs a name; the watch list is only shown by a bare
        // "/friend watch".
        if (args.length < 2) {
            player.sendMessage(msg("unwatch_usage"));
            return;
        }
        
        // Get target player
        String targetName = args[1];
        
        // Find UUID from watched players (might be offline)
        UUID targetUUID = null;
        // The name is resolved only against this admin's own watch list, so no online lookup is
        // needed and offline targets can be removed.
        Set<UUID> watchedPlayers = watchManager.getWatchedPlayers(player.getUniqueId());
        
        // For each watched UUID the live username is tried first and the stored name second; the
        // first match in either ends the search.
        for (UUID uuid : watchedPlayers) {
            Optional<Player> onlinePlayer = server.getPlayer(uuid);
            // Matching ignores case, so "alex" removes a watch on "Alex".
            if (onlinePlayer.isPresent() && onlinePlayer.get().getUsername().equalsIgnoreCase(targetName)) {
                targetUUID = uuid;
                break;
            }
            
            // Reached for offline targets, or when the online name differs from the typed one.
            String storedName = friendsManager.getPlayerName(uuid);
            // A null stored name is skipped rather than compared.
            if (storedName != null && storedName.equalsIgnoreCase(targetName)) {
                targetUUID = uuid;
                break;
            }
        }
        
        // A name that matches none of this admin's watches leaves the list unchanged.
        if (targetUUID == null) {
            player.sendMessage(msg("unwatch_not_watching", Map.of("player", targetName)));
            return;
        }
        
        // Remove watch
        watchManager.removeWatch(player.getUniqueId(), targetUUID);
        // The confirmation echoes the name as typed, not the stored or online capitalisation.
        player.sendMessage(msg("watch_stopped", Map.of("player", targetName)));
    }
}
