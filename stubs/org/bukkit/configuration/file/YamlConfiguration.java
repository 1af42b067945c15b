// Stand-in for Bukkit's YamlConfiguration: loads a YAML file or stream with SnakeYAML; a missing file is empty.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration(InputStream in) {
        super(new Yaml().<Map<?, ?>>load(in));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        // Unlike Bukkit, nothing is logged, and bad YAML throws.
        try (InputStream in = new FileInputStream(file)) {
            return new YamlConfiguration(in);
        } catch (IOException e) {
            return new YamlConfiguration(InputStream.nullInputStream());
        }
    }
}
