/*
 * Runs the Friends proxy plug-in and FriendsCompanion together in a Network rooted in a per-test
 * temporary directory, and checks what a backend player sees. Friend data reach the backend as
 * asynchronous plugin messages, so the tests poll with await instead of asserting right after an
 * action. Each test opens and closes its own Network, and shares only the static helpers that join
 * players as friends and read the open inventory. The cases cover placeholders, paging in the list
 * GUI, errors for unanswered requests, settings stored on the proxy, refresh after the cache
 * expires, and disabling when PlaceholderAPI is absent.
 */
package de.eldemex.friends.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.eldemex.friends.companion.ui.FriendSettingsUI;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bukkit.StandInPlayer;

/** FriendsCompanion on the stand-in backend, fed by the Friends plug-in on the stand-in proxy. */
class CompanionTest {
    /**
     * JUnit gives each test a fresh directory, so data stored on the proxy or backend never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    /**
     * a sends the request and b accepts it, both on the proxy; both must already be online there,
     * or proxyPlayer throws.
     */
    private static void befriend(Network network, String a, String b) {
        network.proxy.dispatch(network.proxyPlayer(a), "/friend add " + b);
        network.proxy.dispatch(network.proxyPlayer(b), "/friend accept " + a);
    }

    /**
     * Checks the condition every 50 ms until it holds or the time runs out, then fails with the
     * description. Multiplying by 1000L keeps the deadline in long arithmetic.
     */
    private static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    private static String title(StandInPlayer player) {
        return player.getOpenInventory().getTitle();
    }

