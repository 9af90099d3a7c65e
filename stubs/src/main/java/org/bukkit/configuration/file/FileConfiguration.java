// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file read into nested maps; dotted paths reach into its sections. */
public class FileConfiguration {

    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) {
        this.root = root == null ? Map.of() : root;
    }

    /** Reads the file; an absent file gives an empty configuration. */
    public static FileConfiguration load(File file) {
        if (!file.isFile()) {
            return new FileConfiguration(null);
        }
        try {
            return new FileConfiguration(new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(key);
        }
        return node;
    }
}
