// Stand-in for Bukkit's PluginDescriptionFile: a plug-in's plugin.yml (name, version, main class, commands).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile extends ConfigurationSection {

    /**
     * Unlike Bukkit, a missing name, version or main raises no InvalidDescriptionException here.
     */
    public PluginDescriptionFile(InputStream pluginYml) {
        super(new Yaml().<Map<?, ?>>load(pluginYml));
    }

    public PluginDescriptionFile(String name, String version, String main) {
        super(Map.of("name", name, "version", version, "main", main));
    }

    public String getName() {
        return getString("name");
    }

    public String getVersion() {
        return getString("version");
    }

    public String getMain() {
        return getString("main");
    }
}
