/*
 * Wraps a StandInProxy with the lobby and survival servers registered and started, and gives tests
 * short helpers to join players, run command lines, make friendships and read what players
 * received. Chat is turned into plain text with Adventure's plain serializer. Plugin messages are
 * written and read as runs of DataOutput UTF strings. await polls for results that arrive on other
 * threads. Tests use it with try-with-resources, so close shuts the proxy down.
 */
package de.eldemex.friends;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import standin.velocity.Recipient;
import standin.velocity.StandInPlayer;
import standin.velocity.StandInProxy;

/** The stand-in proxy with the plug-in loaded as Velocity loads it, on the servers lobby and survival. */
final class TestProxy implements AutoCloseable {
    final StandInProxy proxy;

    /**
     * Both servers are registered before start, so join can place players on lobby and tests can
     * switch them to survival.
     */
    TestProxy(Path pluginsDirectory) throws IOException {
        proxy = new StandInProxy(pluginsDirectory);
        proxy.registerServer("lobby");
        proxy.registerServer("survival");
        proxy.start();
    }

    /** Writes the bundled config with the given top-level settings (name, value, ...) changed. */
    static void configure(Path pluginsDirectory, String... settings) throws IOException {
        String config;
        try (InputStream in = TestProxy.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Settings come in name/value pairs; an odd count leaves the last name without a value and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            // (?m) makes ^ and $ match at each line, so only a key at the start of a line is
            // replaced, and only its first occurrence. For example, the storage_type line becomes
            // "storage_type: mysql". A name that is not found leaves the config unchanged.
            // quoteReplacement keeps any $ or \ in the value literal.
            config = config.replaceFirst("(?m)^" + settings[i] + ":.*$",
                    Matcher.quoteReplacement(settings[i] + ": " + settings[i + 1]));
        }
        // A new temporary directory has no friends folder, and writeString would fail without it.
        Files.createDirectories(pluginsDirectory.resolve("friends"));
        Files.writeString(pluginsDirectory.resolve("friends/config.yml"), config);
    }

    StandInPlayer join(String name) {
        return proxy.join(name, "lobby");
    }

    void run(Recipient source, String line) {
        proxy.dispatch(source, line);
    }

    /** The two become friends through a request and its acceptance; their chat is then cleared. */
    void befriend(StandInPlayer a, StandInPlayer b) {
        // Order matters: the accept needs the pending request that the add creates.
        run(a, "/friend add " + b.getUsername());
        run(b, "/friend accept " + a.getUsername());
        // Both chats are cleared so tests see only messages that come later.
        a.clearMessages();
        b.clearMessages();
    }

    @Override
    public void close() throws InterruptedException {
        proxy.shutdown();
    }

    static String text(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Everything the source was sent, one message a line. */
    static String chat(Recipient source) {
        // A recipient with no messages gives "".
        return source.messages().stream().map(TestProxy::text).collect(Collectors.joining("\n"));
    }

    static String last(Recipient source) {
        List<Component> messages = source.messages();
        return messages.isEmpty() ? "" : text(messages.get(messages.size() - 1));
    }

    /** The click actions in a message, in reading order. */
    static List<ClickEvent> clicks(Component component) {
        // Depth-first: a component's own click comes before those of its children, which gives
        // reading order.
        List<ClickEvent> found = new ArrayList<>();
        if (component.clickEvent() != null) {
            found.add(component.clickEvent());
        }
        component.children().forEach(child -> found.addAll(clicks(child)));
        return found;
    }

    static List<String> clickValues(Component component) {
        return clicks(component).stream().map(ClickEvent::value).toList();
    }

    static byte[] utf(String... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (String field : fields) {
                // Each field is written as a two-byte length followed by modified UTF-8, so a
                // field longer than 65535 bytes throws, and the error is rethrown unchecked.
                out.writeUTF(field);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    static List<String> readUtf(byte[] data) {
        List<String> fields = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // For a ByteArrayInputStream, available() is the exact count of unread bytes, so the
            // loop reads fields until the data is used up.
            while (in.available() > 0) {
                fields.add(in.readUTF());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fields;
    }

    /** The friends:main messages the player's backend received, each as its first text field. */
    static List<String> backend(StandInPlayer player) {
        // Messages on other channels are dropped, and only field 0 is kept, so multi-field replies
        // must be read with readUtf directly.
        return player.connection().backendInbox().stream().filter(m -> m.channel().equals("friends:main"))
                .map(m -> readUtf(m.data()).get(0)).toList();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 100 tries 50 ms apart give about five seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }
}
