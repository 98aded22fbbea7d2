/*
 * Caches each player's friend list and friend settings on this server and fetches them over the
 * "friends:main" plugin message channel, sending each request through that player's connection.
 * Requests are pipe-separated strings written with writeUTF. Replies arrive on the same channel,
 * are parsed in handleIncomingMessage, stored in the caches, and complete the futures that callers
 * were handed. Friend data is served from cache when present and refreshed in the background when
 * stale. Settings stay cached until shutdown and are patched locally on each update. Replies,
 * scheduler tasks and callers run on different threads, so every shared map is a
 * ConcurrentHashMap.
 */
package de.eldemex.friends.companion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginMessagingHandler {
    
    private final JavaPlugin plugin;
    /**
     * Holds the open friend-list request per player UUID. An entry whose future is done can linger
     * until a reply or the cleanup task removes it, so callers check isDone rather than mere
     * presence.
     */
    private final Map<UUID, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private final Map<UUID, FriendData> cachedData = new ConcurrentHashMap<>();
    /**
     * Holds the time of the latest friend-list request per player, which shouldRefreshInBackground
     * reads to space out refreshes. Entries are only ever overwritten; shutdown does not clear
     * this map.
     */
    private final Map<UUID, Long> lastRequestTime = new ConcurrentHashMap<>();
    /**
     * Holds at most one open settings future per player. An entry is removed when a SETTINGS reply
     * arrives or when the timeout fails it.
     */
    private final Map<UUID, CompletableFuture<SettingsData>> pendingSettingsRequests = new ConcurrentHashMap<>();
    /**
     * Settings cache with no expiry: an entry stays until shutdown, and sendUpdateSetting edits it
     * instead of asking again.
     */
    private final Map<UUID, SettingsData> settingsCache = new ConcurrentHashMap<>();
    
    private static final String CHANNEL = "friends:main";
    /**
     * Friend data older than this counts as expired, as checked in FriendData.isExpired.
     */
    private static final long CACHE_DURATION_MS = 30000;
    /**
     * Converted to ticks at 50 ms each, plus 10, when timeouts are scheduled.
     */
    private static final long REQUEST_TIMEOUT_MS = 5000;
    private static final long REQUEST_CLEANUP_MS = 10000;
    /**
     * Sets the minimum gap since the last request before getFriendData starts another refresh for
     * a cached player.
     */
    private static final long BACKGROUND_REFRESH_INTERVAL_MS = 1000;
    
    public PluginMessagingHandler(JavaPlugin plugin) {
        this.plugin = plugin;
        
        // Outgoing registration is needed before sendPluginMessage can use the channel, and
        // incoming registration routes replies to handleIncomingMessage for every message on the
        // channel, whichever player it arrives through.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL,
            (channel, player, message) -> handleIncomingMessage(player, message));
            
        plugin.getLogger().info("Plugin messaging channel registered: " + CHANNEL);
    }
    
    /**
     * Returns cached data at once whenever any exists, even expired data. An expired entry, or a
     * last request more than 1 s ago, also starts an async refresh whose reply lands in the cache
     * for the next call. Only with no cache entry does the caller wait on the round trip. Example:
     * data cached 40 s ago is expired, so a refresh is scheduled and the old data is still
     * returned.
     */
    public CompletableFuture<FriendData> getFriendData(Player player) {
        UUID playerUUID = player.getUniqueId();
        FriendData cached = cachedData.get(playerUUID);

        if (cached != null) {
            if (cached.isExpired() || shouldRefreshInBackground(playerUUID)) {
                refreshInBackground(player);
            }
            return CompletableFuture.completedFuture(cached);
        }

        return requestFriendData(player);
    }

    private boolean shouldRefreshInBackground(UUID playerUUID) {
        Long lastRequest = lastRequestTime.get(playerUUID);
        // With no recorded request for this player, a refresh is treated as due.
        if (lastRequest == null) {
            return true;
        }
        // Example: with the last request at t=1000 and now t=2500, 1500 > 1000 means a refresh is
        // due; at t=1800 it is not.
        return System.currentTimeMillis() - lastRequest > BACKGROUND_REFRESH_INTERVAL_MS;
    }

    private void refreshInBackground(Player player) {
        // The future from requestFriendData is ignored; the wanted effect is the cache update made
        // when the reply arrives. The catch covers exceptions thrown while sending, not a future
        // that later times out.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                requestFriendData(player);
            } catch (Exception e) {
                plugin.getLogger().warning("Background refresh failed for " + player.getName() + ": " + e.getMessage());
            }
        });
    }
    
    /** Synchronized, so that two threads asking at once share one in-flight request. */
    private synchronized CompletableFuture<FriendData> requestFriendData(Player player) {
        CompletableFuture<FriendData> future = new CompletableFuture<>();
        UUID playerUUID = player.getUniqueId();

        // A still-open request is shared; a finished entry that cleanup has not removed yet is
        // replaced by a new one.
        PendingRequest existingRequest = pendingRequests.get(playerUUID);
        if (existingRequest != null && !existingRequest.future.isDone()) {
            return existingRequest.future;
        }

        PendingRequest request = new PendingRequest(playerUUID, future);
        pendingRequests.put(playerUUID, request);
        // Stamped before sending, so shouldRefreshInBackground sees this request while it is still
        // in flight.
        lastRequestTime.put(playerUUID, System.currentTimeMillis());

        sendRequest(player, "GET_FRIENDS", playerUUID);

        // Delays are in server ticks (50 ms each) plus a short grace period
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // The timeout fires after 5000 / 50 + 10 = 110 ticks, about 5.5 s. It fails this
            // request's future, never a newer one's, but leaves the entry in place until cleanup or
            // a reply removes it.
            PendingRequest req = pendingRequests.get(playerUUID);
            if (req == request && !req.future.isDone()) {
                req.future.completeExceptionally(new RuntimeException("Request timeout after " + REQUEST_TIMEOUT_MS + "ms"));
            }
        }, (REQUEST_TIMEOUT_MS / 50) + 10);

        // Cleanup runs after 10000 / 50 + 10 = 210 ticks, about 10.5 s. It removes the entry
        // whatever its state, but only while it is still this request, not a newer one.
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            pendingRequests.remove(playerUUID, request);
        }, (REQUEST_CLEANUP_MS / 50) + 10);

        return future;
    }
    
    private void sendRequest(Player player, String action, UUID playerUUID) {
        // Produces, for example, "GET_FRIENDS|" followed by the UUID in its standard text form.
        sendSimpleMessage(player, action + "|" + playerUUID.toString());
    }

    /**
     * writeUTF writes a 2-byte length and then modified UTF-8, which caps the encoded text at
     * 65535 bytes. Longer text throws UTFDataFormatException, an IOException, which is logged here
     * and sends nothing.
     */
    private void sendSimpleMessage(Player player, String message) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeUTF(message);
            
            player.sendPluginMessage(plugin, CHANNEL, baos.toByteArray());
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to send plugin message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Splits the reply on '|': parts[0] is the action, parts[1] the player UUID, and the rest is
     * payload. A reply applies to the UUID it names, not to the player it arrived through. A parse
     * error such as a malformed UUID is logged and the message dropped, leaving any waiting future
     * to its timeout.
     */
    private void handleIncomingMessage(Player player, byte[] message) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(message);
            DataInputStream in = new DataInputStream(bais);
            String response = in.readUTF();

            String[] parts = response.split("\\|");
            // A reply with fewer than two fields carries no UUID to route by.
            if (parts.length < 2) return;

            String action = parts[0];
            UUID playerUUID = UUID.fromString(parts[1]);

            if ("FRIENDS_LIST".equals(action)) {
                // The cache is filled even when no request is pending, so unrequested replies
                // update it too.
                PendingRequest request = pendingRequests.get(playerUUID);
                FriendData data = parseFriendDataOldFormat(parts);
                cachedData.put(playerUUID, data);
                if (request != null && !request.future.isDone()) {
                    request.future.complete(data);
                }
                // Removing the answered entry makes the next uncached call start a fresh request.
                pendingRequests.remove(playerUUID);
                return;
            }

            if ("SETTINGS".equals(action)) {
                SettingsData settings = parseSettingsData(parts);
                settingsCache.put(playerUUID, settings);
                
                // Uses remove rather than get, so a second SETTINGS reply finds no future and only
                // updates the cache.
                CompletableFuture<SettingsData> future = pendingSettingsRequests.remove(playerUUID);
                if (future != null && !future.isDone()) {
                    future.complete(settings);
                }
                return;
            }

            PendingRequest request = pendingRequests.get(playerUUID);
            if (request == null) return;

            if ("FRIENDS_LIST".equals(action)) {
                FriendData data = parseFriendDataOldFormat(parts);
                cachedData.put(playerUUID, data);

                if (!request.future.isDone()) {
                    request.future.complete(data);
                }
                pendingRequests.remove(playerUUID);
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to handle plugin message: " + e.getMessage());
        }
    }
    
    /**
     * Reads each field from index 2 on as a colon-separated entry, taking its second item as the
     * name and its third as the online flag. The first item is unused, and entries with fewer than
     * three items are skipped. Online friends map to the fixed text "Online". Example: fields
     * "x:Alex:true", "y:Sam:false" and "bad" give total 2, online 1, names [Alex, Sam] and servers
     * {Alex=Online}.
     */
    private FriendData parseFriendDataOldFormat(String[] parts) {
        int totalFriends = 0;
        int onlineFriends = 0;
        Map<String, String> friendServers = new HashMap<>();
        List<String> allFriendNames = new ArrayList<>();
        
        for (int i = 2; i < parts.length; i++) {
            String[] friendData = parts[i].split(":");
            if (friendData.length >= 3) {
                totalFriends++;
                String friendName = friendData[1];
                boolean online = Boolean.parseBoolean(friendData[2]);
                
                allFriendNames.add(friendName);
                
                if (online) {
                    onlineFriends++;
                    friendServers.put(friendName, "Online");
                }
            }
        }
        
        return new FriendData(totalFriends, onlineFriends, friendServers, allFriendNames);
    }
    
    /**
     * Returns null when nothing has been received for this player; expired data is still returned.
     */
    public FriendData getCachedData(UUID playerUUID) {
        return cachedData.get(playerUUID);
    }
    
    /**
     * Settings never expire, so a cached value is returned without any refresh.
     */
    public CompletableFuture<SettingsData> getSettingsData(Player player) {
        UUID playerUUID = player.getUniqueId();
        SettingsData cached = settingsCache.get(playerUUID);
        
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        
        return requestSettingsData(player);
    }
    
    /**
     * Skips the cache: it reuses an open request, or else sends GET_SETTINGS and arms a timeout of
     * 5000 / 50 + 10 = 110 ticks. When the timeout fires, it fails and removes whatever open
     * future is stored for the player at that moment.
     */
    public CompletableFuture<SettingsData> requestSettingsData(Player player) {
        UUID playerUUID = player.getUniqueId();
        
        CompletableFuture<SettingsData> existing = pendingSettingsRequests.get(playerUUID);
        if (existing != null && !existing.isDone()) {
            return existing;
        }
        
        CompletableFuture<SettingsData> future = new CompletableFuture<>();
        pendingSettingsRequests.put(playerUUID, future);
        
        String request = "GET_SETTINGS|" + playerUUID.toString();
        sendSimpleMessage(player, request);
        
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            CompletableFuture<SettingsData> f = pendingSettingsRequests.get(playerUUID);
            if (f != null && !f.isDone()) {
                f.completeExceptionally(new RuntimeException("Settings request timeout"));
                pendingSettingsRequests.remove(playerUUID);
            }
        }, (REQUEST_TIMEOUT_MS / 50) + 10);
        
        return future;
    }
    
    /**
     * Sends "UPDATE_SETTING|uuid|type|value" and updates the local copy at once, without waiting
     * for a reply. With no cached settings nothing is stored locally, so the next getSettingsData
     * asks the other side.
     */
    public void sendUpdateSetting(Player player, String settingType, String value) {
        UUID playerUUID = player.getUniqueId();
        String message = "UPDATE_SETTING|" + playerUUID + "|" + settingType + "|" + value;
        sendSimpleMessage(player, message);
        
        SettingsData cached = settingsCache.get(playerUUID);
        if (cached != null) {
            settingsCache.put(playerUUID, cached.withUpdate(settingType, value));
        }
    }
    
    private SettingsData parseSettingsData(String[] parts) {
        // Missing trailing fields fall back to false, "ACTIVE" and an empty status message.
        // Example: "SETTINGS|uuid|true|false" gives requests true, notifications false, messages
        // and server switch false, and status ACTIVE.
        boolean requests = parts.length > 2 && Boolean.parseBoolean(parts[2]);
        boolean notifications = parts.length > 3 && Boolean.parseBoolean(parts[3]);
        boolean messages = parts.length > 4 && Boolean.parseBoolean(parts[4]);
        boolean serverSwitch = parts.length > 5 && Boolean.parseBoolean(parts[5]);
        String activityStatus = parts.length > 6 ? parts[6] : "ACTIVE";
        String statusMessage = parts.length > 7 ? parts[7] : "";
        
        return new SettingsData(requests, notifications, messages, serverSwitch, activityStatus, statusMessage);
    }
    
    /**
     * Schedules a refresh only for players with no cached data or data older than 30 s. Unlike
     * getFriendData, it ignores the 1-second request spacing.
     */
    public void refreshAllOnlinePlayers() {
        plugin.getServer().getOnlinePlayers().forEach(player -> {
            FriendData cached = cachedData.get(player.getUniqueId());
            if (cached == null || cached.isExpired()) {
                refreshInBackground(player);
            }
        });
    }
    
    /**
     * Unregisters both directions so no more replies arrive, then drops pending requests and both
     * caches. Futures still open are discarded without being completed.
     */
    public void shutdown() {
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL);
        pendingRequests.clear();
        cachedData.clear();
        pendingSettingsRequests.clear();
        settingsCache.clear();
    }
    
    /**
     * Pairs an open friend-list future with its player. requestFriendData compares entries by
     * identity, so its timeout and cleanup tasks touch only the request that scheduled them.
     */
    private static class PendingRequest {
        final UUID playerUUID;
        final CompletableFuture<FriendData> future;
        final long timestamp;
        
        PendingRequest(UUID playerUUID, CompletableFuture<FriendData> future) {
            this.playerUUID = playerUUID;
            this.future = future;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Snapshot of one FRIENDS_LIST reply, stamped at construction. The map and list are stored and
     * returned as passed, not copied.
     */
    public static class FriendData {
        private final int totalFriends;
        private final int onlineFriends;
        private final Map<String, String> friendServers;
        private final List<String> allFriendNames;
        private final long timestamp;
        
        public FriendData(int totalFriends, int onlineFriends, Map<String, String> friendServers, List<String> allFriendNames) {
            this.totalFriends = totalFriends;
            this.onlineFriends = onlineFriends;
            this.friendServers = friendServers;
            this.allFriendNames = allFriendNames;
            this.timestamp = System.currentTimeMillis();
        }
        
        public int getTotalFriends() {
            return totalFriends;
        }
        
        public int getOnlineFriends() {
            return onlineFriends;
        }
        
        public Map<String, String> getFriendServers() {
            return friendServers;
        }
        
        public List<String> getAllFriendNames() {
            return allFriendNames;
        }
        
        /**
         * Expiry is strict: data exactly 30000 ms old still counts as fresh.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_DURATION_MS;
        }
    }
    
    /**
     * Settings of one player; a change produces a new instance through withUpdate instead of
     * altering this one.
     */
    public static class SettingsData {
        private final boolean requestsEnabled;
        private final boolean notificationsEnabled;
        private final boolean messagesEnabled;
        private final boolean serverSwitchEnabled;
        private final String activityStatus;
        private final String statusMessage;
        
        public SettingsData(boolean requestsEnabled, boolean notificationsEnabled, boolean messagesEnabled, 
                          boolean serverSwitchEnabled, String activityStatus, String statusMessage) {
            this.requestsEnabled = requestsEnabled;
            this.notificationsEnabled = notificationsEnabled;
            this.messagesEnabled = messagesEnabled;
            this.serverSwitchEnabled = serverSwitchEnabled;
            this.activityStatus = activityStatus;
            this.statusMessage = statusMessage;
        }
        
        public boolean isRequestsEnabled() { return requestsEnabled; }
        public boolean isNotificationsEnabled() { return notificationsEnabled; }
        public boolean isMessagesEnabled() { return messagesEnabled; }
        public boolean isServerSwitchEnabled() { return serverSwitchEnabled; }
        public String getActivityStatus() { return activityStatus; }
        public String getStatusMessage() { return statusMessage; }
        
        /**
         * Copies every field and replaces the one named by settingType. Boolean settings take
         * Boolean.parseBoolean of the value, so anything but "true" in any case becomes false. An
         * unknown type yields an unchanged copy, and a null type throws NullPointerException from
         * the string switch.
         */
        public SettingsData withUpdate(String settingType, String value) {
            boolean req = this.requestsEnabled;
            boolean notif = this.notificationsEnabled;
            boolean msg = this.messagesEnabled;
            boolean sw = this.serverSwitchEnabled;
            String act = this.activityStatus;
            String st = this.statusMessage;
            
            switch (settingType) {
                case "REQUESTS": req = Boolean.parseBoolean(value); break;
                case "NOTIFICATIONS": notif = Boolean.parseBoolean(value); break;
                case "MESSAGES": msg = Boolean.parseBoolean(value); break;
                case "SERVER_SWITCH": sw = Boolean.parseBoolean(value); break;
                case "ACTIVITY_STATUS": act = value; break;
                case "STATUS": st = value; break;
            }
            
            return new SettingsData(req, notif, msg, sw, act, st);
        }
    }
}
