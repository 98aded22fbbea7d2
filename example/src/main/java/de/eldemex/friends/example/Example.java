/*
 * Runs an interactive console session against a Network. main sends all java.util.logging output
 * to standard output through one handler, then reads standard input line by line. Each line goes
 * to run, which treats the first word as a verb, or as a player name followed by a command, and
 * dispatches it to the proxy or the backend. All printing goes through say, which removes § colour
 * codes. chat and parts flatten Adventure components into text, and inventory lists an opened
 * inventory. Printers for a player are attached only in run's join branch, so only players joined
 * by a line get their output shown.
 */
package de.eldemex.friends.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import standin.velocity.StandInPlayer;

/**
 * Starts the {@link Network} and reads typed lines from standard input; prints what each player
 * receives, and the plug-ins' log.
 */
public final class Example {
    private static final String HELP = """
            Lines:
              join <player> [server]       a player joins (server lobby or survival; lobby when left out)
              quit <player>                a player leaves
              switch <player> <server>     a player moves to another server
              <player> /<command>          a player types a command; clicking a chat part is typing its command
              console /<command>           the console types a command
              click <player> <slot>        a player clicks a slot of the open inventory
              close <player>               a player closes the open inventory
              papi <player> <text>         the text with its %placeholders% filled for the player
              grant <player> <permission>  gives a player a permission
              tab <player|console> /<text> tab completion of a partly typed command
              help, exit""";

    /**
     * Shared serializer that keeps only the text content of a component, dropping styles and click
     * or hover events.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Writes each record as one line, "[log] LEVEL logger: message", adding the throwable in
        // brackets when there is one; formatMessage fills in the record's parameters.
        Handler log = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                return "[log] " + record.getLevel() + " " + record.getLoggerName() + ": " + formatMessage(record)
                        + thrown + System.lineSeparator();
            }
        }) {
            // StreamHandler buffers its output, so each record is flushed at once to keep log
            // lines in order with the lines printed by say.
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        // The root logger's default handlers are removed, so every logger that passes records up
        // to the root prints only through this handler, to standard output.
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(log);

        // A directory given as the first argument keeps data between runs; without one, each run
        // starts empty in a new temporary directory.
        Path directory = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("friends-example");
        say("example", "data in " + directory + "; type help for the lines this understands");
        try (Network network = new Network(directory)) {
            // Proxy console messages are components and go through chat; backend console messages
            // are strings and go straight to say.
            network.proxy.console().onChat(message -> chat("console", message));
            network.backend.console().onChat(message -> say("console", message));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // The loop ends at end of input or on the line "exit", with or without surrounding
            // spaces.
            for (String line = in.readLine(); line != null && !line.trim().equals("exit"); line = in.readLine()) {
                if (!line.isBlank()) {
                    try {
                        // A tab line keeps its trailing space, which starts the next word to complete.
                        run(network, line.trim().startsWith("tab ") ? line.stripLeading() : line.trim());
                    } catch (RuntimeException e) {
                        // A line with a missing word, a bad number or an unknown name fails with a
                        // RuntimeException, which is reported here; the loop then goes on to the
                        // next line.
                        say("example", "cannot do that: " + e.getMessage());
                    }
                    // Lets the plug-ins' asynchronous replies arrive before the next line.
                    Thread.sleep(300);
                }
            }
        }
    }

    /**
     * The split gives at most three words: verb, name and everything else, so text after the
     * second space keeps its spaces. rest is everything after the first space. Example: "Alice
     * /friend add bob" gives words ["Alice", "/friend", "add bob"] and rest "/friend add bob".
     */
    private static void run(Network network, String line) {
        String[] words = line.split(" ", 3);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (words[0]) {
            case "help" -> System.out.println(HELP);
            case "join" -> {
                String name = words[1];
                // The server defaults to lobby when the line has only a name.
                StandInPlayer player = network.join(name, words.length > 2 ? words[2] : "lobby");
                // What the player was sent while joining, before the printer was attached.
                player.messages().forEach(message -> chat(name, message));
                player.onChat(message -> chat(name, message));
                // The backend side of the same player delivers plain string chat and the
                // inventories opened for them.
                standin.bukkit.StandInPlayer backendPlayer = network.backendPlayer(name);
                backendPlayer.onChat(message -> say(name, message));
                backendPlayer.onOpen(view -> inventory(name, view));
            }
            case "quit" -> network.quit(words[1]);
            case "switch" -> {
                StandInPlayer player = network.proxyPlayer(words[1]);
                // An unknown server name throws here; main catches it and reports it.
                player.createConnectionRequest(network.proxy.getServer(words[2])
                        .orElseThrow(() -> new IllegalArgumentException("no server " + words[2]))).fireAndForget();
            }
            case "console" -> {
                // A false result from the proxy's dispatch sends the same command on to the
                // backend console.
                if (!network.proxy.dispatch(network.proxy.console(), rest)) {
                    network.backend.dispatchCommand(network.backend.console(), rest);
                }
            }
            // A slot that is not a number throws NumberFormatException, which main reports.
            case "click" -> network.backendPlayer(words[1]).click(Integer.parseInt(words[2]));
            case "close" -> network.backendPlayer(words[1]).closeInventory();
            // words[2] holds the whole rest of the line, so placeholder text may contain spaces.
            case "papi" -> say(words[1], "papi: " + PlaceholderAPI.setPlaceholders(network.backendPlayer(words[1]), words[2]));
            case "grant" -> network.proxyPlayer(words[1]).grant(words[2]);
            case "tab" -> {
                // typed runs from the first slash to the end, including a trailing space that main
                // keeps for tab lines. Example: "tab Alice /friend " gives "/friend ". A line with
                // no slash makes substring(-1) throw, and main reports it.
                String typed = line.substring(line.indexOf('/'));
                List<String> suggestions = words[1].equals("console")
                        ? network.proxy.suggest(network.proxy.console(), typed)
                        : network.proxy.suggest(network.proxyPlayer(words[1]), typed);
                // The backend is asked only when the proxy offers no suggestions.
                if (suggestions.isEmpty()) {
                    suggestions = network.backend.tabComplete(words[1].equals("console")
                            ? network.backend.console() : network.backendPlayer(words[1]), typed);
                }
                say(words[1], "tab: " + String.join(", ", suggestions));
            }
            default -> {
                // Any other line must be "<player> /<command>"; for example "Alice hello" is
                // rejected.
                if (!rest.startsWith("/")) {
                    throw new IllegalArgumentException("unknown line, try help");
                }
                // proxyPlayer throws when the name is not online on the proxy.
                if (!network.proxy.dispatch(network.proxyPlayer(words[0]), rest)) {
                    network.backend.dispatchCommand(network.backendPlayer(words[0]), rest);
                }
            }
        }
    }

