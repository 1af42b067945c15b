// Stand-in for a Bukkit server (Minecraft itself is not rebuilt): its plugins folder, online players, the console,
// the commands that no plug-in handles, and a scheduler that the caller advances tick by tick.
// main() runs the README's example: the licence stand-in, PlaceholderAPI and LuckPerms, then the plug-in.
package org.bukkit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import standin.LicenseServer;
import standin.LuckPermsPlugin;

public class Server {

    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final List<Player> players = new ArrayList<>();
    private final CommandSender console = new CommandSender("CONSOLE", true);
    public final List<String> consoleCommands = new ArrayList<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long currentTick;

    public Server(File folder) {
        pluginsFolder = new File(folder, "plugins");
        Bukkit.setServer(this);
    }

    // Loads and enables PlaceholderAPI (when asked) and LuckPerms, then loads the plug-in that plugin.yml names.
    public JavaPlugin loadPlugins(boolean placeholderApi) throws Exception {
        if (placeholderApi) {
            pluginManager.enablePlugin(pluginManager.loadPlugin(new PluginDescriptionFile("PlaceholderAPI", "2.11", PlaceholderAPIPlugin.class.getName())));
        }
        pluginManager.enablePlugin(pluginManager.loadPlugin(new PluginDescriptionFile("LuckPerms", "5.4", LuckPermsPlugin.class.getName())));
        return pluginManager.loadPlugin(new PluginDescriptionFile(Server.class.getClassLoader().getResourceAsStream("plugin.yml")));
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Returns the live, mutable list, whereas Bukkit's server hands out an unmodifiable view.
     */
    public List<Player> getOnlinePlayers() {
        return players;
    }

    // The player with this name, else the online player with the shortest name that begins with it.
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : players.stream().filter(player -> player.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(player -> player.getName().length())).orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * A command that no plug-in declared is only recorded in consoleCommands, and the sender gets
     * no unknown-command message as on Bukkit.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = pluginManager.getCommand(words[0]);
        if (command == null) {
            consoleCommands.add(commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void join(Player player) {
        player.kickReason = null;
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /**
     * Scheduling the same runnable again replaces its entry, and a period of 0 means it runs once,
     * whereas Bukkit repeats a zero-period timer every tick.
     */
    public void schedule(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + delay, period});
    }

    /**
     * Tasks run only when the caller advances ticks, in the order they were first scheduled.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
                if (task.getValue()[0] <= currentTick) {
                    if (task.getValue()[1] > 0) {
                        task.getValue()[0] += task.getValue()[1];
                    } else {
                        tasks.remove(task.getKey());
                    }
                    task.getKey().run();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer licenseServer = LicenseServer.start();
        JavaPlugin plugin = new Server(new File("run")).loadPlugins(true);
        plugin.getDataFolder().mkdirs();
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "licenseServerUrl: http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/verify\n"
                + "discordId: '100000000000000001'\nlicenseKey: EXAMPLE-KEY\ndiscord:\n  token: ''\n");
        plugin.getServer().getPluginManager().enablePlugin(plugin);
        System.out.println(plugin.getName() + " enabled: " + plugin.isEnabled());
        licenseServer.stop(0);
    }
}
