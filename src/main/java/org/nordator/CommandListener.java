package org.nordator;

import net.dv8tion.jda.api.entities.TextChannel;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final NordatorDiscordSync plugin;

    public CommandListener(NordatorDiscordSync plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String commandChannelId = plugin.getConfig().getString("discord.command-channel-id");
        TextChannel commandChannel = plugin.getJda().getTextChannelById(commandChannelId);
        if (commandChannel != null) {
            String messageToSend = "**" + event.getPlayer().getName() + ":** " + event.getMessage();
            commandChannel.sendMessage(messageToSend).queue();
        }
    }
}
