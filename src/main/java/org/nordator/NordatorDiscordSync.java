/*
 * Bukkit plug-in entry point that writes the default config, builds the language manager and
 * enables the rest only if the licence check passes. Startup then requires PlaceholderAPI,
 * initializes and loads player data, starts the Discord bot with its status updater when the bot
 * comes up, and registers the message, command and join listeners and the akatroxdiscordsync
 * command. The JDA field is only filled through setJda; onDisable saves player data and shuts that
 * client down if one was set.
 */
package org.nordator;

import net.dv8tion.jda.api.JDA;

import org.bukkit.plugin.java.JavaPlugin;

public class NordatorDiscordSync extends JavaPlugin {

    public static final String PREFIX = "&8[&9DiscordSync&8] &7";
    private LanguageManager languageManager;
    private PlayerJoinListener playerJoinListener;
    private JDA jda;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Created before the licence check because the failure message is looked up through it.
        languageManager = new LanguageManager(this);

        if (!new LicenseManager(this).verifyLicense()) {
            getLogger().info(ColorUtil.color("&c" + languageManager.getCustomMessage("plugin_error_license_verification_failed", getLanguage())));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        startPlugin();
    }

    void startPlugin() {
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new NordatorPlaceholderExpansion(this).register();
            getLogger().info(ColorUtil.color("&a" + languageManager.getCustomMessage("plugin_success_placeholderapi_found", getLanguage())));
        } else {
            getLogger().info(ColorUtil.color("&c" + languageManager.getCustomMessage("plugin_error_placeholderapi_not_found", getLanguage())));
            // Without PlaceholderAPI the plug-in disables itself before any data is loaded or any
            // listener is registered.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        DataManager.initialize(this);
        DataManager.loadPlayerData();

        SlashCommandListener slashCommandListener = new SlashCommandListener(this);
        DiscordBotManager discordBotManager = new DiscordBotManager(this, slashCommandListener);
        // A failed bot start is only logged; the listeners and the command are still registered.
        if (discordBotManager.startDiscordBot()) {
            discordBotManager.startStatusUpdater();
        } else {
            getLogger().info(ColorUtil.color("&c" + languageManager.getCustomMessage("plugin_error_discord_bot_start_failed", getLanguage())));
        }

        playerJoinListener = new PlayerJoinListener(this);
        getServer().getPluginManager().registerEvents(new MessageListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandListener(this), this);
        getServer().getPluginManager().registerEvents(playerJoinListener, this);

        CommandHandler commandHandler = new CommandHandler(this);
        // The command has to be declared in plugin.yml, otherwise getCommand returns null and this
        // line throws.
        getCommand("akatroxdiscordsync").setExecutor(commandHandler);
        getCommand("akatroxdiscordsync").setTabCompleter(commandHandler);
    }

    @Override
    public void onDisable() {
        DataManager.savePlayerData();
        if (jda != null) {
            jda.shutdown();
        }
    }

    public String getLanguage() {
        // Defaults to "en" when the config has no language entry.
        return getConfig().getString("language", "en");
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public JDA getJda() {
        return jda;
    }

    public void setJda(JDA jda) {
        this.jda = jda;
    }

    public PlayerJoinListener getPlayerJoinListener() {
        return playerJoinListener;
    }
}