    /** Chat as plain text, then each part that can be clicked or hovered. */
    private static void chat(String who, Component message) {
        // The limit of -1 keeps trailing empty strings, so a message that ends in a newline also
        // prints an empty line.
        for (String line : PLAIN.serialize(message).split("\n", -1)) {
            say(who, line);
        }
        parts(who, message);
    }

    /**
     * Walks the component tree depth first and prints every node that has a click or hover event.
     * A node's quoted text includes its children's text, because serialize covers the whole
     * subtree. A hover value that is not a Component still marks the part but prints no hover
     * text.
     */
    private static void parts(String who, Component component) {
        ClickEvent click = component.clickEvent();
        Object hover = component.hoverEvent() == null ? null : component.hoverEvent().value();
        if (click != null || hover != null) {
            StringBuilder part = new StringBuilder("  \"" + PLAIN.serialize(component).trim() + "\"");
            if (hover instanceof Component text) {
                part.append("  hover: ").append(PLAIN.serialize(text));
            }
            if (click != null) {
                // SUGGEST_COMMAND puts the command into the chat box instead of running it, so it
                // gets its own label.
                part.append(click.action() == ClickEvent.Action.SUGGEST_COMMAND ? "  click suggests: " : "  click: ")
                        .append(click.value());
            }
            say(who, part.toString());
        }
        component.children().forEach(child -> parts(who, child));
    }

    /** The title, then the items slot by slot; equal items are listed once with their slots. */
    private static void inventory(String who, InventoryView view) {
        say(who, "opened \"" + view.getTitle() + "\"");
        // Keys are item descriptions in the order they are first seen; values collect the slots.
        // Example: equal items in slots 3 and 5 print once as "slot 3,5: …".
        Map<String, StringBuilder> items = new LinkedHashMap<>();
        // Only the top inventory, the opened GUI, is listed, not the player's own inventory.
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                String text = item.getType() + " \"" + meta.getDisplayName() + "\""
                        + (meta.getLore() == null ? "" : " " + String.join(" | ", meta.getLore()));
                StringBuilder slots = items.computeIfAbsent(text, key -> new StringBuilder());
                slots.append(slots.length() > 0 ? "," : "").append(slot);
            }
        }
        items.forEach((text, slots) -> say(who, "  slot " + slots + ": " + text));
    }

    /** One line of output, without colour codes. */
    private static synchronized void say(String who, String text) {
        // "§." removes each section sign together with the character after it, so "§aBob" prints
        // as "Bob".
        System.out.println("[" + who + "] " + text.replaceAll("§.", ""));
    }
}
