/*
 * Answers the bot's three slash commands, /verify, /serverinfo and /2fa, each with an embed whose
 * texts come from LanguageManager in the configured language. onSlashCommandInteraction picks the
 * handler by command name. /verify makes a code that DataManager keeps for the player, together
 * with the requesting Discord id, and the in-game verify subcommand later checks that code. /2fa
 * shows the linked player's 2FA state with two buttons whose ids carry the player name. Refusals
 * go through replyError, and every reply except /serverinfo is ephemeral.
 */
package org.nordator;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SlashCommandListener extends ListenerAdapter {

    /**
     * Config, LanguageManager and language are read from the plug-in on each call, not cached
     * here, so a reload shows in the next reply.
     */
    private final NordatorDiscordSync plugin;

    public SlashCommandListener(NordatorDiscordSync plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // A command name with no case falls through and gets no reply at all.
        switch (event.getName()) {
            case "verify" -> handleVerify(event);
            case "serverinfo" -> handleServerInfo(event);
            case "2fa" -> handle2FA(event);
        }
    }

    private void handleVerify(SlashCommandInteractionEvent event) {
        // If the key is missing, getString gives null and equals is false, so the command is
        // refused in every channel.
        if (!event.getChannel().getId().equals(plugin.getConfig().getString("discord.verify-channel-id"))) {
            replyError(event, "error_verify_channel");
            return;
        }

        // Only an online player whose whole name matches is found, so "Verif" does not find
        // "Verified" and is answered as not online.
        Player player = Bukkit.getPlayerExact(event.getOption("playername").getAsString());
        if (player == null) {
            replyError(event, "embed_description_player_not_online");
            return;
        }
        if (DataManager.getPlayerVerificationStatus(player.getName())) {
            replyError(event, "embed_description_already_verified");
            return;
        }

        // The code and the pending link to the caller's Discord id are both stored, so the code
        // typed in game can be tied back to this Discord account.
        String code = DataManager.generateRandomCode();
        DataManager.setPlayerVerificationCode(player.getName(), code);
        DataManager.addPendingVerification(player.getName(), event.getUser().getId());

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player_name", player.getName());
        placeholders.put("code", code);
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(plugin.getLanguageManager().getCustomMessage("embed_title_verification_code", plugin.getLanguage()));
        embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_description_verification_code", plugin.getLanguage(), placeholders));
        embed.setColor(Color.GREEN);
        // Ephemeral, so only the caller sees the code.
        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    private void handleServerInfo(SlashCommandInteractionEvent event) {
        LanguageManager languageManager = plugin.getLanguageManager();
        String language = plugin.getLanguage();
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        String playerNames = players.stream().map(Player::getName).collect(Collectors.joining(", "));
        // Milliseconds since the JVM started.
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(languageManager.getCustomMessage("embed_title_server_info", language));
        embed.addField(languageManager.getCustomMessage("embed_field_online_players", language), String.valueOf(players.size()), true);
        // With nobody online the joined string is empty, so the localized fallback text fills the
        // field instead.
        embed.addField(languageManager.getCustomMessage("embed_field_players", language),
                playerNames.isEmpty() ? languageManager.getCustomMessage("embed_no_players_online", language) : playerNames, false);
        // Whole days, then hours mod 24 and minutes mod 60; for example 90,061,000 ms gives "1 d 1
        // h 1 m", and the leftover second is dropped.
        embed.addField(languageManager.getCustomMessage("embed_field_uptime", language), String.format("%d d %d h %d m",
                TimeUnit.MILLISECONDS.toDays(uptime), TimeUnit.MILLISECONDS.toHours(uptime) % 24, TimeUnit.MILLISECONDS.toMinutes(uptime) % 60), true);
        embed.setColor(Color.GREEN);
        embed.setFooter(languageManager.getCustomMessage("embed_footer", language));
        // Not ephemeral, so everyone in the channel sees the server info.
        event.replyEmbeds(embed.build()).queue();
    }

    private void handle2FA(SlashCommandInteractionEvent event) {
        LanguageManager languageManager = plugin.getLanguageManager();
        String language = plugin.getLanguage();
        // A null name means this Discord account has no linked player.
        String playerName = DataManager.getPlayerNameByDiscordId(event.getUser().getId());
        if (playerName == null) {
            replyError(event, "2fa_require_account_verify");
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(languageManager.getCustomMessage("embed_title_2fa", language));
        embed.setDescription(languageManager.getCustomMessage("embed_2fa_description", language));
        embed.addField(languageManager.getCustomMessage("embed_2fa_playername", language), playerName, true);
        embed.addField(languageManager.getCustomMessage("embed_2fa_discordid", language), event.getUser().getId(), true);
        embed.addField(languageManager.getCustomMessage("embed_2fa_status", language), DataManager.getPlayer2FAStatus(playerName) ? "✅" : "❌", true);
        embed.setColor(Color.YELLOW);
        embed.setFooter(languageManager.getCustomMessage("embed_footer", language));
        // The button ids "enable2fa-<name>" and "disable2fa-<name>" carry the player name the
        // button handler acts on; for player Linked they are "enable2fa-Linked" and
        // "disable2fa-Linked".
        event.replyEmbeds(embed.build())
                .addActionRow(
                        Button.success("enable2fa-" + playerName, languageManager.getCustomMessage("button_enable_2fa", language)),
                        Button.danger("disable2fa-" + playerName, languageManager.getCustomMessage("button_disable_2fa", language)))
                .setEphemeral(true)
                .queue();
    }

    /**
     * Shows the text for key under the localized error title as a red embed that only the caller
     * sees. Callers return right after, because an interaction is answered once.
     */
    private void replyError(SlashCommandInteractionEvent event, String key) {
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(plugin.getLanguageManager().getCustomMessage("embed_title_error", plugin.getLanguage()));
        embed.setDescription(plugin.getLanguageManager().getCustomMessage(key, plugin.getLanguage()));
        embed.setColor(Color.RED);
        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }
}
