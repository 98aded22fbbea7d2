/*
 * Drives the /friend command end to end on a test proxy. Each test starts a TestProxy in a fresh
 * temp directory, joins named players, runs typed commands, and closes the proxy through
 * try-with-resources. The assertions check the chat text, click and hover actions of the sent
 * components, plugin messages to backends, and the JSON files the plugin writes under friends/.
 * Optional key/value pairs given to start() are written into the config before the proxy boots.
 * The version test also runs a local HTTP server that serves the update manifest.
 */
package de.eldemex.friends;

import static de.eldemex.friends.TestProxy.await;
import static de.eldemex.friends.TestProxy.backend;
import static de.eldemex.friends.TestProxy.chat;
import static de.eldemex.friends.TestProxy.clickValues;
import static de.eldemex.friends.TestProxy.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import de.eldemex.friends.util.VersionChecker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.velocity.StandInPlayer;
import standin.velocity.StandInProxy;

/** /friend and its sub-commands, typed by players and the console on the stand-in proxy. */
class FriendCommandTest {
    /**
     * JUnit creates a new directory for each test, so config edits and stored friendships never
     * carry over from one test to another.
     */
    @TempDir
    Path dir;

    /**
     * settings are alternating key/value strings such as "max_friends", "1". With none, configure
     * is skipped and the plugin writes its default config.
     */
    private TestProxy start(String... settings) throws Exception {
        if (settings.length > 0) {
            TestProxy.configure(dir, settings);
        }
        return new TestProxy(dir);
    }

    /**
     * Reads what the plugin persisted rather than what it printed. The top-level object is keyed
     * by the player's UUID string.
     */
    private JsonObject settingsOf(StandInPlayer player) throws Exception {
        String json = Files.readString(dir.resolve("friends/player_settings.json"));
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject(player.getUniqueId().toString());
    }

    @Test
    void bareFriendShowsHelpAndConsoleIsRefused() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            p.run(alice, "/friend");
            assertTrue(chat(alice).contains("Friends - commands"));
            assertTrue(chat(alice).contains("/friend add <player> - send a friend request"));
            assertFalse(chat(alice).contains("/friend reload"));
            alice.clearMessages();
            p.run(alice, "/friend dance");
            assertTrue(chat(alice).contains("/friend list - list your friends"));
            alice.grant("friends.reload");
            p.run(alice, "/friend");
            assertTrue(chat(alice).endsWith("/friend reload - reload the configuration"));

