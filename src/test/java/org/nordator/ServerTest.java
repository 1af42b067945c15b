/*
 * Base class for the plug-in tests. Each test starts with a fresh server in a temporary folder,
 * CONFIG written as config.yml, and the plug-in enabled. The Discord channels and roles that
 * CONFIG names are created, and the Discord client is handed to the plug-in. Log messages from the
 * plug-in are collected in log for StartTest to check. Helpers join players, link them to Discord
 * members, and read back what a sender or a channel last received.
 */
package org.nordator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Discord;

// The plug-in loaded by the stand-in server as a real one loads it; the licence check refuses it, and each test
// begins behind the licence with startPlugin(), Discord's stand-in set with setJda.
abstract class ServerTest {

    /**
     * Channels "11" to "14" and roles "21" to "23" here are the ones start() creates and the tests
     * check.
     */
    static final String CONFIG = """
            discord:
              guild-id: '1'
              verify-channel-id: '11'
              command-channel-id: '12'
              message-channel-id: '13'
              report-channel-id: '14'
            default_sync_perm_id: '21'
            ranks:
              vip:
                id: '22'
              mvp:
                id: '23'
            boost_rewards:
              - 'give {player} emerald 5'
            2fa:
              enabled: true
            """;

    @TempDir
    File folder;
    Server server;
    NordatorDiscordSync plugin;
    final Discord discord = new Discord("1");
    final List<String> log = new ArrayList<>();
    /**
     * Keeps each record's raw message text, which StartTest compares exactly.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void setUp() throws Exception {
        start(CONFIG, true);
    }

    @AfterEach
    void tearDown() {
        plugin.getLogger().removeHandler(logHandler);
        // DataManager keeps the plug-in in a static field; clearing it keeps one test's plug-in
        // from carrying into the next.
        DataManager.plugin = null;
    }

    void load(String config, boolean placeholderApi) throws Exception {
        // Lets a test call start again for a new config; the old plug-in's log handler is removed
        // first.
        if (plugin != null) {
            tearDown();
        }
        server = new Server(folder);
        plugin = (NordatorDiscordSync) server.loadPlugins(placeholderApi);
        plugin.getDataFolder().mkdirs();
        // Written before enablePlugin so that enabling reads this config.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), config);
        plugin.getLogger().addHandler(logHandler);
        server.getPluginManager().enablePlugin(plugin);
    }

    void start(String config, boolean placeholderApi) throws Exception {
        load(config, placeholderApi);
        plugin.setEnabled(true);
        plugin.startPlugin();
        for (String channel : new String[] {"11", "12", "13", "14"}) {
            discord.channel(channel, "channel-" + channel);
        }
        discord.role("21", "Member");
        discord.role("22", "VIP");
        discord.role("23", "MVP");
        plugin.setJda(discord.jda);
    }

    Player join(String name, String... permissions) {
        Player player = new Player(name);
        player.permissions.addAll(List.of(permissions));
        server.join(player);
        return player;
    }

    // Links the player to a new Discord member as a player does: /verify on Discord, then the code in game.
    Player link(String name, String discordId, String... permissions) {
        Player player = join(name, permissions);
        player.permissions.add("akatroxdiscordsync.user");
        // The Discord name is the lower-cased player name, which the info and placeholder tests
        // expect.
        discord.member(discordId, name.toLowerCase());
        new SlashCommandListener(plugin).onSlashCommandInteraction(discord.slash("11", discordId, "verify", "playername", name));
        // Reads the code from the newest reply, the /verify answer just given.
        player.chat("/akatroxdiscordsync verify " + code(discord.replies.get(discord.replies.size() - 1).embeds.get(0).getDescription()));
        return player;
    }

    static String code(String description) {
        // Takes the first six digits set in bold, as in "**123456**"; with no match the result is
        // "" and the verify subcommand gets an empty code.
        Matcher matcher = Pattern.compile("\\*\\*(\\d{6})\\*\\*").matcher(description);
        return matcher.find() ? matcher.group(1) : "";
    }

    String message(String key) {
        // Builds the text the way the plug-in sends it: prefix plus the language text, with &
        // codes turned into § codes.
        return ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage(key));
    }

    static String last(CommandSender sender) {
        // The sender needs at least one message, or the index -1 throws.
        return sender.messages.get(sender.messages.size() - 1);
    }

    List<Discord.Sent> sent(String channelId) {
        // A channel with nothing sent gives an empty list instead of null.
        return discord.messages.getOrDefault(channelId, List.of());
    }
}
