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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Manages player settings (request status, etc.).
 */
public class PlayerSettingsManager {

    /** Activity status enum. */
    public enum ActivityStatus {
        ACTIVE, AFK, DND
    }

    private final Path dataDirectory;

    private final Logger logger;

    private final Gson gson;

    private final Map<UUID, PlayerSettings> settings;

    private File dataFile;

    private final boolean useMySql;

    private final DatabaseManager databaseManager;

    /**
     * Constructor.
     * @param dataDirectory data directory
     * @param logger logger instance
     * @param configManager configuration manager
     * @param databaseManager database manager (can be null if using JSON)
     */
    public PlayerSettingsManager(Path dataDirectory, Logger logger,
            ConfigManager configManager, DatabaseManager databaseManager) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.settings = new ConcurrentHashMap<>();
        // Any storage_type other than "mysql", including a missing one, selects JSON file storage.
        this.useMySql = "mysql".equalsIgnoreCase(
                configManager.getSetting("storage_type", "json"));
        this.databaseManager = databaseManager;
    }

    /** Loads player settings. */
    public void load() {
        // In MySQL mode the JSON file is never opened and dataFile stays null, which is safe only
        // because save() returns early in the same mode.
        if (useMySql) {
            logger.info("Player settings will be stored in MySQL database");
            return;
        }

        try {
            // Directory creation failure is not checked here; it surfaces as an IOException from
            // createNewFile below.
            File dir = dataDirectory.toFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            dataFile = new File(dir, "player_settings.json");
            if (dataFile.exists()) {
                try (FileReader reader = new FileReader(dataFile)) {
                    // JSON keys are UUID strings because Gson writes map keys as strings; they are
                    // converted back to UUID on load.
                    Type type = new TypeToken<Map<String, PlayerSettings>>() {
                    }.getType();
                    Map<String, PlayerSettings> data = gson
                            .fromJson(reader, type);
                    // An empty file parses to null, so the freshly created file from a previous
                    // start loads as zero players instead of failing.
                    if (data != null) {
                        data.forEach((key, value) -> {
                            // A key that is not a valid UUID throws IllegalArgumentException,
                            // which the IOException handler below does not catch, so load() fails
                            // outright.
                            UUID playerUUID = UUID.fromString(key);
                            settings.put(playerUUID, value);
                        });
                    }
                    logger.info("Loaded player settings: {} players",
                            settings.size());
                }
            } else {
                // On an IOException while loading, dataFile is still set, so later saves overwrite
                // whatever the file held with the in-memory map.
                dataFile.createNewFile();
                logger.info("Created new player settings file");
            }
        } catch (IOException e) {
            logger.error("Failed to load player settings", e);
        }
    }

    /** Saves player settings; synchronized so that concurrent setters never write the file at once. */
    public synchronized void save() {
        if (useMySql) {
            return;
        }

        // The whole map is rewritten on every save, so a setter costs a full file write.
        // FileWriter truncates first, so a crash mid-write can leave a partial file.
        try (FileWriter writer = new FileWriter(dataFile)) {
            Map<String, PlayerSettings> data = new HashMap<>();
            // The copy turns UUID keys into strings so the file round-trips with the Map<String,
            // PlayerSettings> type used in load().
            settings.forEach((key, value) -> data.put(key.toString(), value));
            gson.toJson(data, writer);
        } catch (IOException e) {
            logger.error("Failed to save player settings", e);
        }
    }

    /** Helper to check if DB is available and try reconnect if not. */
    private boolean isDbAvailable() {
        // This is false whenever MySQL is not configured or no DatabaseManager was passed, so
        // those cases fall through to the in-memory map.
        if (useMySql && databaseManager != null) {
            if (databaseManager.isConnected()) {
                return true;
            }
            // Try to reconnect
            return databaseManager.tryReconnect();
        }
        return false;
    }

    // === Request Settings ===

    /**
     * Checks if player accepts friend requests.
     * @param player player UUID
     * @return true if requests are enabled
     */
    public boolean areRequestsEnabled(UUID player) {
        if (isDbAvailable()) {
            return databaseManager.areRequestsEnabled(player);
        }
        // An unknown player gets the defaults of a fresh PlayerSettings, all true, without being
        // stored in the map.
        return settings.getOrDefault(player, new PlayerSettings()).requestsEnabled;
    }

    /**
     * Sets the request status for a player.
     * @param player player UUID
     * @param enabled enabled status
     */
    public void setRequestsEnabled(UUID player, boolean enabled) {
        if (isDbAvailable()) {
            databaseManager.setRequestsEnabled(player, enabled);
        } else {
            // computeIfAbsent creates the entry with defaults first, so only the one field changes
            // and the other settings keep their defaults.
            settings.computeIfAbsent(player, k -> new PlayerSettings()).requestsEnabled = enabled;
            save();
        }
    }

    // === Notification Settings ===

    /**
     * Checks if player wants notifications.
     * @param player player UUID
     * @return true if notifications are enabled
     */
    public boolean areNotificationsEnabled(UUID player) {
        if (isDbAvailable()) {
            return databaseManager.areNotificationsEnabled(player);
        }
        return settings.getOrDefault(player, new PlayerSettings()).notificationsEnabled;
    }

    /**
     * Sets the notification status for a player.
     * @param player player UUID
     * @param enabled enabled status
     */
    public void setNotificationsEnabled(UUID player, boolean enabled) {
        if (isDbAvailable()) {
            databaseManager.setNotificationsEnabled(player, enabled);
        } else {
            settings.computeIfAbsent(player, k -> new PlayerSettings()).notificationsEnabled = enabled;
            save();
        }
    }

    // === Message Settings ===

    /**
     * Checks if player wants messages.
     * @param player player UUID
     * @return true if messages are enabled
     */
    public boolean areMessagesEnabled(UUID player) {
        if (isDbAvailable()) {
            return databaseManager.areMessagesEnabled(player);
        }
        return settings.getOrDefault(player, new PlayerSettings()).messagesEnabled;
    }

    /**
     * Sets the message status for a player.
     * @param player player UUID
     * @param enabled enabled status
     */
    public void setMessagesEnabled(UUID player, boolean enabled) {
        if (isDbAvailable()) {
            databaseManager.setMessagesEnabled(player, enabled);
        } else {
            settings.computeIfAbsent(player, k -> new PlayerSettings()).messagesEnabled = enabled;
            save();
        }
    }

    // === Server Switch Notification Settings ===

    /**
     * Checks if player wants server switch notifications.
     * @param player player UUID
     * @return true if notifications are enabled
     */
    public boolean areServerSwitchNotificationsEnabled(UUID player) {
        if (isDbAvailable()) {
            return databaseManager.areServerSwitchNotificationsEnabled(player);
        }
        return settings.getOrDefault(player, new PlayerSettings()).serverSwitchNotificationsEnabled;
    }

    /**
     * Sets the server switch notification status for a player.
     * @param player player UUID
     * @param enabled enabled status
     */
    public void setServerSwitchNotificationsEnabled(UUID player, boolean enabled) {
        if (isDbAvailable()) {
            databaseManager.setServerSwitchNotificationsEnabled(player, enabled);
        } else {
            settings.computeIfAbsent(player, k -> new PlayerSettings()).serverSwitchNotificationsEnabled = enabled;
            save();
        }
    }

    // === Status Message ===

    /**
     * Gets the status message of a player.
     * @param player player UUID
     * @return status message
     */
    public String getStatusMessage(UUID player) {
        if (isDbAvailable()) {
            return databaseManager.getStatusMessage(player);
        }
        PlayerSettings ps = settings.get(player);
        // Null means no status message, both for an unknown player and for a cleared message.
        return ps != null ? ps.statusMessage : null;
    }

    /**
     * Sets the status message for a player.
     * @param player player UUID
     * @param status status message
     */
    public void setStatusMessage(UUID player, String status) {
        if (isDbAvailable()) {
            databaseManager.setStatusMessage(player, status);
        } else {
            settings.computeIfAbsent(player, k -> new PlayerSettings()).statusMessage = status;
            save();
        }
    }

    // === Activity Status ===

    /**
     * Inner class for player settings.
     */
    public static class PlayerSettings {
        
        public boolean requestsEnabled = true;
        
        public boolean notificationsEnabled = true;
        
        public boolean messagesEnabled = true;
        
        public boolean serverSwitchNotificationsEnabled = true;
        
        public String statusMessage = null;
        
        public ActivityStatus activityStatus = ActivityStatus.ACTIVE;
    }

    /**
     * Gets the activity status of a player.
     * @param player player UUID
     * @return activity status
     */
    public ActivityStatus getActivityStatus(UUID player) {
        if (isDbAvailable()) {
            String raw = databaseManager.getActivityStatus(player);
            try {
                // A stored value that is not an enum name falls back to ACTIVE. A null value from
                // the database would throw NullPointerException instead, which is not caught here.
                return ActivityStatus.valueOf(raw);
            } catch (IllegalArgumentException e) {
                return ActivityStatus.ACTIVE;
            }
        }
        PlayerSettings ps = settings.get(player);
        // A null activityStatus, for example from a JSON entry that omits the field, is treated as
        // ACTIVE.
        return ps != null && ps.activityStatus != null ? ps.activityStatus
                : ActivityStatus.ACTIVE;
    }

    /**
     * Sets the activity status for a player.
     * @param player player UUID
     * @param status activity status
     */
    public void setActivityStatus(UUID player, ActivityStatus status) {
        if (isDbAvailable()) {
            // The enum is stored by its name, which is why getActivityStatus parses it back with
            // valueOf.
            databaseManager.setActivityStatus(player, status.name());
            return;
        }
        settings.computeIfAbsent(player, k -> new PlayerSettings()).activityStatus = status;
        save();
    }
}
