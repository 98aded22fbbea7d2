/*
 * Stores friendships, pending friend requests, last known player names and per-player settings in
 * four MySQL tables, through one JDBC connection. connect() must succeed before createTables() or
 * any query, since every statement is prepared on the shared connection field. Public methods
 * build their SQL and pass it to update, exists, uuids or value, which bind the parameters through
 * prepare and turn any SQLException into a log line plus a fallback result. Callers therefore get
 * -1, false, an empty set or a default value on failure, and they never see an exception.
 */
package de.eldemex.friends.storage;

import de.eldemex.friends.config.ConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * MySQL storage of friendships (one row per direction), pending requests, player names and
 * settings. A player without a settings row has the defaults: everything on, ACTIVE, no status.
 */
public class DatabaseManager {
    private final Logger logger;
    private final String url;
    private final String username;
    private final String password;
    /**
     * Written only under the lock in connect and disconnect, but read without it. volatile lets
     * isConnected and the statement helpers see the latest value.
     */
    private volatile Connection connection;

    public DatabaseManager(ConfigManager config, Logger logger) {
        this.logger = logger;
        this.url = "jdbc:mysql://" + config.getSetting("mysql_host", "localhost") + ":"
                + config.getSetting("mysql_port", 3306) + "/" + config.getSetting("mysql_database", "friends")
                + "?connectTimeout=3000&allowPublicKeyRetrieval=true&sslMode=DISABLED";
        this.username = config.getSetting("mysql_username", "root");
        this.password = config.getSetting("mysql_password", "");
    }

    /**
     * Replaces the connection field without closing the previous one. tryReconnect calls
     * disconnect first for that reason. Returns false and logs only the driver message when the
     * server cannot be reached.
     */
    public synchronized boolean connect() {
        try {
            connection = DriverManager.getConnection(url, username, password);
            return true;
        } catch (SQLException e) {
            logger.error("Could not connect to MySQL: {}", e.getMessage());
            return false;
        }
    }

