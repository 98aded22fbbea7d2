// Stand-in for the Bukkit API (Paper is not served by Maven Central): only what this project calls.
package org.bukkit.configuration.file;

import java.util.Map;

/** A loaded YAML file, read by dotted path such as {@code ui.list.title}. */
public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) {
        this.root = root == null ? Map.of() : root;
    }

    public Object get(String path, Object def) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return def;
            }
            node = map.get(key);
        }
        return node == null ? def : node;
    }

    public String getString(String path, String def) {
        Object value = get(path, null);
        return value == null || value instanceof Map || value instanceof Iterable ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }
}
