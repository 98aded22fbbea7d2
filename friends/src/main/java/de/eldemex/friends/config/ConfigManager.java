/*
 * Loads config.yml through SnakeYAML into a map, and answers typed lookups and message, alias and
 * prefix lookups from it. load replaces the whole map in one volatile write, so a reader sees
 * either the old map or the new one, never a half-loaded one. When loading fails, the previous map
 * stays, which before any success is empty. Setting getters fall back to the given default on
 * missing values, and the int getter also on unparsable ones. Message, alias and prefix text comes
 * from nested sections, with & colour codes turned into § codes.
 */
package de.eldemex.friends.config;

import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads config.yml from the data directory: settings at the top level, and the sections
 * messages, server_aliases and prefixes.
 */
public class ConfigManager {
    /**
     * Matches & followed by one of 0–9, a–f, k–o or r, in either case; other pairs such as "&z"
     * stay as they are.
     */
    private static final Pattern COLOR_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private final Path dataDirectory;
    private final Logger logger;
    private volatile Map<String, Object> config = Map.of();

    public ConfigManager(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    /** Writes the bundled config on first start, then (re-)reads the file. */
    public void load() {
        Path file = dataDirectory.resolve("config.yml");
        try {
            // The bundled file is copied only when none exists, so a user's edits are never
            // overwritten.
            if (Files.notExists(file)) {
                Files.createDirectories(dataDirectory);
                try (InputStream defaults = ConfigManager.class.getResourceAsStream("/config.yml")) {
                    Files.copy(defaults, file);
                }
            }
            try (Reader reader = Files.newBufferedReader(file)) {
                Map<String, Object> loaded = new Yaml().load(reader);
                // An empty file loads as null and becomes an empty map.
                config = loaded != null ? loaded : Map.of();
            }
        } catch (IOException | YAMLException e) {
            // The previous map is left in place, so lookups keep returning the last good values or
            // defaults.
            logger.error("Failed to load config.yml", e);
        }
    }

    public String getSetting(String key, String defaultValue) {
        Object value = config.get(key);
        // Any non-null value is returned as text; for example, the number 5 gives "5".
        return value != null ? String.valueOf(value) : defaultValue;
    }

    public int getSetting(String key, int defaultValue) {
        Object value = config.get(key);
        // YAML numbers arrive as Number; 2.7 gives 2 through intValue. Other values are trimmed
        // and parsed, so " 12 " gives 12 and "abc" gives the default.
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value != null ? Integer.parseInt(value.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getSetting(String key, boolean defaultValue) {
        Object value = config.get(key);
        // parseBoolean is true only for "true", ignoring case; any other non-null value gives
        // false, not the default.
        return value != null ? Boolean.parseBoolean(String.valueOf(value)) : defaultValue;
    }

    public String getMessage(String key) {
        return getMessage(key, Map.of());
    }

    /** The message with its {name} placeholders filled, then & colour codes; null when missing. */
    public String getMessage(String key, Map<String, String> replacements) {
        Object raw = section("messages").get(key);
        if (raw == null) {
            return null;
        }
        String text = String.valueOf(raw);
        // Example: "{player} joined" with player=Bob gives "Bob joined"; colour codes are
        // converted only after all replacements.
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            text = text.replace("{" + replacement.getKey() + "}", replacement.getValue());
        }
        return colorize(text);
    }

    public Component getMessageComponent(String key, Map<String, String> replacements) {
        String text = getMessage(key, replacements);
        // Reads § codes into component styles; a missing message stays null.
        return text != null ? LegacyComponentSerializer.legacySection().deserialize(text) : null;
    }

    public String getServerDisplayName(String serverName) {
        Object alias = section("server_aliases").get(serverName);
        // A server without an alias keeps its own name, uncoloured.
        return alias != null ? colorize(String.valueOf(alias)) : serverName;
    }

    public String getPlayerPrefix(Player player) {
        // The first entry whose key the player holds as a permission wins, in the section's
        // iteration order; "" when none match.
        for (Map.Entry<String, Object> prefix : section("prefixes").entrySet()) {
            if (player.hasPermission(prefix.getKey())) {
                return colorize(String.valueOf(prefix.getValue()));
            }
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String name) {
        Object section = config.get(name);
        // A missing or non-map section reads as empty, so lookups return null or defaults instead
        // of failing.
        return section instanceof Map ? (Map<String, Object>) section : Map.of();
    }

    private static String colorize(String text) {
        // $1 keeps the code character: "&aHi" becomes "§aHi".
        return COLOR_CODE.matcher(text).replaceAll("§$1");
    }
}