            StandInProxy.Console console = p.proxy.console();
            p.run(console, "/friend");
            p.run(console, "/friend list");
            assertEquals("[Friends] Only players can use this command.\n[Friends] Only players can use this command.",
                    chat(console));
        }
    }

    @Test
    void addSendsClickableRequestAndRefusesWhatItMust() throws Exception {
        // max_friends is 1, so once Alice and Bob are friends her request to Carol hits the limit.
        // Player names are matched case-insensitively ("bob", "alice"), and "request" behaves like
        // "add".
        try (TestProxy p = start("max_friends", "1")) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            p.run(alice, "/friend add bob");
            assertEquals("[Friends] Friend request sent to Bob.", last(alice));
            Component request = bob.messages().get(bob.messages().size() - 1);
            assertEquals("Alice wants to be your friend.\n[ACCEPT] [DENY]", TestProxy.text(request));
            assertEquals(List.of("/friend accept Alice", "/friend deny Alice"), clickValues(request));
            // The backend message is pipe-separated: type, receiver UUID, sender UUID, sender
            // name.
            assertEquals(List.of("FRIEND_REQUEST|" + bob.getUniqueId() + "|" + alice.getUniqueId() + "|Alice"),
                    backend(bob));

            p.run(alice, "/friend request Bob");
            assertEquals("[Friends] You already sent Bob a friend request.", last(alice));
            // Bob asking back is a request of his own, not one he already sent.
            p.run(bob, "/friend add Alice");
            assertEquals("[Friends] Friend request sent to Alice.", last(bob));
            p.run(alice, "/friend add");
            assertEquals("[Friends] Usage: /friend add <player>", last(alice));
            p.run(alice, "/friend add Zed");
            assertEquals("[Friends] Zed is not online.", last(alice));
            p.run(alice, "/friend add alice");
            assertEquals("[Friends] You cannot do that to yourself.", last(alice));

            p.run(bob, "/friend accept Alice");
            p.run(alice, "/friend add Bob");
            assertEquals("[Friends] You are already friends with Bob.", last(alice));
            StandInPlayer carol = p.join("Carol");
            p.run(alice, "/friend add Carol");
            assertTrue(last(alice).endsWith("You have reached the maximum number of friends!"));
            // A bare settings toggle flips requests off for Carol, so Bob's later request is
            // refused.
            p.run(carol, "/friend settings requests");
            p.run(bob, "/friend add Carol");
            assertEquals("[Friends] Carol does not accept friend requests.", last(bob));
        }
    }

    @Test
    void acceptWorksForOnlineAndOfflineRequesters() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            StandInPlayer carol = p.join("Carol");
            p.run(alice, "/friend add Bob");
            p.run(carol, "/friend add Bob");
            p.run(bob, "/friend accept ALICE");
            assertEquals("[Friends] You are now friends with Alice.", last(bob));
            assertEquals("[Friends] Bob accepted your friend request.", last(alice));
            String stored = Files.readString(dir.resolve("friends/friends.json"));
            assertTrue(stored.contains(alice.getUniqueId().toString()) && stored.contains(bob.getUniqueId().toString()));

            p.proxy.quit(carol);
            p.run(bob, "/friend accept carol");
            assertEquals("[Friends] You are now friends with Carol.", last(bob));
            p.run(bob, "/friend accept Alice");
            assertEquals("[Friends] You have no friend request from Alice.", last(bob));
            p.run(bob, "/friend accept Nobody");
            assertEquals("[Friends] Nobody is not online.", last(bob));
            p.run(bob, "/friend accept");
            assertEquals("[Friends] Usage: /friend accept <player>", last(bob));
        }
    }

    @Test
    void denyDropsTheRequest() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            p.run(alice, "/friend add Bob");
            p.run(bob, "/friend decline Alice");
            assertEquals("[Friends] You denied the friend request of Alice.", last(bob));
            assertEquals("[Friends] Bob denied your friend request.", last(alice));
            p.run(bob, "/friend deny Alice");
            assertEquals("[Friends] You have no friend request from Alice.", last(bob));
            p.run(bob, "/friend accept Alice");
            assertEquals("[Friends] You have no friend request from Alice.", last(bob));
            p.run(bob, "/friend deny Zed");
            assertEquals("[Friends] Zed is not online.", last(bob));
            p.run(bob, "/friend deny");
            assertEquals("[Friends] Usage: /friend deny <player>", last(bob));
        }
    }

    @Test
    void removeEndsTheFriendshipBothWays() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            p.befriend(alice, bob);
            p.run(alice, "/friend delete Bob");
            assertEquals("[Friends] Bob is no longer your friend.", last(alice));
            assertEquals("[Friends] Alice removed you as a friend.", last(bob));
            p.run(bob, "/friend remove Alice");
            assertEquals("[Friends] You are not friends with Alice.", last(bob));
            p.run(bob, "/friend remove Zed");
            assertEquals("[Friends] Zed is not online.", last(bob));
            p.run(bob, "/friend remove");
            assertEquals("[Friends] Usage: /friend remove <player>", last(bob));
        }
    }

    @Test
    void listShowsOnlineFriendsWithStatusAndClickableServerThenOffline() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            p.run(alice, "/friend list");
            assertEquals("[Friends] You have no friends yet. /friend add <player>", last(alice));
            StandInPlayer bob = p.join("Bob");
            StandInPlayer carol = p.join("Carol");
            p.befriend(alice, bob);
            p.befriend(alice, carol);
            p.proxy.quit(carol);
            p.run(bob, "/friend status dnd");
            bob.createConnectionRequest(p.proxy.getServer("survival").orElseThrow()).fireAndForget();
            // Cleared so that chat(alice) holds only the list output.
            alice.clearMessages();

            p.run(alice, "/friend list");
            assertEquals("------------------------------\nYour friends (2)\n\nOnline (1)\n  ● Bob on survival\n"
                    + "Offline (1)\n  ● Carol\n------------------------------", chat(alice));
            // Each list line is its own message. Index 4 follows the separator, the heading, the
            // blank line and "Online (1)". Its first child carries the status as hover text.
            Component bobLine = alice.messages().get(4);
            assertEquals("Do not disturb", TestProxy.text((Component) bobLine.children().get(0).hoverEvent().value()));
            List<String> clicks = clickValues(bobLine);
            assertEquals("/friend msg Bob ", clicks.get(0));
            // The second click value is a command. Running it must move Alice onto Bob's server.
            p.run(alice, clicks.get(1));
            assertEquals("survival", alice.getCurrentServer().orElseThrow().getServerInfo().getName());
        }
    }

    @Test
    void requestsListsPendingWithClickableButtons() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            p.run(bob, "/friend requests");
            assertEquals("[Friends] You have no pending friend requests.", last(bob));
            p.run(alice, "/friend add Bob");
            bob.clearMessages();
            p.run(bob, "/friend pending");
            assertTrue(chat(bob).contains("Friend requests (1)"));
            Component entry = bob.messages().get(3);
            assertEquals("• Alice [✓] [✗]", TestProxy.text(entry));
            assertEquals(List.of("/friend accept Alice", "/friend deny Alice"), clickValues(entry));
            p.run(bob, clickValues(entry).get(0));
            assertEquals("[Friends] You are now friends with Alice.", last(bob));
        }
    }

    @Test
    void msgReachesFriendsOnlyAndCopiesGoToWatchers() throws Exception {
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger pluginLog = Logger.getLogger("friends");
        pluginLog.addHandler(handler);
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            StandInPlayer carol = p.join("Carol");
            StandInPlayer dave = p.join("Dave");
            p.befriend(alice, bob);
            dave.grant("friends.admin.spy");
            p.run(dave, "/friend watch Alice");

            // The double space must survive, so the message text is rejoined without collapsing
            // whitespace.
            p.run(alice, "/friend message Bob hello  there");
            assertEquals("[me → Bob] hello  there", last(alice));
            assertEquals("[Alice → me] hello  there", last(bob));
            // The receiver's line suggests a reply command to the sender.
            assertEquals(List.of("/friend msg Alice "), clickValues(bob.messages().get(bob.messages().size() - 1)));
            assertEquals("[Spy] Alice → Bob: hello  there", last(dave));
            assertTrue(log.contains("[Friend Message] Alice -> Bob: hello  there"));

            p.run(alice, "/friend msg Carol hi");
            // A non-friend target gets a clickable suggestion to send a friend request instead.
            assertEquals("[Friends] You can only message friends. Click to send Carol a friend request.", last(alice));
            assertEquals(List.of("/friend add Carol"), clickValues(alice.messages().get(alice.messages().size() - 1)));
            p.run(alice, "/friend msg Alice hi");
            assertEquals("[Friends] You cannot message yourself.", last(alice));
            p.run(alice, "/friend msg Zed hi");
            assertEquals("[Friends] Zed is not online.", last(alice));
            p.run(alice, "/friend msg Bob");
            assertEquals("[Friends] Usage: /friend msg <player> <message>", last(alice));
            p.run(bob, "/friend status dnd");
            p.run(alice, "/friend msg Bob hi");
            assertEquals("[Friends] Bob does not want to be disturbed.", last(alice));
            p.run(bob, "/friend settings messages");
            // Bob is still dnd here, so the messages-off refusal takes precedence over the dnd
            // refusal.
            p.run(alice, "/friend msg Bob hi");
            assertEquals("[Friends] Bob does not accept messages.", last(alice));
        } finally {
            pluginLog.removeHandler(handler);
        }
    }

    @Test
    void replyAnswersTheLastPartner() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            p.befriend(alice, bob);
            p.run(alice, "/friend r anyone?");
            assertEquals("[Friends] Nobody has messaged you yet.", last(alice));
            p.run(bob, "/friend msg Alice ping");
            p.run(alice, "/friend reply pong back");
            assertEquals("[Alice → me] pong back", last(bob));
            assertEquals("[me → Bob] pong back", last(alice));
            p.run(alice, "/friend reply");
            assertEquals("[Friends] Usage: /friend reply <message>", last(alice));
            p.proxy.quit(bob);
            p.run(alice, "/friend reply still there?");
            assertEquals("[Friends] That player is no longer online.", last(alice));
            p.run(alice, "/friend reply still there?");
            assertEquals("[Friends] Nobody has messaged you yet.", last(alice));
        }
    }

    @Test
    void settingsShowsTheMenuAndEachToggleIsStored() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            p.run(alice, "/friend settings");
            assertTrue(chat(alice).contains("✓ Friend requests: on\n✓ Notifications: on\n✓ Private messages: on\n"
                    + "✓ Server switch notices: on"));
            List<String> clicks = alice.messages().stream().flatMap(m -> clickValues(m).stream()).toList();
            assertEquals(List.of("/friend settings requests", "/friend settings notifications",
                    "/friend settings messages", "/friend settings server_switch"), clicks);

            String[][] toggles = {{"requests", "requestsEnabled", "You no longer accept friend requests."},
                {"notifications", "notificationsEnabled", "Friend notifications are off."},
                {"messages", "messagesEnabled", "Private messages are off."},
                {"serverswitch", "serverSwitchNotificationsEnabled", "Server switch notices are off."}};
            for (String[] toggle : toggles) {
                alice.clearMessages();
                p.run(alice, "/friend settings " + toggle[0]);
                assertEquals("[Friends] " + toggle[2], TestProxy.text(alice.messages().get(0)));
                assertFalse(settingsOf(alice).get(toggle[1]).getAsBoolean(), toggle[0]);
            }
            // The menu is shown again after a toggle, now with the off mark.
            assertTrue(chat(alice).contains("✗ Server switch notices: off"));
            p.run(alice, "/friend settings requests");
            assertTrue(chat(alice).contains("You accept friend requests again."));
            assertTrue(settingsOf(alice).get("requestsEnabled").getAsBoolean());
        }
    }

    @Test
    void statusSetsActivityOrTextAndBareStatusClears() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            p.run(alice, "/friend status afk");
            assertEquals("[Friends] Your status is now: AFK", last(alice));
            assertEquals("AFK", settingsOf(alice).get("activityStatus").getAsString());
            p.run(alice, "/friend status building a castle");
            assertEquals("[Friends] Your status is now: building a castle", last(alice));
            assertEquals("building a castle", settingsOf(alice).get("statusMessage").getAsString());
            assertEquals("AFK", settingsOf(alice).get("activityStatus").getAsString());
            p.run(alice, "/friend status");
            assertEquals("[Friends] Your status was cleared.", last(alice));
            assertFalse(settingsOf(alice).has("statusMessage"));
            assertEquals("ACTIVE", settingsOf(alice).get("activityStatus").getAsString());
        }
    }

    @Test
    void broadcastReachesOnlineFriendsOnly() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            StandInPlayer carol = p.join("Carol");
            p.befriend(alice, bob);
            carol.clearMessages();
            p.run(alice, "/friend bc party at spawn");
            assertEquals("[Friends broadcast] Alice: party at spawn", last(bob));
            assertEquals("", chat(carol));
            assertEquals("[Friends] Your broadcast reached 1 friend(s).\n[Friends broadcast] Alice: party at spawn",
                    chat(alice));
            p.run(alice, "/friend broadcast");
            assertEquals("[Friends] Usage: /friend broadcast <message>", last(alice));
        }
    }

    @Test
    void watchNeedsTheSpyPermissionAndListsWatchedPlayers() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer dave = p.join("Dave");
            p.run(dave, "/friend watch Alice");
            assertEquals("[Friends] You do not have permission to do that.", last(dave));
            p.run(dave, "/friend unwatch Alice");
            assertEquals("[Friends] You do not have permission to do that.", last(dave));
            dave.grant("friends.admin.spy");
            dave.clearMessages();
            p.run(dave, "/friend watch");
            assertEquals("[Friends] You are not watching anyone.\n[Friends] Usage: /friend watch <player>", chat(dave));
            p.run(dave, "/friend watch Dave");
            assertEquals("[Friends] You cannot do that to yourself.", last(dave));
            p.run(dave, "/friend watch alice");
            assertEquals("[Friends] You are watching the messages of Alice.", last(dave));
            dave.clearMessages();
            p.run(dave, "/friend watch");
            assertEquals("[Friends] You are watching:\n[Friends] - Alice", chat(dave));
            p.proxy.quit(alice);
            dave.clearMessages();
            p.run(dave, "/friend watch");
            assertEquals("[Friends] You are watching:\n[Friends] - Alice (offline)", chat(dave));
            p.run(dave, "/friend unwatch ALICE");
            // The confirmation echoes the name exactly as typed.
            assertEquals("[Friends] You stopped watching ALICE.", last(dave));
            p.run(dave, "/friend unwatch Alice");
            assertEquals("[Friends] You are not watching Alice.", last(dave));
            p.run(dave, "/friend unwatch");
            assertEquals("[Friends] Usage: /friend unwatch <player>", last(dave));
        }
    }

    @Test
    void reloadRereadsTheConfigForConsoleAndPermittedPlayers() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            p.run(alice, "/friend reload");
            assertTrue(last(alice).endsWith("You don't have permission to use this command!"));
            Path config = dir.resolve("friends/config.yml");
            Files.writeString(config, Files.readString(config).replace("Friends - commands", "Buddies"));
            p.run(p.proxy.console(), "/friend reload");
            assertTrue(last(p.proxy.console()).endsWith("Friends plugin configuration reloaded successfully!"));
            p.run(alice, "/friend");
            assertTrue(chat(alice).contains("Buddies"));
            alice.grant("friends.reload");
            p.run(alice, "/friend reload");
            assertTrue(last(alice).endsWith("Friends plugin configuration reloaded successfully!"));
        }
    }

    @Test
    void versionReportsTheBuildAgainstTheServedManifest() throws Exception {
        AtomicReference<String> manifest = new AtomicReference<>();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/versions", exchange -> {
            byte[] body = manifest.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(manifest.get().isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/versions";
        try (TestProxy p = start("update_check_url", url)) {
            StandInPlayer alice = p.join("Alice");
            // Each case pairs a served manifest with text expected in the report. The report
            // compares the manifest with the running plugin and the proxy version shown in the
            // messages.
            String[][] cases = {
                {"{\"friends\":{\"stable\":\"1.0.0\",\"beta\":\"1.1.0-beta\",\"version_id\":{\"stable\":\"1.0.0\","
                    + "\"beta\":\"1.1.0\"},\"velocity_compat\":{\"stable\":\"3.3, 3.4\"}}}",
                    "You are running the latest stable version."},
                {"{\"friends\":{\"stable\":\"1.2.0\",\"version_id\":{\"stable\":\"1.2.0\",\"beta\":\"1.3\"},"
                    + "\"download\":{\"stable\":\"https://dl.example/friends\"}}}",
                    "Stable download: https://dl.example/friends\nUpdate available: New stable 1.2.0 available"},
                {"{\"friends\":{\"stable\":\"0.9\",\"version_id\":{\"stable\":\"0.9\",\"beta\":\"0.9.5\"}}}",
                    "You are running the latest dev build!"},
                {"{\"friends\":{\"stable\":\"1.0.0\",\"velocity_compat\":{\"stable\":\"3.4,3.5\"}}}",
                    "Your Velocity 3.3 is too old. No new updates for this version.\n"
                    + "Recommendation: Update Velocity to 3.4+ for latest features & security."},
                {"{\"other\":{}}", "Plugin entry not found!"},
                {"", "Could not fetch version info (HTTP 404)"}};
            for (String[] c : cases) {
                manifest.set(c[0]);
                alice.clearMessages();
                p.run(alice, "/friend version");
                // The check completes asynchronously, so the test waits for the report before
                // asserting.
                await("the version report", () -> !alice.messages().isEmpty());
                assertTrue(last(alice).contains(c[1]), last(alice));
            }
            manifest.set(cases[0][0]);
            p.run(p.proxy.console(), "/friend version");
            await("the console's report", () -> last(p.proxy.console()).contains("Plugin version: 1.0.0"));

            manifest.set("{\"friends\":{\"stable\":\"1.0.5\",\"version_id\":{\"stable\":\"1.0.5\",\"beta\":\"1.0.1-beta2\"}}}");
            CompletableFuture<Component> beta = new CompletableFuture<>();
            // Calls the checker directly with a beta channel and a version older than the
            // manifest's stable. The consumer completes the future, and get waits at most 5
            // seconds.
            new VersionChecker(url, "friends", "1.0.1-beta2", "beta", "1.0.1-beta2", "3.3").checkAndSend(null, beta::complete);
            assertTrue(TestProxy.text(beta.get(5, TimeUnit.SECONDS)).contains("Your beta is older than current stable"));
        } finally {
            // Runs even when an assertion fails, so the server thread does not outlive the test.
            http.stop(0);
        }
    }

    @Test
    void tabCompletionOffersWhatTheSourceMayUse() throws Exception {
        try (TestProxy p = start()) {
            StandInPlayer alice = p.join("Alice");
            StandInPlayer bob = p.join("Bob");
            StandInPlayer carol = p.join("Carol");
            p.befriend(alice, bob);
            assertEquals(List.of("add", "accept", "deny", "remove", "list", "requests", "pending", "msg", "reply",
                    "settings", "status", "broadcast", "version"), p.proxy.suggest(alice, "/friend "));
            assertEquals(List.of("add", "accept"), p.proxy.suggest(alice, "/friend a"));
            alice.grant("friends.reload");
            alice.grant("friends.admin.spy");
            assertEquals(List.of("reload", "remove", "reply", "requests"), p.proxy.suggest(alice, "/friend re")
                    .stream().sorted().toList());
            assertTrue(p.proxy.suggest(alice, "/friend ").containsAll(List.of("watch", "unwatch")));
            assertEquals(List.of("requests", "notifications", "messages"), p.proxy.suggest(alice, "/friend settings "));
            assertEquals(List.of("dnd"), p.proxy.suggest(alice, "/friend status D"));
            assertEquals(List.of("Carol"), p.proxy.suggest(alice, "/friend add c"));
            assertEquals(List.of("Bob"), p.proxy.suggest(alice, "/friend msg "));
            p.run(alice, "/friend watch Carol");
            assertEquals(List.of("Carol"), p.proxy.suggest(alice, "/friend unwatch "));
            assertEquals(List.of(), p.proxy.suggest(carol, "/friend watch "));
        }
    }
}
