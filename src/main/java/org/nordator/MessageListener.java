/*
 * Relays each uncancelled in-game chat line to the Discord channel named by
 * discord.message-channel-id, with Markdown escaped and mentions disabled.
 */
package org.nordator;

import java.util.Collections;

import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.utils.MarkdownSanitizer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class MessageListener implements Listener {
    private final NordatorDiscordSync plugin;

    public MessageListener(NordatorDiscordSync plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority with ignoreCancelled means this runs after other handlers and skips chat
     * they cancelled, such as players still waiting on 2FA.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // The channel is looked up on every message, so a config change takes effect without a
        // restart. An unknown id gives null, and nothing is sent.
        String messageChannelId = plugin.getConfig().getString("discord.message-channel-id");
        TextChannel messageChannel = plugin.getJda().getTextChannelById(messageChannelId);

        if (messageChannel != null) {
            String messageToSend = "**" + MarkdownSanitizer.escape(event.getPlayer().getName()) + ":** "
                    + MarkdownSanitizer.escape(event.getMessage());
            // With no allowed mentions, text like @everyone in chat is posted without pinging
            // anyone.
            messageChannel.sendMessage(messageToSend).allowedMentions(Collections.emptyList()).queue();
        }
    }
}
