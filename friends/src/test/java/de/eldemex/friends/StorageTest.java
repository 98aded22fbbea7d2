package de.eldemex.friends;

import static de.eldemex.friends.TestProxy.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.StandInPlayer;

/** JSON files and MySQL (the machine's MariaDB) keep friendships, names and settings over a restart. */
class StorageTest {
    /**
     * The same host and database that the MySQL test writes into the plug-in config.
     */
    private static final String DATABASE = "jdbc:mysql://127.0.0.1:3306/test?user=root&password=";

    @TempDir
    Path dir;

    @Test
    void jsonStorageSurvivesARestart() throws Exception {
        try (TestProxy p = new TestProxy(dir)) {
            StandInPlayer alice = p.join("Alice");
            p.befriend(alice, p.join("Bob"));
            // Turns friend requests off for Alice; after the restart her settings must show it as
            // off.
            p.run(alice, "/friend settings requests");
        }
        // Same directory, so the second proxy reads what the first one left there.
        try (TestProxy p = new TestProxy(dir)) {
            StandInPlayer bob = p.join("Bob");
            p.run(bob, "/friend list");
            // Only Bob has joined so far, so Alice is listed under Offline.
            assertTrue(chat(bob).contains("Offline (1)\n  ● Alice"));
            StandInPlayer alice = p.join("Alice");
            p.run(alice, "/friend settings");
            assertTrue(chat(alice).contains("✗ Friend requests: off"));
        }
    }

    @Test
    void mysqlStorageKeepsEverythingInTheDatabase() throws Exception {
        try (Connection db = DriverManager.getConnection(DATABASE); Statement sql = db.createStatement()) {
            // Dropping the tables first makes the counts below start from nothing, whatever
            // earlier runs left behind.
            for (String table : new String[] {"players", "friendships", "requests", "settings"}) {
                sql.executeUpdate("DROP TABLE IF EXISTS friends_" + table);
            }
            TestProxy.configure(dir, "storage_type", "mysql", "mysql_host", "127.0.0.1", "mysql_database", "test");
            String bobId;
            try (TestProxy p = new TestProxy(dir)) {
                StandInPlayer alice = p.join("Alice");
                StandInPlayer bob = p.join("Bob");
                bobId = bob.getUniqueId().toString();
                p.befriend(alice, bob);
                p.run(p.join("Carol"), "/friend add Bob");
                p.run(bob, "/friend settings messages");
                p.run(bob, "/friend status in a meeting");
                // The rows below show that "in a meeting" was kept as the status message while
                // "afk" set the activity status.
                p.run(bob, "/friend status afk");
            }
            // The single Alice–Bob friendship must count as two rows.
            assertEquals("2", one(sql, "SELECT COUNT(*) FROM friends_friendships"));
            assertEquals("Carol", one(sql, "SELECT name FROM friends_players p JOIN friends_requests r "
                    + "ON p.uuid = r.sender WHERE r.receiver = '" + bobId + "'"));
            // CONCAT_WS joins the three columns with "|"; messages_enabled reads 0 after the
            // toggle.
            assertEquals("0|in a meeting|AFK", one(sql, "SELECT CONCAT_WS('|', messages_enabled, status_message, "
                    + "activity_status) FROM friends_settings WHERE uuid = '" + bobId + "'"));
            // With MySQL storage the JSON friendships file must not be created.
            assertFalse(Files.exists(dir.resolve("friends/friends.json")));

            try (TestProxy p = new TestProxy(dir)) {
                StandInPlayer bob = p.join("Bob");
                p.run(bob, "/friend list");
                // The pending-request greeting from the join comes before the list output in Bob's
                // chat.
                assertTrue(chat(bob).startsWith("[Friends] You have 1 pending friend request(s)."));
                assertTrue(chat(bob).contains("Offline (1)\n  ● Alice"));
            }
        }
    }

    /**
     * Returns the first column of the first row. The queries here always yield exactly one row, so
     * the result of next() is not checked.
     */
    private static String one(Statement sql, String query) throws Exception {
        try (ResultSet result = sql.executeQuery(query)) {
            result.next();
            return result.getString(1);
        }
    }

    @Test
    void anUnreachableDatabaseFallsBackToTheJsonFriendships() throws Exception {
        // Nothing listens on port 1, so the database connection fails and the plug-in must fall
        // back to JSON.
        TestProxy.configure(dir, "storage_type", "mysql", "mysql_host", "127.0.0.1", "mysql_port", "1");
        // Maps each player id to the ids of that player's friends, written both ways. It is
        // created before the proxy starts, in the friends folder that configure has just made.
        Files.writeString(dir.resolve("friends/friends.json"), "{\"" + uuid("Alice") + "\":[\"" + uuid("Bob") + "\"],\""
                + uuid("Bob") + "\":[\"" + uuid("Alice") + "\"]}");
        try (TestProxy p = new TestProxy(dir)) {
            StandInPlayer bob = p.join("Bob");
            p.join("Alice");
            p.run(bob, "/friend list");
            // The full chat is passed as the failure message. The space after "Alice" expects more
            // text after an online friend's name.
            assertTrue(chat(bob).contains("Online (1)\n  ● Alice "), chat(bob));
        }
    }

    /**
     * A name-based (MD5, version 3) UUID of "OfflinePlayer:" plus the name. The fallback test
     * relies on it matching the id the joined player gets.
     */
    private static String uuid(String name) {
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString();
    }
}
