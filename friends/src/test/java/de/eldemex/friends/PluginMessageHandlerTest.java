/*
 * Drives the proxy's friends:main handler as a backend server would. Most requests are one
 * DataOutput UTF string of pipe-separated fields, and each reply lands in the player's backend
 * inbox, where TestProxy.backend reads it back. Replies arrive asynchronously, so ask and the
 * tests poll with await instead of reading at once. One request uses separate UTF fields and gets
 * a JSON reply. A second test sends the same request from the client side and shows that the
 * backend receives only the other channel.
 */
package de.eldemex.friends;

import static de.eldemex.friends.TestProxy.await;
import static de.eldemex.friends.TestProxy.backend;
import static de.eldemex.friends.TestProxy.readUtf;
import static de.eldemex.friends.TestProxy.utf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.StandInPlayer;

/** Requests on friends:main from a player's backend connection, as the companion sends them. */
class PluginMessageHandlerTest {
    @TempDir
    Path dir;

    /** Sends the request from the backend and returns the first new reply that starts with the prefix. */
    private static String ask(StandInPlayer player, String request, String replyPrefix) throws Exception {
        // Marking the inbox size first lets the lookup skip replies to earlier requests. A
        // repeated prefix such as SETTINGS then returns the newest answer, not the first ever
        // sent.
        int before = backend(player).size();
        player.connection().sendFromBackend("friends:main", utf(request));
        await(replyPrefix, () -> backend(player).stream().skip(before).anyMatch(m -> m.startsWith(replyPrefix)));
        // Takes the first matching reply after the mark; later replies with the same prefix are
        // ignored.
        return backend(player).stream().skip(before).filter(m -> m.startsWith(replyPrefix)).findFirst().orElseThrow();
    }

    @Test
    void eachBackendRequestIsAnswered() throws Exception {
        try (TestProxy p = new TestProxy(dir)) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            p.befriend(alice, bob);
            // Carol's unanswered request gives Alice one pending entry and a player who is not her
            // friend for ARE_FRIENDS.
            p.run(p.join("Carol"), "/friend add Alice");
            String a = alice.getUniqueId().toString();
            String b = bob.getUniqueId().toString();
            String c = p.proxy.getPlayer("Carol").orElseThrow().getUniqueId().toString();

            // Each friend is id:name:online, followed by a trailing separator; Bob is online,
            // hence true.
            assertEquals("FRIENDS_LIST|" + a + "|" + b + ":Bob:true|", ask(alice, "GET_FRIENDS|" + a, "FRIENDS_LIST"));
            assertEquals("ONLINE_FRIENDS|" + a + "|" + b + ":Bob|", ask(alice, "GET_ONLINE_FRIENDS|" + a, "ONLINE_"));
            // Four booleans, then the activity status, then the status message, which is empty at
            // first, so the reply ends in "|".
            assertEquals("SETTINGS|" + a + "|true|true|true|true|ACTIVE|", ask(alice, "GET_SETTINGS|" + a, "SETTINGS"));
            // The last field reports that the update was accepted (true), not the new value. The
            // new value false comes separately as SETTING_CHANGED below, which is polled because
            // it may arrive later.
            assertEquals("SETTING_UPDATED|" + a + "|MESSAGES|true", ask(alice, "UPDATE_SETTING|" + a + "|MESSAGES|false",
                    "SETTING_UPDATED"));
            await("SETTING_CHANGED", () -> backend(alice).contains("SETTING_CHANGED|" + a + "|MESSAGES|false"));
            ask(alice, "UPDATE_SETTING|" + a + "|ACTIVITY_STATUS|dnd", "SETTING_UPDATED");
            ask(alice, "UPDATE_SETTING|" + a + "|STATUS|mining", "SETTING_UPDATED");
            // MESSAGES is now the third boolean, false; "dnd" is stored as DND; "mining" fills the
            // last field.
            assertEquals("SETTINGS|" + a + "|true|true|false|true|DND|mining", ask(alice, "GET_SETTINGS|" + a, "SETTINGS"));
            // An activity value the handler does not accept is answered with false.
            assertEquals("SETTING_UPDATED|" + a + "|ACTIVITY_STATUS|false",
                    ask(alice, "UPDATE_SETTING|" + a + "|ACTIVITY_STATUS|asleep", "SETTING_UPDATED"));
            // An unknown setting name is also answered with false.
            assertEquals("SETTING_UPDATED|" + a + "|COLOUR|false", ask(alice, "UPDATE_SETTING|" + a + "|COLOUR|red",
                    "SETTING_UPDATED"));
            assertEquals("PENDING_REQUESTS|" + a + "|" + c + ":Carol|", ask(alice, "GET_PENDING_REQUESTS|" + a, "PENDING"));
            assertEquals("FRIENDS_STATUS|" + a + "|" + b + "|true", ask(alice, "ARE_FRIENDS|" + a + "|" + b, "FRIENDS_STATUS"));
            assertEquals("FRIENDS_STATUS|" + a + "|" + c + "|false", ask(alice, "ARE_FRIENDS|" + a + "|" + c, "FRIENDS_STATUS"));
            assertEquals("SERVER_ALIAS|lobby|§aLobby", ask(alice, "GET_SERVER_ALIAS|lobby", "SERVER_ALIAS"));
            // survival has no alias, so the reply repeats its own name.
            assertEquals("SERVER_ALIAS|survival|survival", ask(alice, "GET_SERVER_ALIAS|survival", "SERVER_ALIAS"));

            // This form sends type, request id and player id as separate UTF fields. The reply
            // echoes type and id, then a JSON body. The inbox is read directly because backend()
            // keeps only the first field.
            int before = alice.connection().backendInbox().size();
            alice.connection().sendFromBackend("friends:main", utf("GET_FRIENDS", "request-7", a));
            await("the JSON reply", () -> alice.connection().backendInbox().size() > before);
            assertEquals(List.of("GET_FRIENDS", "request-7", "{\"friends\":[{\"uuid\":\"" + b
                    + "\",\"name\":\"Bob\",\"online\":true,\"server\":\"lobby\"}]}"),
                    readUtf(alice.connection().backendInbox().get(before).data()));
        }
    }

    @Test
    void aClientCannotSpeakOnTheChannel() throws Exception {
        try (TestProxy p = new TestProxy(dir)) {
            StandInPlayer alice = p.join("Alice");
            // Sent from the client side on the plug-in's channel; the assertion expects it never
            // reaches the backend and gets no reply there.
            alice.sendFromClient("friends:main", utf("GET_FRIENDS|" + alice.getUniqueId()));
            alice.sendFromClient("other:channel", utf("hello"));
            // Seeing the other channel arrive shows the client messages were handled. The sleep
            // then gives any late friends:main message time to appear before the inbox is checked.
            await("the other channel", () -> !alice.connection().backendInbox().isEmpty());
            Thread.sleep(300);
            assertEquals(List.of("other:channel"), alice.connection().backendInbox().stream()
                    .map(StandInPlayer.PluginMessage::channel).toList());
        }
    }
}
