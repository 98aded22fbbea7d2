// Stand-in for the Paper server (a host program, not served by Maven Central): a small in-memory
// server that loads plug-ins from plugin.yml and does the host's work for them.
package standin.bukkit;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server, which becomes {@code Bukkit.getServer()}: online players, the plug-ins found as
 * plugin.yml on the class path, {@code @EventHandler} dispatch, commands, the scheduler and the
 * plugin-message channels. Messages players send go to the {@link Outbound}.
 */
public final class StandInServer implements Server {
    /** Where plugin messages sent through a player go (the proxy, in Paper). */
    public interface Outbound {
        void send(Player player, String channel, byte[] data);
    }

    private record Handler(Plugin owner, Listener listener, Method method, Class<?> eventType) {
    }

    private record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {
    }

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final Path pluginsDirectory;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>(); // in enable order
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInMessenger messenger = new StandInMessenger();
    private final Console console = new Console();
    private volatile Outbound outbound;

    private final PluginManager pluginManager = new PluginManager() {
        @Override
        public Plugin getPlugin(String name) {
            return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
        }

        @Override
        public boolean isPluginEnabled(String name) {
            Plugin plugin = getPlugin(name);
            return plugin != null && plugin.isEnabled();
        }

        @Override
        public void enablePlugin(Plugin plugin) {
            if (plugin.isEnabled()) {
                return;
            }
            ((JavaPlugin) plugin).setEnabled(true);
            LOGGER.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                disablePlugin(plugin);
            }
        }

        @Override
        public void disablePlugin(Plugin plugin) {
            if (!plugin.isEnabled()) {
                return;
            }
            ((JavaPlugin) plugin).setEnabled(false);
            LOGGER.info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
            // Only listeners and tasks are dropped here, while Bukkit also unregisters the
            // plug-in's incoming and outgoing message channels on disable.
            handlers.removeIf(handler -> handler.owner() == plugin);
            scheduler.cancelTasks(plugin);
        }

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            // Only public methods are found here, while Bukkit also takes the listener class's own
            // non-public ones. A handler with the wrong signature is skipped silently, where
            // Bukkit logs it. A disabled plug-in is not refused, where Bukkit throws.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0]));
                }
            }
        }

        @Override
        public void callEvent(Event event) {
            // Handlers run in registration order here, while Bukkit orders them by EventPriority
            // and skips cancelled events for ignoreCancelled handlers.
            for (Handler handler : handlers) {
                if (handler.eventType().isInstance(event)) {
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        handler.owner().getLogger().log(Level.SEVERE, "Could not pass event "
                                + event.getClass().getSimpleName() + " to " + handler.owner().getName(),
                                e instanceof InvocationTargetException ite ? ite.getCause() : e);
                    }
                }
            }
        }
    };

    public StandInServer(Path pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
        Bukkit.setServer(this);
    }

    /**
     * Makes every plug-in whose plugin.yml is on the class path, except those named in
     * {@code without}, and enables them so that each comes after the plug-ins it depends on.
     */
    public void loadPlugins(String... without) throws IOException {
        Set<String> left = Set.of(without);
        ClassLoader loader = getClass().getClassLoader();
        List<JavaPlugin> pending = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            PluginDescriptionFile description;
            try (InputStream in = url.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            String name = description.getName();
            if (left.contains(name) || pluginManager.getPlugin(name) != null
                    || pending.stream().anyMatch(other -> other.getName().equals(name))) {
                continue;
            }
            JavaPlugin plugin;
            try {
                plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot make the main class of " + name, e);
            }
            plugin.init(this, description, pluginsDirectory.resolve(name), url);
            pending.add(plugin);
        }
        List<JavaPlugin> order = new ArrayList<>();
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream().filter(plugin -> plugin.getDescription().getDepend().stream()
                    .allMatch(name -> order.stream().anyMatch(done -> done.getName().equals(name))))
                    .findFirst().orElse(null);
            if (next == null) {
                // Paper would not load a plug-in whose dependency is missing. The stand-in enables it
                // anyway, after the others, so that the plug-in's own check of its dependency runs.
                next = pending.get(0);
                LOGGER.warning(next.getName() + " depends on " + next.getDescription().getDepend()
                        + ", which is not all there; the stand-in enables it anyway");
            }
            pending.remove(next);
            order.add(next);
        }
        plugins.addAll(order);
        order.forEach(pluginManager::enablePlugin);
    }

    /** Disables the plug-ins in reverse order and stops the scheduler. */
    public void shutdown() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins);
        Collections.reverse(loaded);
        loaded.forEach(pluginManager::disablePlugin);
        scheduler.shutdown();
    }

    public void setOutbound(Outbound outbound) {
        this.outbound = outbound;
    }

    /** Passes a player's plugin message on to the outbound; dropped when there is none. */
    void send(Player player, String channel, byte[] data) {
        Outbound target = outbound;
        if (target != null) {
            target.send(player, channel, data.clone());
        }
    }

    public StandInPlayer join(String name, UUID uuid) {
        StandInPlayer player = new StandInPlayer(this, name, uuid);
        players.put(uuid, player);
        return player;
    }

    public void quit(StandInPlayer player) {
        players.remove(player.getUniqueId());
    }

    public Console console() {
        return console;
    }

    /** Runs a command line such as "/friendui settings" (the slash is optional). */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // The executor's result is ignored and true comes back, while Bukkit sends the command's
        // usage text when the executor returns false.
        if (command.getExecutor() != null) {
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        return true;
    }

    /** Tab completion of a partly typed command line; a trailing space starts a new empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = command(words[0]);
        if (words.length < 2 || command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
        return result == null ? List.of() : result;
    }

    /** A command declared by an enabled plug-in. */
    private PluginCommand command(String label) {
        // Namespaced labels such as plugin:command are unknown here, and when two plug-ins declare
        // one label the first in enable order takes it.
        return plugins.stream().filter(JavaPlugin::isEnabled).map(plugin -> plugin.getCommand(label))
                .filter(command -> command != null).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /** The online player of that name, else an offline one with the offline-mode UUID. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new Offline(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The holder is dropped here, while Bukkit's inventory keeps it for getHolder.
        return new StandInInventory(size, title);
    }

    /** The server console: it keeps what it is sent. */
    public static final class Console extends StandInSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