    public boolean isConnected() {
        try {
            // Copied to a local so that a concurrent disconnect cannot set the field to null
            // between the null check and isValid. isValid waits at most 2 seconds.
            Connection current = connection;
            return current != null && current.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Each of the two calls takes the lock on its own, so the lock is released between them.
     */
    public boolean tryReconnect() {
        disconnect();
        return connect();
    }

    public synchronized void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Could not close the MySQL connection: {}", e.getMessage());
            }
            // Cleared even when close fails, so a later connect always starts from a fresh
            // connection.
            connection = null;
        }
    }

    /**
     * Each CREATE runs only if its table is missing, so repeated calls on startup do nothing.
     * Columns are never added to a table that already exists.
     */
    public void createTables() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS friends_players ("
                    + "uuid CHAR(36) PRIMARY KEY, name VARCHAR(16) NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS friends_friendships ("
                    + "player CHAR(36) NOT NULL, friend CHAR(36) NOT NULL, PRIMARY KEY (player, friend))");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS friends_requests ("
                    + "sender CHAR(36) NOT NULL, receiver CHAR(36) NOT NULL, PRIMARY KEY (sender, receiver))");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS friends_settings ("
                    + "uuid CHAR(36) PRIMARY KEY, requests_enabled BOOLEAN NOT NULL DEFAULT TRUE, "
                    + "notifications_enabled BOOLEAN NOT NULL DEFAULT TRUE, "
                    + "messages_enabled BOOLEAN NOT NULL DEFAULT TRUE, "
                    + "server_switch_enabled BOOLEAN NOT NULL DEFAULT TRUE, "
                    + "status_message VARCHAR(255) NULL, activity_status VARCHAR(16) NOT NULL DEFAULT 'ACTIVE')");
        }
    }

    // === Friendships and requests ===

    public boolean addPendingRequest(UUID sender, UUID receiver) {
        // INSERT IGNORE makes a repeated request change 0 rows, which still counts as success.
        // Only a failed statement (-1) returns false.
        return update("INSERT IGNORE INTO friends_requests (sender, receiver) VALUES (?, ?)", sender, receiver) >= 0;
    }

    public boolean hasPendingRequest(UUID sender, UUID receiver) {
        return exists("SELECT 1 FROM friends_requests WHERE sender = ? AND receiver = ?", sender, receiver);
    }

    public boolean removePendingRequest(UUID sender, UUID receiver) {
        // True only when a row was actually deleted, so callers can tell whether such a request
        // existed.
        return update("DELETE FROM friends_requests WHERE sender = ? AND receiver = ?", sender, receiver) > 0;
    }

    /** The senders of the requests waiting for this receiver. */
    public Set<UUID> getPendingRequests(UUID receiver) {
        return uuids("SELECT sender FROM friends_requests WHERE receiver = ?", receiver);
    }

    public boolean addFriendship(UUID player, UUID friend) {
        // Writes two rows, one per direction, so getFriends and areFriends only need to look at
        // the player column. If one direction already exists, IGNORE skips it and the other row is
        // still inserted.
        return update("INSERT IGNORE INTO friends_friendships (player, friend) VALUES (?, ?), (?, ?)",
                player, friend, friend, player) >= 0;
    }

    public boolean removeFriendship(UUID player, UUID friend) {
        // Deletes both directional rows in one statement. Returns true if at least one of them
        // existed.
        return update("DELETE FROM friends_friendships WHERE (player = ? AND friend = ?) OR (player = ? AND friend = ?)",
                player, friend, friend, player) > 0;
    }

    public boolean areFriends(UUID player, UUID friend) {
        // Checks one direction only. This is enough because addFriendship and removeFriendship
        // always change both rows together.
        return exists("SELECT 1 FROM friends_friendships WHERE player = ? AND friend = ?", player, friend);
    }

    public Set<UUID> getFriends(UUID player) {
        return uuids("SELECT friend FROM friends_friendships WHERE player = ?", player);
    }

    // === Names ===

    public void updatePlayerName(UUID uuid, String name) {
        // Upsert: it inserts the first name seen for a UUID and overwrites it on later calls.
        update("INSERT INTO friends_players (uuid, name) VALUES (?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name)",
                uuid, name);
    }

    public String getPlayerName(UUID uuid) {
        // null when the UUID was never stored or when the query failed.
        return (String) value("SELECT name FROM friends_players WHERE uuid = ?", uuid, null);
    }

    // === Settings ===

    public boolean areRequestsEnabled(UUID player) {
        // value() reads the column with getBoolean here because the default is a Boolean. The
        // result is never null, so the unboxing cast cannot fail.
        return (Boolean) setting("requests_enabled", player, true);
    }

    public void setRequestsEnabled(UUID player, boolean enabled) {
        setSetting("requests_enabled", player, enabled);
    }

    public boolean areNotificationsEnabled(UUID player) {
        return (Boolean) setting("notifications_enabled", player, true);
    }

    public void setNotificationsEnabled(UUID player, boolean enabled) {
        setSetting("notifications_enabled", player, enabled);
    }

    public boolean areMessagesEnabled(UUID player) {
        return (Boolean) setting("messages_enabled", player, true);
    }

    public void setMessagesEnabled(UUID player, boolean enabled) {
        setSetting("messages_enabled", player, enabled);
    }

    public boolean areServerSwitchNotificationsEnabled(UUID player) {
        return (Boolean) setting("server_switch_enabled", player, true);
    }

    public void setServerSwitchNotificationsEnabled(UUID player, boolean enabled) {
        setSetting("server_switch_enabled", player, enabled);
    }

    public String getStatusMessage(UUID player) {
        // The null default makes value() read with getString. A missing row and an SQL NULL column
        // both return null.
        return (String) setting("status_message", player, null);
    }

    public void setStatusMessage(UUID player, String status) {
        setSetting("status_message", player, status);
    }

    public String getActivityStatus(UUID player) {
        return (String) setting("activity_status", player, "ACTIVE");
    }

    public void setActivityStatus(UUID player, String status) {
        setSetting("activity_status", player, status);
    }

    /** A settings column (one of the fixed names above) of the player, or the default without a row. */
    private Object setting(String column, UUID player, Object defaultValue) {
        // A column name cannot be a bound parameter, so it is concatenated into the SQL. Every
        // caller passes a fixed literal.
        return value("SELECT " + column + " FROM friends_settings WHERE uuid = ?", player, defaultValue);
    }

    private void setSetting(String column, UUID player, Object value) {
        // Creates the row with only this column set. The other columns take their table defaults.
        // For example, the first setStatusMessage for a player stores the text, all four flags
        // TRUE and activity_status ACTIVE. Failures are only logged.
        update("INSERT INTO friends_settings (uuid, " + column + ") VALUES (?, ?) ON DUPLICATE KEY UPDATE "
                + column + " = VALUES(" + column + ")", player, value);
    }

    // === Statements ===

    private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
        // JDBC parameter indexes start at 1, hence i + 1. UUIDs are bound as their 36-character
        // string to match the CHAR(36) columns. Other values, including null, go to setObject
        // unchanged.
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            Object parameter = parameters[i];
            statement.setObject(i + 1, parameter instanceof UUID ? parameter.toString() : parameter);
        }
        return statement;
    }

    /** The number of changed rows, or -1 when the statement failed. */
    private int update(String sql, Object... parameters) {
        // try-with-resources closes the statement on both success and failure. The connection
        // stays open for the next call.
        try (PreparedStatement statement = prepare(sql, parameters)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            logger.error("MySQL update failed: {}", sql, e);
            return -1;
        }
    }

    private boolean exists(String sql, Object... parameters) {
        // True if at least one row matched. A failed query also gives false, which callers cannot
        // tell apart from "not found".
        try (PreparedStatement statement = prepare(sql, parameters); ResultSet result = statement.executeQuery()) {
            return result.next();
        } catch (SQLException e) {
            logger.error("MySQL query failed: {}", sql, e);
            return false;
        }
    }

    /**
     * Returns an empty set when nothing matches or the query fails at once. If it fails partway
     * through reading, it returns the UUIDs read so far.
     */
    private Set<UUID> uuids(String sql, UUID key) {
        Set<UUID> found = new HashSet<>();
        try (PreparedStatement statement = prepare(sql, key); ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                found.add(UUID.fromString(result.getString(1)));
            }
        } catch (SQLException e) {
            logger.error("MySQL query failed: {}", sql, e);
        }
        return found;
    }

    /** The first column of the player's row, or the default when there is no row (or no value). */
    private Object value(String sql, UUID key, Object defaultValue) {
        try (PreparedStatement statement = prepare(sql, key); ResultSet result = statement.executeQuery()) {
            if (result.next()) {
                // The type of the default decides how the column is read. getBoolean turns SQL
                // NULL into false, so only String columns can fall back to the default here.
                Object found = defaultValue instanceof Boolean ? (Object) result.getBoolean(1) : result.getString(1);
                return found != null ? found : defaultValue;
            }
        } catch (SQLException e) {
            logger.error("MySQL query failed: {}", sql, e);
        }
        return defaultValue;
    }
}