    private static ItemStack item(StandInPlayer player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    /**
     * Returns "" for an empty list, so an assertion fails with a readable message instead of an
     * index exception.
     */
    private static String last(List<String> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    @Test
    void placeholdersShowTheProxysFriendData() throws Exception {
        try (Network network = new Network(dir)) {
            for (String name : List.of("Alice", "bob", "Carol", "Dave")) {
                network.join(name, "lobby");
            }
            for (String friend : List.of("bob", "Carol", "Dave")) {
                befriend(network, "Alice", friend);
            }
            // With Dave gone, Alice has 3 friends: bob and Carol online, Dave offline.
            network.quit("Dave");
            StandInPlayer alice = network.backendPlayer("Alice");
            // The backend's first data arrive asynchronously, so the exact assertions wait until
            // the total reads 3.
            await("friend data", 5, () -> PlaceholderAPI.setPlaceholders(alice, "%friends_total%").equals("3"));

            // As asserted, index 1 gives bob, and so do the out-of-range indexes 3 and 0;
            // friend_<name> gives Online or Offline.
            assertEquals("2 online, 3 in all, 1 offline on 1 server, bob|Carol|bob|bob, Online|Offline",
                    PlaceholderAPI.setPlaceholders(alice, "%friends_online% online, %friends_total% in all, "
                            + "%friends_offline% offline on %friends_online_servers% server, %friends_online_1%|"
                            + "%friends_online_2%|%friends_online_3%|%friends_online_0%, %friends_friend_bob%|"
                            + "%friends_friend_Dave%"));
            // The order of the lists is not fixed, so they are compared as sets.
            assertEquals(Set.of("bob", "Carol"), Set.of(PlaceholderAPI.setPlaceholders(alice, "%friends_online_list%")
                    .split(", ")));
            assertEquals(Set.of("bob", "Carol", "Dave"), Set.of(PlaceholderAPI.setPlaceholders(alice,
                    "%friends_total_list%").split(", ")));
            // The trailing number caps the list: _2 yields two names.
            assertEquals(2, PlaceholderAPI.setPlaceholders(alice, "%friends_total_list_2%").split(", ").length);
            // roll may pick either online friend, so only membership is checked.
            assertTrue(Set.of("bob", "Carol").contains(PlaceholderAPI.setPlaceholders(alice, "%friends_online_roll%")));
            // An unknown key, and an index that is not a number, stay as typed.
            assertEquals("%friends_nothing% %friends_online_x%",
                    PlaceholderAPI.setPlaceholders(alice, "%friends_nothing% %friends_online_x%"));
        }
    }

    @Test
    void friendUiPagesThroughFriendsOpensSettingsAndCloses() throws Exception {
        try (Network network = new Network(dir)) {
            network.join("Alice", "lobby");
            // 29 friends, then Friend29 leaves, giving 28 online and 1 offline across two pages.
            for (int i = 1; i <= 29; i++) {
                network.join("Friend" + i, "lobby");
                befriend(network, "Alice", "Friend" + i);
            }
            network.quit("Friend29");
            StandInPlayer alice = network.backendPlayer("Alice");
            alice.performCommand("friendui");
            // The loading message is sent at once, before the proxy answers.
            assertEquals("§7Loading your friends...", last(alice.messages()));
            await("the list", 5, () -> title(alice).equals("§9§lFriend List §8(§71/2§8)"));
            // Slot 49 holds the summary item; on page 1, slot 52 has the next arrow and slot 46 a
            // pane, since there is no previous page.
            assertEquals(List.of("§7Friends: §f29", "§7Online: §a28", "§7Offline: §c1"),
                    item(alice, 49).getItemMeta().getLore());
            assertEquals(Material.ARROW, item(alice, 52).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, item(alice, 46).getType());
            List<ItemStack> heads = new ArrayList<>();
            // Excluding columns 0 and 8 in rows 1 to 4 leaves 4 × 7 = 28 head slots, which is page
            // 1. Page 2 holds the 29th friend in slot 10 and leaves slot 11 empty.
            for (int slot = 10; slot <= 43; slot++) {
                if (slot % 9 != 0 && slot % 9 != 8) {
                    heads.add(item(alice, slot));
                }
            }
            // The click is cancelled, so GUI items cannot be taken.
            assertTrue(alice.click(52).isCancelled());
            await("page 2", 5, () -> title(alice).endsWith("2/2§8)"));
            heads.add(item(alice, 10));
            assertNull(item(alice, 11));
            assertEquals(Material.ARROW, item(alice, 46).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, item(alice, 52).getType());
            // Of all 29 heads, only offline Friend29 is a skeleton skull; the 28 online friends
            // are player heads.
            assertEquals(List.of("§7Friend29"), heads.stream().filter(head -> head.getType() == Material.SKELETON_SKULL)
                    .map(head -> head.getItemMeta().getDisplayName()).toList());
            assertEquals(28, heads.stream().filter(head -> head.getType() == Material.PLAYER_HEAD).count());

            // Slot 48 opens the settings, and slot 22 there goes back to the page last shown, page
            // 2. Slot 46 then goes to page 1, and slot 50 closes the GUI, leaving the default
            // "Crafting" view.
            alice.click(48);
            await("the settings", 5, () -> title(alice).equals(FriendSettingsUI.TITLE));
            alice.click(22);
            await("back on page 2", 5, () -> title(alice).endsWith("2/2§8)"));
            alice.click(46);
            await("page 1", 5, () -> title(alice).endsWith("1/2§8)"));
            alice.click(50);
            assertEquals("Crafting", title(alice));

            alice.performCommand("friendui dance");
            assertEquals("§cUnknown subcommand. Use §e/friendui §cor §e/friendui settings§c.", last(alice.messages()));
            network.backend.dispatchCommand(network.backend.console(), "/friendui");
            assertEquals("§cOnly players can use this command.", last(network.backend.console().messages()));
            // The typed prefix is upper case and still completes, since the command lowercases it
            // before matching.
            assertEquals(List.of("settings"), network.backend.tabComplete(alice, "/friendui SE"));
        }
    }

    @Test
    void eachUnansweredFriendListRequestEndsInAnError() throws Exception {
        try (Network network = new Network(dir)) {
            // Ghost is on the backend only, so the proxy never answers. Each attempt must add
            // exactly one error, so attempt n waits for n errors in total, up to 8 seconds each.
            StandInPlayer ghost = network.backend.join("Ghost", UUID.randomUUID()); // not on the proxy: no answer
            for (int attempt = 1; attempt <= 2; attempt++) {
                ghost.performCommand("friendui");
                // The lambda needs an effectively final copy of the loop counter.
                long errors = attempt;
                await("error " + attempt, 8, () -> ghost.messages().stream()
                        .filter(message -> message.startsWith("§cYour friends could not be loaded")).count() == errors);
            }
        }
    }

    @Test
    void settingsTogglesAreStoredOnTheProxy() throws Exception {
        try (Network network = new Network(dir)) {
            network.join("Alice", "lobby");
            StandInPlayer alice = network.backendPlayer("Alice");
            alice.performCommand("friendui settings");
            await("the settings", 5, () -> title(alice).equals(FriendSettingsUI.TITLE));
            // Each of the four toggles starts on (lime dye) and must show red dye after its click.
            for (int slot : new int[] {10, 12, 14, 16}) {
                assertEquals(Material.LIME_DYE, item(alice, slot).getType());
                alice.click(slot);
                await("slot " + slot + " turned off", 5, () -> item(alice, slot).getType() == Material.RED_DYE);
            }
            standin.velocity.StandInPlayer onProxy = network.proxyPlayer("Alice");
            // The proxy stores the change asynchronously, so each poll clears old messages, asks
            // for /friend settings again, and counts four lines that start with "✗" and end with
            // ": off".
            await("the settings stored on the proxy", 5, () -> {
                onProxy.clearMessages();
                network.proxy.dispatch(onProxy, "/friend settings");
                return onProxy.messages().stream().map(PlainTextComponentSerializer.plainText()::serialize)
                        .filter(line -> line.startsWith("✗") && line.endsWith(": off")).count() == 4;
            });
        }
    }

    @Test
    void refreshAsksTheProxyAgainOnceCachedDataHasExpired() throws Exception {
        try (Network network = new Network(dir)) {
            network.join("Alice", "lobby");
            network.join("Bob", "lobby");
            befriend(network, "Alice", "Bob");
            StandInPlayer alice = network.backendPlayer("Alice");
            await("friend data", 5, () -> PlaceholderAPI.setPlaceholders(alice, "%friends_total%").equals("1"));
            // Marks roughly when the first friend data were cached on the backend.
            long cached = System.currentTimeMillis();
            network.join("Carol", "lobby");
            befriend(network, "Alice", "Carol");
            // Carol is added after caching; the pause lets any early refresh show up before the
            // check that only one list answer has been sent so far.
            Thread.sleep(500);
            standin.velocity.StandInPlayer onProxy = network.proxyPlayer("Alice");
            // Counts plugin messages the proxy sent toward the backend whose UTF-8 payload
            // contains FRIENDS_LIST; more than one means a second answer.
            BooleanSupplier answered = () -> onProxy.connection().backendInbox().stream()
                    .filter(message -> new String(message.data(), java.nio.charset.StandardCharsets.UTF_8)
                            .contains("FRIENDS_LIST")).count() > 1;
            assertFalse(answered.getAsBoolean());

            // The second answer must come within 75 seconds, yet more than 30 seconds after the
            // cached data.
            await("the refresh", 75, answered);
            assertTrue(System.currentTimeMillis() - cached > 30_000, "refreshed before the data expired");
            assertEquals("2", PlaceholderAPI.setPlaceholders(alice, "%friends_total%"));
        }
    }

    @Test
    void withoutPlaceholderApiTheCompanionDisablesItself() throws Exception {
        // Collects the companion logger's records as "LEVEL message".
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Loggers are shared across the JVM, so the handler is removed in finally, whatever the
        // test's outcome.
        Logger companionLog = Logger.getLogger("FriendsCompanion");
        companionLog.addHandler(handler);
        // Network leaves PlaceholderAPI out of the backend plug-ins.
        try (Network network = new Network(dir, "PlaceholderAPI")) {
            assertFalse(network.backend.getPluginManager().isPluginEnabled("FriendsCompanion"));
            assertTrue(log.contains("SEVERE PlaceholderAPI not found! This plugin requires PlaceholderAPI to work."));
            network.join("Alice", "lobby");
            network.backendPlayer("Alice").performCommand("friendui");
            // The backend answers with its unknown-command line, so /friendui is not available
            // once the companion is disabled.
            assertEquals("Unknown command. Type \"/help\" for help.", last(network.backendPlayer("Alice").messages()));
        } finally {
            companionLog.removeHandler(handler);
        }
    }
}
