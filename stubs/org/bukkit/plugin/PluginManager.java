// Stand-in for Bukkit's PluginManager: loads plug-ins from their description, enables and disables them, finds them
// by name, keeps their commands, and calls the @EventHandler methods of registered listeners by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public JavaPlugin loadPlugin(PluginDescriptionFile description) throws ReflectiveOperationException {
        // Builds the main class from the classpath rather than from a plug-in jar.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description);
        plugins.put(description.getName(), plugin);
        ConfigurationSection pluginCommands = description.getConfigurationSection("commands");
        if (pluginCommands != null) {
            pluginCommands.getKeys(false).forEach(name -> commands.put(name, new Command(name)));
        }
        return plugin;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            plugin.setEnabled(true);
            // Exceptions from onEnable reach the caller here, whereas Bukkit logs them instead.
            plugin.onEnable();
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            // Only the plug-in's listeners are dropped, whereas Bukkit also cancels its scheduled
            // tasks.
            plugin.setEnabled(false);
            plugin.onDisable();
            listeners.values().removeIf(plugin::equals);
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.put(listener, plugin);
    }

    public void callEvent(PlayerEvent event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Listener listener : listeners.keySet().toArray(new Listener[0])) {
                for (Method method : listener.getClass().getMethods()) {
                    EventHandler handler = method.getAnnotation(EventHandler.class);
                    if (handler != null && handler.priority() == priority && !(handler.ignoreCancelled() && event.isCancelled())
                            && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            // A throwing handler stops the event here, whereas Bukkit logs the
                            // error and calls the remaining listeners.
                            method.invoke(listener, event);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                        }
                    }
                }
            }
        }
    }
}
