/*
 * Holds friendships, pending requests and a UUID-to-name cache, backed either by a MySQL
 * DatabaseManager or by in-memory maps saved as JSON files. The backend is chosen once from the
 * storage_type setting. load() must run before use: in MySQL mode it connects and creates tables,
 * switching to the JSON friends file if that fails. Each public operation first asks
 * isDbAvailable(), which also retries a lost connection, then routes either to the database or to
 * the concurrent maps. In memory, pending requests are never written to disk; save() writes
 * friendships and names, and is called by acceptFriendRequest, removeFriend and updatePlayerName.
 */
package de.eldemex.friends.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.eldemex.friends.config.ConfigManager;
import de.eldemex.friends.storage.DatabaseManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class FriendsManager {
    private final Path dataDirectory;
    private final Logger logger;
    private final Gson gson;
    /**
     * The values are concurrent key sets, so threads can change and iterate them at once.
     */
    private final Map<UUID, Set<UUID>> friendships;
    /**
     * Keyed by the receiver of a request, with the set of senders waiting on that receiver.
     */
    private final Map<UUID, Set<UUID>> pendingRequests;
    /**
     * Filled from playernames.json, from updatePlayerName and from successful database name
     * lookups; it is used as the fallback when the database has no name.
     */
    private final Map<UUID, String> playerNames;
    /**
     * Null until load() or loadJsonFallback() sets it; save() writes to it.
     */
    private File dataFile;
    private File namesFile;
    /**
     * Fixed at construction and left true even after load() falls back to JSON. As a result,
     * save() still returns without writing, and isDbAvailable() keeps attempting reconnects.
     */
    private final boolean useMySql;
    private final DatabaseManager databaseManager;

    public FriendsManager(Path dataDirectory, Logger logger, ConfigManager configManager) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.friendships = new ConcurrentHashMap<>();
        this.pendingRequests = new ConcurrentHashMap<>();
        this.playerNames = new ConcurrentHashMap<>();

        // Only "mysql" in any letter case selects the database: "MySQL" does, while "sqlite" or a
        // missing setting gives JSON.
        String storageType = configManager.getSetting("storage_type", "json");
        this.useMySql = "mysql".equalsIgnoreCase(storageType);
        
        if (useMySql) {
            this.databaseManager = new DatabaseManager(configManager, logger);
            logger.info("Using MySQL storage backend");
        } else {
            this.databaseManager = null;
            logger.info("Using JSON file storage backend");
        }
    }

    public void load() {
        if (useMySql) {
            // A false result from connect, or an exception from table creation, both lead to
            // loadJsonFallback, which loads friendships only.
            boolean connected = databaseManager.connect();
            if (connected) {
                try {
                    databaseManager.createTables();
                    logger.info("Successfully connected to MySQL database");
                } catch (Exception e) {
                    logger.error("Failed to create MySQL tables. Falling back to JSON storage.", e);
                    // Fall back to JSON storage
                    loadJsonFallback();
                }
            } else {
                logger.error("Failed to connect to MySQL database. Falling back to JSON storage.");
                // Fall back to JSON storage
                loadJsonFallback();
            }
        } else {
            try {
                File dir = dataDirectory.toFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                dataFile = new File(dir, "friends.json");
                namesFile = new File(dir, "playernames.json");

                if (dataFile.exists()) {
                    try (FileReader reader = new FileReader(dataFile)) {
                        // Gson needs the full generic type through a TypeToken to build
                        // Map<String, Set<String>> rather than raw maps.
                        Type type = new TypeToken<Map<String, Set<String>>>() {}.getType();
                        Map<String, Set<String>> data = gson.fromJson(reader, type);
                        // An empty file, such as the one created on first start, can parse to
                        // null, which leaves the maps empty without raising an error.
                        if (data != null) {
                            data.forEach((key, value) -> {
                                // A key that is not a valid UUID throws IllegalArgumentException,
                                // caught by the RuntimeException handler below, so entries read
                                // before the bad one stay loaded.
                                UUID playerUUID = UUID.fromString(key);
                                // Each player's set is a concurrent key set, matching the rule on
                                // the friendships field.
                                Set<UUID> friends = ConcurrentHashMap.newKeySet();
                                value.forEach(friendStr -> friends.add(UUID.fromString(friendStr)));
                                friendships.put(playerUUID, friends);
                            });
                        }
                        logger.info("Loaded friendship data: {} players", friendships.size());
                    } catch (RuntimeException parseEx) {
                        // Empty or malformed JSON file — start with empty data and overwrite on next save
                        logger.error("friends.json is corrupted or empty - starting with no friend data", parseEx);
                    }
                } else {
                    // The new file stays empty until the first save(), so the next load takes the
                    // null branch above.
                    dataFile.createNewFile();
                    logger.info("Created new friendship file");
                }

                if (namesFile.exists()) {
                    try (FileReader reader = new FileReader(namesFile)) {
                        Type type = new TypeToken<Map<String, String>>() {}.getType();
                        Map<String, String> data = gson.fromJson(reader, type);
                        if (data != null) {
                            data.forEach((key, value) -> playerNames.put(UUID.fromString(key), value));
                        }
                        logger.info("Loaded player names: {} entries", playerNames.size());
                    } catch (RuntimeException parseEx) {
                        // Empty or malformed JSON file — start with empty data and overwrite on next save
                        logger.error("playernames.json is corrupted or empty - starting with no name cache", parseEx);
                    }
                } else {
                    namesFile.createNewFile();
                    logger.info("Created new player names file");
                }
            } catch (IOException e) {
                logger.error("Failed to load JSON fallback data", e);
            }
        }
    }

    /**
     * In JSON mode this rewrites both files in full every time it is called, one caller at a time.
     * It relies on load() having set dataFile and namesFile first.
     */
    public synchronized void save() {
        if (useMySql) {
            return;
        }
        
        try (FileWriter writer = new FileWriter(dataFile)) {
            Map<String, Set<String>> data = new HashMap<>();
            friendships.forEach((key, value) -> {
                Set<String> friends = new HashSet<>();
                value.forEach(uuid -> friends.add(uuid.toString()));
                data.put(key.toString(), friends);
            });
            gson.toJson(data, writer);
            logger.info("Saved friendship data");
        } catch (IOException e) {
            logger.error("Failed to save friendship data", e);
        }

        try (FileWriter writer = new FileWriter(namesFile)) {
            Map<String, String> data = new HashMap<>();
            playerNames.forEach((key, value) -> data.put(key.toString(), value));
            gson.toJson(data, writer);
        } catch (IOException e) {
            logger.error("Failed to save player names", e);
        }
    }

    /**
     * Loads friends.json only and leaves namesFile unset, so in this mode the name cache starts
     * empty and is filled only by later name updates and lookups.
     */
    private void loadJsonFallback() {
        try {
            File dir = dataDirectory.toFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            dataFile = new File(dir, "friends.json");

            if (dataFile.exists()) {
                try (FileReader reader = new FileReader(dataFile)) {
                    Type type = new TypeToken<Map<String, Set<String>>>() {}.getType();
                    Map<String, Set<String>> data = gson.fromJson(reader, type);
                    if (data != null) {
                        data.forEach((key, value) -> {
                            UUID playerUUID = UUID.fromString(key);
                            Set<UUID> friends = ConcurrentHashMap.newKeySet();
                            value.forEach(friendStr -> friends.add(UUID.fromString(friendStr)));
                            friendships.put(playerUUID, friends);
                        });
                    }
                    logger.info("Loaded friendship data from JSON: {} players", friendships.size());
                } catch (RuntimeException parseEx) {
                    // Empty or malformed JSON file — start with empty data and overwrite on next save
                    logger.error("friends.json is corrupted or empty during fallback - starting with no friend data", parseEx);
                }
            } else {
                dataFile.createNewFile();
                logger.info("Created new friendship file");
            }
        } catch (IOException e) {
            logger.error("Failed to load JSON fallback data", e);
        }
    }

    /**
     * In JSON mode this returns false at once. In MySQL mode, a dropped connection triggers
     * tryReconnect on every call until one succeeds, and each failed attempt sends that call to
     * the in-memory maps instead.
     */
    private boolean isDbAvailable() {
        if (!useMySql || databaseManager == null) {
            return false;
        }
        if (databaseManager.isConnected()) {
            return true;
        }
        // Try to reconnect
        return databaseManager.tryReconnect();
    }

    /**
     * Self-requests and requests between existing friends are refused. In memory, a repeated
     * request still returns true even though the set is unchanged, and nothing is saved.
     */
    public boolean sendFriendRequest(UUID sender, UUID receiver) {
        if (sender.equals(receiver)) {
            return false;
        }
        
        if (areFriends(sender, receiver)) {
            return false;
        }

        if (isDbAvailable()) {
            return databaseManager.addPendingRequest(sender, receiver);
        }
        
        pendingRequests.computeIfAbsent(receiver, k -> ConcurrentHashMap.newKeySet()).add(sender);
        return true;
    }

    /**
     * The receiver must hold a request from the sender. Both directions are then added so
     * areFriends answers the same either way round. In the database, the request is removed only
     * after the friendship insert succeeds.
     */
    public boolean acceptFriendRequest(UUID receiver, UUID sender) {
        if (isDbAvailable()) {
            if (!databaseManager.hasPendingRequest(sender, receiver)) {
                return false;
            }
            
            boolean success = databaseManager.addFriendship(sender, receiver);
            if (success) {
                databaseManager.removePendingRequest(sender, receiver);
            }
            return success;
        }
        
        Set<UUID> requests = pendingRequests.get(receiver);
        if (requests != null && requests.contains(sender)) {
            friendships.computeIfAbsent(sender, k -> ConcurrentHashMap.newKeySet()).add(receiver);
            friendships.computeIfAbsent(receiver, k -> ConcurrentHashMap.newKeySet()).add(sender);
            // Empty sender sets are dropped so pendingRequests keeps no empty entries.
            requests.remove(sender);
            if (requests.isEmpty()) {
                pendingRequests.remove(receiver);
            }
            save();
            return true;
        }
        return false;
    }

    /**
     * Only the request is removed; in memory this is not followed by save(), matching the fact
     * that requests are never persisted.
     */
    public boolean denyFriendRequest(UUID receiver, UUID sender) {
        if (isDbAvailable()) {
            return databaseManager.removePendingRequest(sender, receiver);
        }
        
        Set<UUID> requests = pendingRequests.get(receiver);
        if (requests != null && requests.contains(sender)) {
            requests.remove(sender);
            if (requests.isEmpty()) {
                pendingRequests.remove(receiver);
            }
            return true;
        }
        return false;
    }

    /**
     * Both directions are removed, but the result reflects only the player's side. Emptied sets
     * are dropped, so the logged player count covers only players with friends. The file is
     * rewritten only when something was removed from that side.
     */
    public boolean removeFriend(UUID player, UUID friend) {
        if (isDbAvailable()) {
            return databaseManager.removeFriendship(player, friend);
        }
        
        boolean removed = false;
        Set<UUID> playerFriends = friendships.get(player);
        if (playerFriends != null) {
            removed = playerFriends.remove(friend);
            if (playerFriends.isEmpty()) {
                friendships.remove(player);
            }
        }
        Set<UUID> friendFriends = friendships.get(friend);
        if (friendFriends != null) {
            friendFriends.remove(player);
            if (friendFriends.isEmpty()) {
                friendships.remove(friend);
            }
        }
        if (removed) {
            save();
        }
        return removed;
    }

    public Set<UUID> getFriends(UUID player) {
        if (isDbAvailable()) {
            return databaseManager.getFriends(player);
        }
        // Returns a copy, so callers may iterate or change it without touching the live concurrent
        // set.
        return new HashSet<>(friendships.getOrDefault(player, Collections.emptySet()));
    }

    public boolean areFriends(UUID player1, UUID player2) {
        if (isDbAvailable()) {
            return databaseManager.areFriends(player1, player2);
        }
        Set<UUID> friends = friendships.get(player1);
        return friends != null && friends.contains(player2);
    }

    public Set<UUID> getPendingRequests(UUID player) {
        if (isDbAvailable()) {
            return databaseManager.getPendingRequests(player);
        }
        // Returns a copy of the senders waiting on this player; an empty set when there are none.
        return new HashSet<>(pendingRequests.getOrDefault(player, Collections.emptySet()));
    }

    public boolean hasPendingRequest(UUID receiver, UUID sender) {
        if (isDbAvailable()) {
            // The receiver comes first in this method's parameters, while the database call takes
            // the sender first.
            return databaseManager.hasPendingRequest(sender, receiver);
        }
        Set<UUID> requests = pendingRequests.get(receiver);
        return requests != null && requests.contains(sender);
    }

    /**
     * Only the database connection is closed here; JSON data is not saved by this method.
     */
    public void shutdown() {
        if (useMySql && databaseManager != null) {
            databaseManager.disconnect();
            logger.info("Disconnected from MySQL database");
        }
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public void updatePlayerName(UUID uuid, String username) {
        // The cache is updated in both modes. In JSON mode every call rewrites both files in full,
        // so each login costs a complete save.
        playerNames.put(uuid, username);
        if (isDbAvailable()) {
            databaseManager.updatePlayerName(uuid, username);
        } else {
            save();
        }
    }

    /**
     * A database hit also refreshes the cache; otherwise the cached name is returned, or "Unknown"
     * for a UUID never seen.
     */
    public String getPlayerName(UUID uuid) {
        if (isDbAvailable()) {
            String name = databaseManager.getPlayerName(uuid);
            if (name != null) {
                playerNames.put(uuid, name);
                return name;
            }
        }
        return playerNames.getOrDefault(uuid, "Unknown");
    }
}
