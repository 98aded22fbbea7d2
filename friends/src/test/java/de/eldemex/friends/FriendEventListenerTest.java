/*
 * Checks that a player's join, quit and server switch reach each online friend twice: as a chat
 * line, and as a pipe-separated FRIEND_* message on that friend's backend connection. A friend who
 * turned the matching setting off gets neither. Each test starts a fresh TestProxy in the JUnit
 * temporary directory and builds the same three players through aliceWithFriends. Carol's messages
 * are cleared before the event, so only that event is checked. The server-switch test writes a
 * config before the proxy starts, and shows that a default config sends no switch notice.
 */
package de.eldemex.friends;

import static de.eldemex.friends.TestProxy.backend;
import static de.eldemex.friends.TestProxy.chat;
import static de.eldemex.friends.TestProxy.clickValues;
import static de.eldemex.friends.TestProxy.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.StandInPlayer;

/** Joins, leaves and server switches told to friends, in chat and on their backend connection. */
class FriendEventListenerTest {
    /**
     * JUnit gives each test a new empty directory and uses it as the plugins directory, so no
     * friendships or settings carry over between tests.
     */
    @TempDir
    Path dir;

    /** Alice, and her friends Bob and Carol; Carol has turned the named setting off. */
    private static List<StandInPlayer> aliceWithFriends(TestProxy p, String carolsSettingOff) {
        StandInPlayer alice = p.join("Alice");
        StandInPlayer bob = p.join("Bob");
        StandInPlayer carol = p.join("Carol");
        p.befriend(alice, bob);
        p.befriend(alice, carol);
        // befriend has already cleared Carol's chat, but this command's reply lands in it
        // afterwards, which is why every test clears Carol's messages again before asserting.
        p.run(carol, "/friend settings " + carolsSettingOff);
        return List.of(alice, bob, carol);
    }

    @Test
    void joinTellsFriendsAndGreetsWithCounts() throws Exception {
        try (TestProxy p = new TestProxy(dir)) {
            List<StandInPlayer> players = aliceWithFriends(p, "notifications");
            StandInPlayer alice = players.get(0);
            StandInPlayer bob = players.get(1);
            StandInPlayer carol = players.get(2);
            // Dave's request to Alice stays unanswered; it is the one pending request counted in
            // Alice's greeting.
            p.run(p.join("Dave"), "/friend add Alice");
            // Alice quits and rejoins while Bob and Carol stay online, so the join event finds two
            // friends to notify. Carol is cleared after the quit, so her empty chat covers only
            // the rejoin.
            p.proxy.quit(alice);
            carol.clearMessages();

            // The rejoin returns a new player object whose messages start empty, so chat(alice)
            // below holds only the greeting lines.
            alice = p.join("Alice");
            assertEquals("[Friends] Alice is now online.", last(bob));
            // Fields are the type, the receiving friend's id, the joining player's id and name.
            // The last entry is taken because earlier messages stay in the inbox.
            assertEquals("FRIEND_ONLINE|" + bob.getUniqueId() + "|" + alice.getUniqueId() + "|Alice",
                    backend(bob).get(backend(bob).size() - 1));
            assertEquals("", chat(carol));
            assertTrue(backend(carol).stream().noneMatch(m -> m.startsWith("FRIEND_ONLINE")));
            // 2/2 counts both Bob and Carol, so turning notifications off does not hide Carol from
            // the online count.
            assertEquals("[Friends] You have 1 pending friend request(s). /friend requests\n"
                    + "[Friends] Friends online: 2/2", chat(alice));
        }
    }

    @Test
    void leaveTellsFriendsWithThePlayersPrefix() throws Exception {
        try (TestProxy p = new TestProxy(dir)) {
            List<StandInPlayer> players = aliceWithFriends(p, "notifications");
            StandInPlayer alice = players.get(0);
            StandInPlayer bob = players.get(1);
            StandInPlayer carol = players.get(2);
            carol.clearMessages();
            // The permission is granted after befriend and before the quit, and the offline notice
            // shows it as the [VIP] prefix.
            alice.grant("friends.prefix.vip");
            p.proxy.quit(alice);
            assertEquals("[Friends] [VIP] Alice is now offline.", last(bob));
            assertEquals("FRIEND_OFFLINE|" + bob.getUniqueId() + "|" + alice.getUniqueId() + "|Alice",
                    backend(bob).get(backend(bob).size() - 1));
            assertEquals("", chat(carol));
        }
    }

    @Test
    void serverSwitchIsToldWhenEnabledWithAClickableServer() throws Exception {
        // Both join actions run in one test, each in its own subdirectory, so one configured proxy
        // never reads the other's config.
        for (String action : List.of("connect", "command")) {
            Path pluginsDirectory = dir.resolve(action);
            // Must come before the TestProxy is built, so the plug-in loads the changed settings
            // when it starts.
            TestProxy.configure(pluginsDirectory, "notify_on_server_switch", "true", "server_join_action", action);
            try (TestProxy p = new TestProxy(pluginsDirectory)) {
                List<StandInPlayer> players = aliceWithFriends(p, "serverswitch");
                StandInPlayer alice = players.get(0);
                StandInPlayer bob = players.get(1);
                StandInPlayer carol = players.get(2);
                carol.clearMessages();
                alice.createConnectionRequest(p.proxy.getServer("survival").orElseThrow()).fireAndForget();
                assertEquals("[Friends] Alice switched to survival", last(bob));
                assertEquals("FRIEND_SERVER_SWITCH|" + bob.getUniqueId() + "|" + alice.getUniqueId() + "|Alice|survival",
                        backend(bob).get(backend(bob).size() - 1));
                assertEquals("", chat(carol));

                // Index 0 is the switch notice, because befriend left Bob's chat empty and nothing
                // else was sent to him since.
                Component notice = bob.messages().get(0);
                // With "command" the click carries a command line that is compared as text; with
                // "connect" it is run as Bob, and the test checks where Bob ends up.
                String click = clickValues(notice).get(0);
                if (action.equals("command")) {
                    assertEquals("/server survival", click);
                } else {
                    p.run(bob, click);
                    assertEquals("survival", bob.getCurrentServer().orElseThrow().getServerInfo().getName());
                }
                alice.createConnectionRequest(p.proxy.getServer("lobby").orElseThrow()).fireAndForget();
                // The lobby shows as "Lobby" through its configured alias, while survival, with no
                // alias, keeps its server name.
                assertEquals("[Friends] Alice switched to Lobby", last(bob));
            }
        }
        // No configure call here, so the bundled defaults apply, and under them a switch puts
        // nothing in Bob's chat.
        try (TestProxy p = new TestProxy(dir.resolve("default"))) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            p.befriend(alice, bob);
            alice.createConnectionRequest(p.proxy.getServer("survival").orElseThrow()).fireAndForget();
            assertEquals("", chat(bob));
        }
    }
}
