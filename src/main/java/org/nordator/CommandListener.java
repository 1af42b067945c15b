/*
 * Copies each player command that is not cancelled into the Discord channel set by
 * discord.command-channel-id, as a bold player name followed by the command text. If that channel
 * is not found, nothing is sent.
 */
package org.nordator;

import java.util.Collections;

import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.utils.MarkdownSanitizer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final NordatorDiscordSync plugin;

    public CommandListener(NordatorDiscordSync plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority with ignoreCancelled means the listener sees the final outcome of other
     * handlers and skips any command they cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String commandChannelId = plugin.getConfig().getString("discord.command-channel-id");
        TextChannel commandChannel = plugin.getJda().getTextChannelById(commandChannelId);
        if (commandChannel != null) {
            String messageToSend = "**" + MarkdownSanitizer.escape(event.getPlayer().getName()) + ":** " + MarkdownSanitizer.escape(event.getMessage());
            // An empty allowed-mentions list keeps any @ text in a command from pinging Discord
            // users or roles.
            commandChannel.sendMessage(messageToSend).allowedMentions(Collections.emptyList()).queue();
        }
    }
}
