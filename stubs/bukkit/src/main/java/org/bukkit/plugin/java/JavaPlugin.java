// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/** A plug-in's main class; the server makes it with the no-argument constructor, then calls init. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private Path dataFolder;
    private URL descriptionUrl;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    /**
     * Stand-in hook for the server: the description, the data folder, and the URL of the plugin.yml,
     * whose class-path root (jar or directory) holds the plug-in's resources.
     */
    public final void init(Server server, PluginDescriptionFile description, Path dataFolder, URL descriptionUrl) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.descriptionUrl = descriptionUrl;
        this.logger = Logger.getLogger(description.getName());
        description.getCommands().keySet().forEach(name ->
                commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name)));
    }

    /** Stand-in hook for the plug-in manager, which flips it around onEnable and onDisable. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    /** A command declared in this plug-in's plugin.yml, else null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A resource beside this plug-in's own plugin.yml, or null when there is none. */
    public InputStream getResource(String filename) {
        try {
            return new URL(descriptionUrl, filename).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies the bundled config.yml into the data folder unless a file is there already. */
    public void saveDefaultConfig() {
        Path target = dataFolder.resolve("config.yml");
        if (Files.exists(target)) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder);
            Files.copy(in, target);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save config.yml to " + target, e);
        }
    }

    /** The data folder's config.yml, read once; empty when it is missing or unreadable (logged). */
    public FileConfiguration getConfig() {
        // Unlike Bukkit, the bundled config.yml is never set as defaults, so a key absent from the
        // data folder's file gives the caller's default.
        if (config == null) {
            Path file = dataFolder.resolve("config.yml");
            Object yaml = null;
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    yaml = new Yaml().load(reader);
                } catch (IOException | RuntimeException e) {
                    logger.log(Level.SEVERE, "Cannot load " + file, e);
                }
            }
            config = new FileConfiguration(yaml instanceof Map<?, ?> map ? map : null);
        }
        return config;
    }
}
