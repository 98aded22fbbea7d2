// Stand-in for the Velocity proxy (a host program, not served by Maven Central): a small in-memory
// proxy that loads plug-ins from velocity-plugin.json and does the host's work for them.
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy: players (looked up by name ignoring case) with their server connection, registered
 * servers, the plug-ins found as velocity-plugin.json on the class path, event dispatch to
 * {@code @Subscribe} methods, commands typed by players or the console, a scheduler on a thread
 * pool, and plugin messages on registered channels passed through {@link PluginMessageEvent}.
 */
public final class StandInProxy implements ProxyServer {
    public static final String VERSION = "3.3.0";

    private record Subscriber(Object listener, Method method, Class<?> eventType) {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("proxy");

    private final Path pluginsDirectory;
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, StandInServer> servers = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "proxy-task");
        thread.setDaemon(true);
        return thread;
    });
    private final Console console = new Console();

    private final EventManager eventManager = new EventManager() {
        @Override
        public void register(Object plugin, Object listener) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                    subscribers.add(new Subscriber(listener, method, method.getParameterTypes()[0]));
                }
            }
        }

        @Override
        public <E> CompletableFuture<E> fire(E event) {
            // Handlers run at once on the calling thread, in the order they were registered, and
            // the returned future is already complete; Velocity sorts handlers by their post order
            // and runs them on its own event threads, completing the future later.
            for (Subscriber subscriber : subscribers) {
                if (subscriber.eventType().isInstance(event)) {
                    try {
                        subscriber.method().invoke(subscriber.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        LOGGER.error("Could not pass {} to {}", event.getClass().getSimpleName(),
                                subscriber.listener().getClass().getName(), e);
                    }
                }
            }
            return CompletableFuture.completedFuture(event);
        }
    };

    private final CommandManager commandManager = new CommandManager() {
        @Override
        public CommandMeta.Builder metaBuilder(String alias) {
            List<String> aliases = new ArrayList<>(List.of(alias));
            return new CommandMeta.Builder() {
                @Override
                public CommandMeta.Builder plugin(Object plugin) {
                    // The plug-in is dropped, unlike Velocity, which ties the command to the
                    // plug-in that registered it.
                    return this;
                }

                @Override
                public CommandMeta build() {
                    return () -> List.copyOf(aliases);
                }
            };
        }

        @Override
        public void register(CommandMeta meta, Command command) {
            meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
        }
    };

    /**
     * Each task runs once, straight away, on the pool; unlike Velocity's scheduler there is no
     * delay or repeat, and the task handed back keeps no state.
     */
    private final Scheduler scheduler = (plugin, runnable) -> () -> {
        pool.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LOGGER.error("A task raised an exception", e);
            }
        });
        return new ScheduledTask() { };
    };

    /**
     * Channels are only ever added to this set; none is removed while the proxy runs.
     */
    private final ChannelRegistrar channelRegistrar = identifiers -> channels.addAll(Arrays.asList(identifiers));

    public StandInProxy(Path pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
        commands.put(CallbackProvider.COMMAND, (SimpleCommand) invocation -> {
            String[] args = invocation.arguments();
            if (args.length != 1 || !CallbackProvider.run(args[0], invocation.source())) {
                invocation.source().sendMessage(Component.text("This click has expired."));
            }
        });
    }

    public StandInServer registerServer(String name) {
        return servers.computeIfAbsent(name, StandInServer::new);
    }

    /** Loads every plug-in described on the class path, then fires ProxyInitializeEvent. */
    public void start() throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        for (URL url : Collections.list(loader.getResources("velocity-plugin.json"))) {
            JsonObject description;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                description = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = description.get("id").getAsString();
            Class<?> main;
            try {
                main = Class.forName(description.get("main").getAsString(), true, loader);
            } catch (ClassNotFoundException e) {
                throw new IOException("Plug-in " + id + " names a missing main class", e);
            }
            Object plugin = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDirectory.resolve(id));
            }).getInstance(main);
            eventManager.register(plugin, plugin);
            LOGGER.info("Loaded plug-in {}", id);
        }
        eventManager.fire(new ProxyInitializeEvent());
    }

    /** Fires ProxyShutdownEvent and lets running tasks finish. */
    public void shutdown() throws InterruptedException {
        eventManager.fire(new ProxyShutdownEvent());
        pool.shutdown();
        pool.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** A player logs in (offline-mode UUID from the name) and connects to the named server. */
    public StandInPlayer join(String username, String serverName) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, username, uuid);
        players.put(uuid, player);
        eventManager.fire(new PostLoginEvent(player));
        player.connect(servers.get(serverName));
        return player;
    }

    public void quit(StandInPlayer player) {
        eventManager.fire(new DisconnectEvent(player));
        players.remove(player.getUniqueId());
    }

    /**
     * Runs a typed command line such as "/friend add Steve" for the source; false when the proxy has
     * no such command, which a proxy passes on to the player's backend server.
     */
    public boolean dispatch(CommandSource source, String line) {
        String[] parts = split(line);
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (!(command instanceof SimpleCommand simple)) {
            return false;
        }
        SimpleCommand.Invocation invocation = invocation(source, parts);
        if (simple.hasPermission(invocation)) {
            simple.execute(invocation);
        } else {
            source.sendMessage(Component.text("You do not have permission to run this command."));
        }
        return true;
    }

    /** Tab completion of a partly typed command line; a trailing space starts a new argument. */
    public List<String> suggest(CommandSource source, String line) {
        String[] parts = split(line);
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (!(command instanceof SimpleCommand simple)) {
            return List.of();
        }
        SimpleCommand.Invocation invocation = invocation(source, parts);
        return simple.hasPermission(invocation) ? simple.suggest(invocation) : List.of();
    }

    private static String[] split(String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        return space < 0 ? new String[] {text, null} : new String[] {text.substring(0, space), text.substring(space + 1)};
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String[] parts) {
        String[] arguments = parts[1] == null ? new String[0] : parts[1].split(" ", -1);
        return new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }
        };
    }

    /** Passes a plugin message on; on a registered channel listeners may handle it first. */
    void relay(ChannelMessageSource source, ChannelMessageSink target, ChannelIdentifier identifier, byte[] data) {
        if (channels.contains(identifier)) {
            PluginMessageEvent event = eventManager.fire(new PluginMessageEvent(source, identifier, data)).join();
            if (!event.getResult().isAllowed()) {
                return;
            }
        }
        target.sendPluginMessage(identifier, data);
    }

    public Console console() {
        return console;
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username))
                .findFirst().map(Player.class::cast);
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public CommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion(VERSION);
    }

    /** The proxy console: it holds every permission and keeps what it is sent. */
    public static final class Console extends Recipient {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
