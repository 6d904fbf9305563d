// Stand-in for the Bukkit API: a YAML file read with SnakeYAML, its values found by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private final Map<?, ?> root;

    public YamlConfiguration(InputStream in) {
        Object data = new Yaml().load(in);
        root = data instanceof Map<?, ?> map ? map : Map.of();
    }

    /** The file's contents, or an empty configuration when there is no such file. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new YamlConfiguration(in);
        } catch (FileNotFoundException e) {
            return new YamlConfiguration(InputStream.nullInputStream());
        } catch (IOException e) {
            // Bukkit's loadConfiguration logs a read error and returns an empty configuration;
            // this stub throws.
            throw new UncheckedIOException(e);
        }
    }

    public Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Every element becomes text here, maps and lists too; Bukkit keeps only strings and
            // primitive wrappers.
            for (Object value : values) list.add(String.valueOf(value));
        }
        return list;
    }
}
