/*
 * PlaceholderAPI expansion under the "friends" identifier that answers per-player placeholders
 * from friend data fetched by the messaging handler. For each request it asks the handler for a
 * future of the player's FriendData, waits at most 100 ms, and returns "..." while data is pending
 * or "?" on errors. It then maps the identifier to counts, name lists, a time-rotating or indexed
 * online friend, or one friend's server. Online names are the keys of the friend-server map,
 * sorted case-insensitively for the rotating and indexed forms.
 */
package de.eldemex.friends.companion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion
 * Provides placeholders showing friend statistics
 */
public class FriendsExpansion extends PlaceholderExpansion {
    private final FriendsCompanionPlugin plugin;
    private final PluginMessagingHandler messagingHandler;
    /**
     * Supplies the rotation interval and the "no online friends" text.
     */
    private final CompanionConfigManager cfg;
    
    public FriendsExpansion(FriendsCompanionPlugin plugin, PluginMessagingHandler messagingHandler, CompanionConfigManager cfg) {
        this.plugin = plugin;
        this.messagingHandler = messagingHandler;
        this.cfg = cfg;
    }
    
    @NotNull
    @Override
    public String getIdentifier() {
        // Placeholders take the form %friends_<identifier>%, and the part after "friends_" arrives
        // here as identifier.
        return "friends";
    }
    
    @NotNull
    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }
    
    @NotNull
    @Override
    public String getVersion() {
        // Version is read from the plugin descriptor, so it always matches the plugin jar.
        return plugin.getDescription().getVersion();
    }
    
    /**
     * true keeps the expansion registered when PlaceholderAPI itself reloads.
     */
    @Override
    public boolean persist() {
        // Expansion should be persistent to avoid unregistration on reload
        return true;
    }
    
    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // Without a player there is no friend data to look up, so an empty string is returned.
        if (player == null) {
            return "";
        }
        
        // Get friend data via plugin messaging
        PluginMessagingHandler.FriendData data = null;
        try {
            CompletableFuture<PluginMessagingHandler.FriendData> future = messagingHandler.getFriendData(player);
            
            // Check if future is already completed to avoid blocking
            if (future.isDone()) {
                // getNow does not wait; a future that completed with an exception throws here and
                // ends up in the outer catch, returning "?".
                data = future.getNow(null);
            } else {
                // Wait with minimal timeout to avoid blocking PlaceholderAPI
                try {
                    // Blocks the calling thread for at most 100 ms; an ExecutionException or
                    // InterruptedException goes to the outer catch and returns "?", only a timeout
                    // gives "...".
                    data = future.get(100, TimeUnit.MILLISECONDS); // Very short timeout
                } catch (TimeoutException e) {
                    // Return placeholder if request is still pending
                    return "...";
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting friend data for " + player.getName() + ": " + e.getMessage());
            return "?";
        }
        
        // A future that completed with null is treated like a pending request.
        if (data == null) {
            return "...";
        }
        
        try {
            // Lowercasing only affects the fixed cases; the default branch below tests the
            // original identifier, so its prefixes and friend names are case-sensitive.
            return switch (identifier.toLowerCase()) {
                case "online" -> String.valueOf(data.getOnlineFriends());
                case "total" -> String.valueOf(data.getTotalFriends());
                // Derived from the two counts, e.g. 10 total and 3 online gives 7.
                case "offline" -> String.valueOf(data.getTotalFriends() - data.getOnlineFriends());
                // Names are joined in the map's own iteration order, unsorted.
                case "online_list" -> String.join(", ", data.getFriendServers().keySet());
                case "online_servers" -> {
                    // Counts distinct servers: two friends on "lobby" and one on "survival" give
                    // 2.
                    Set<String> servers = new HashSet<>(data.getFriendServers().values());
                    yield String.valueOf(servers.size());
                }
                case "online_roll" -> {
                    // Show a rotating online friend (alphabetical order), rolling every N seconds
                    List<String> onlineNames = data.getFriendServers().keySet().stream()
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .collect(Collectors.toList());
                    if (onlineNames.isEmpty()) yield cfg.placeholderNoOnlineFriendsText();
                    int secondsPerFriend = cfg.placeholderOnlineRollSeconds();
                    // The slot is wall-clock time divided into N-second steps, so the name changes
                    // every N seconds and viewers with the same friend list see the same name;
                    // e.g. N=5, time 1,000,000 ms gives slot 200, and with 3 names idx = 200 % 3 =
                    // 2, the third name.
                    long slot = (System.currentTimeMillis() / (secondsPerFriend * 1000L));
                    int idx = (int)(slot % onlineNames.size());
                    yield onlineNames.get(idx);
                }
                // Support limited total friends list via dynamic placeholder
                case "total_list" -> {
                    // unlimited
                    yield String.join(", ", data.getAllFriendNames());
                }
                default -> {
                    // Handle dynamic placeholders
                    if (identifier.startsWith("total_list_")) {
                        try {
                            // "total_list_3" gives the first 3 names; a negative limit makes
                            // Stream.limit throw, which the outer catch turns into "?".
                            int limit = Integer.parseInt(identifier.substring("total_list_".length()));
                            List<String> limited = data.getAllFriendNames().stream().limit(limit).collect(Collectors.toList());
                            yield String.join(", ", limited);
                        } catch (NumberFormatException e) {
                            // null tells PlaceholderAPI this identifier is not handled.
                            yield null;
                        }
                    } else if (identifier.startsWith("online_")) {
                        // Indexed online friend: wraps around (no blanks)
                        try {
                            // Also reached for "online_list", "online_servers" or "online_roll"
                            // written with different case, which then fail to parse and yield
                            // null; a number beyond int range fails the same way.
                            int x = Integer.parseInt(identifier.substring("online_".length()));
                            List<String> onlineNames = data.getFriendServers().keySet().stream()
                                    .sorted(String.CASE_INSENSITIVE_ORDER)
                                    .collect(Collectors.toList());
                            if (onlineNames.isEmpty()) yield cfg.placeholderNoOnlineFriendsText();
                            if (x <= 0) x = 1;
                            // 1-based index that wraps: with 3 names, x=5 gives (5-1) % 3 = 1, the
                            // second name; x of 0 or below is treated as 1.
                            int idx = (x - 1) % onlineNames.size();
                            yield onlineNames.get(idx);
                        } catch (NumberFormatException e) {
                            yield null;
                        }
                    } else if (identifier.startsWith("friend_")) {
                        String friendName = identifier.substring("friend_".length());
                        // Exact-case lookup among online friends only, so an offline friend and a
                        // name that is not a friend both give "Offline".
                        String server = data.getFriendServers().get(friendName);
                        yield server != null ? server : "Offline";
                    }
                    // Reached only when the identifier matches none of the three prefixes.
                    yield null;
                }
            };
        } catch (Exception e) {
            // Any other runtime failure while building the value is logged and shown as "?", kept
            // apart from the "..." used for pending data.
            plugin.getLogger().warning("Error processing placeholder data: " + e.getMessage());
            return "?";
        }
    }
}
