/*
 * Runs the Discord side of the plugin: it logs a bot in from the plugin config, answers chat
 * commands and 2FA buttons, and pushes Minecraft state (online count, rank roles, reports, login
 * approvals) to Discord. startDiscordBot must run first because it builds the JDA client, hands it
 * to the plugin and sets this object's jda field; startStatusUpdater depends on that field. The
 * static helpers reach Discord through plugin.getJda() instead of this field. Button presses from
 * a 2FA login request come back as component IDs of the form "action-playerName", which
 * onButtonInteraction splits to pick the player and the action.
 */
package org.nordator;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageChannel;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.MemberCachePolicy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Used both as a start-up helper and, through a second instance built in startDiscordBot, as the
 * JDA listener for text messages and button clicks.
 */
public class DiscordBotManager extends ListenerAdapter {

    private final NordatorDiscordSync plugin;
    private final SlashCommandListener slashCommandListener;
    /**
     * Message IDs whose buttons have already been handled; entries are added and never removed, so
     * each message acts at most once for the life of the listener instance.
     */
    private final Map<String, Boolean> processedButtons = new HashMap<>();
    /**
     * Assigned only by startDiscordBot; stays null on the instance registered as listener.
     */
    private JDA jda;

    public DiscordBotManager(NordatorDiscordSync plugin, SlashCommandListener slashCommandListener) {
        this.plugin = plugin;
        this.slashCommandListener = slashCommandListener;
    }

    /**
     * Returns false without connecting when the token is absent or empty, and false after logging
     * when any step of the login throws; true only after the client is ready and the slash
     * commands are queued.
     */
    public boolean startDiscordBot() {
        FileConfiguration config = plugin.getConfig();
        String token = config.getString("discord.token");
        String status = config.getString("discord.status", "online");

        if (token == null || token.isEmpty()) {
            plugin.getLogger().info(ColorUtil.color("&cDiscord bot token is missing or empty in the configuration. Please provide a valid token."));
            return false;
        }

        try {
            // GUILD_MEMBERS together with the ALL cache policy keeps guild members cached, and
            // GUILD_MESSAGES lets onMessageReceived see guild chat; the listener added last is a
            // fresh instance, so its processedButtons map is not shared with this one.
            JDABuilder builder = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.GUILD_MESSAGES)
                    .setMemberCachePolicy(MemberCachePolicy.ALL)
                    .addEventListeners(slashCommandListener)
                    .addEventListeners(new DiscordBotManager(plugin, slashCommandListener));

            // Matching is case-insensitive, so "DND" gives DO_NOT_DISTURB; any unrecognised value,
            // like the "online" default, falls through to ONLINE.
            switch (status.toLowerCase()) {
                case "idle" -> builder.setStatus(OnlineStatus.IDLE);
                case "dnd" -> builder.setStatus(OnlineStatus.DO_NOT_DISTURB);
                case "invisible" -> builder.setStatus(OnlineStatus.INVISIBLE);
                case "offline" -> builder.setStatus(OnlineStatus.OFFLINE);
                default -> builder.setStatus(OnlineStatus.ONLINE);
            }

            jda = builder.build();
            plugin.setJda(jda);
            // Blocks the calling thread until the gateway is ready, so the presence update and
            // command registration below act on a connected client; an interrupt here lands in the
            // catch block.
            jda.awaitReady();

            // Doğru durum mesajını ayarlamak için çağırın
            updateStatusMessage();

            // Replaces the bot's global slash commands with these three; queue() sends the request
            // asynchronously, so success is logged before Discord confirms it.
            jda.updateCommands().addCommands(
                    Commands.slash("verify", "Verify a player")
                            .addOptions(new OptionData(OptionType.STRING, "playername", "The name of the player to verify", true)),
                    Commands.slash("serverinfo", "Get the Minecraft server information"),
                    Commands.slash("2fa", "Manage 2FA settings")
            ).queue();

            plugin.getLogger().info(ColorUtil.color("&aDiscord bot connection successful, welcome!"));
            return true;
        } catch (Exception e) {
            plugin.getLogger().info(ColorUtil.color("&cException occurred while starting the Discord bot" + e.toString()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the template each call, so edits to the config show up on the next tick of the
     * updater; requires jda to be set.
     */
    private void updateStatusMessage() {
        FileConfiguration config = plugin.getConfig();
        String statusMessage = config.getString("discord.status-message", "by exampledev");

        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        // Every "{online}" is replaced with the current count, e.g. "{online} players" with 12
        // players online becomes "12 players".
        statusMessage = statusMessage.replace("{online}", String.valueOf(onlinePlayers));

        jda.getPresence().setActivity(Activity.playing(statusMessage));
    }

    /**
     * Call only after startDiscordBot has succeeded, since each run uses the jda field.
     */
    public void startStatusUpdater() {
        // Delay 0 runs the first update on the next server tick; the period of 60 * 20 ticks is
        // 1200 ticks, one minute at 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                updateStatusMessage();
            }
        }.runTaskTimer(plugin, 0, 60 * 20); // 1 dakika aralıklarla çalıştır
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignoring bot authors keeps the bot from replying to its own embeds or to other bots.
        if (event.getAuthor().isBot()) return;

        String message = event.getMessage().getContentRaw();

        // The whole raw message must equal a trigger ignoring case, so "!IP" works but "!ip
        // please" does not.
        if (message.equalsIgnoreCase("!ip") || message.equalsIgnoreCase("!sunucuip") || message.equalsIgnoreCase("!serverip")) {
            MessageChannel channel = event.getChannel();
            sendIpEmbed(channel);
        } else if (message.equalsIgnoreCase("!site")|| message.equalsIgnoreCase("!website")) {
            MessageChannel channel = event.getChannel();
            sendSiteEmbed(channel);
        }
    }

    private void sendIpEmbed(MessageChannel channel) {
        // The language fallback is used only when the "server-ip" key is absent; it is still
        // looked up on every call.
        String serverIp = plugin.getConfig().getString("server-ip", plugin.getLanguageManager().getCustomMessage("embed_ip_command_server_ip_not_found", plugin.getLanguage()));

        String language = plugin.getLanguage();
        LanguageManager languageManager = plugin.getLanguageManager();

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(languageManager.getCustomMessage("embed_ip_command_server_ip_title", language));
        // Turns the two-character sequence backslash-n from the config into a real line break,
        // letting one config line hold a multi-line description.
        embed.setDescription(serverIp.replace("\\n", "\n"));
        embed.setColor(Color.RED);
        embed.setFooter(languageManager.getCustomMessage("embed_footer", language));

        channel.sendMessageEmbeds(embed.build()).queue();
    }

    /**
     * Same layout as sendIpEmbed, with "website-url" and the site message keys.
     */
    private void sendSiteEmbed(MessageChannel channel) {
        String websiteUrl = plugin.getConfig().getString("website-url", plugin.getLanguageManager().getCustomMessage("embed_site_command_site_not_found", plugin.getLanguage()));

        String language = plugin.getLanguage();
        LanguageManager languageManager = plugin.getLanguageManager();

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(languageManager.getCustomMessage("embed_site_command_site_title", language));
        embed.setDescription(websiteUrl.replace("\\n", "\n"));
        embed.setColor(Color.RED);
        embed.setFooter(languageManager.getCustomMessage("embed_footer", language));

        channel.sendMessageEmbeds(embed.build()).queue();
    }

    /**
     * Syncs a linked player's Discord roles from their permissions. It stops early, logging why,
     * when the guild, the "ranks" section or the member cannot be found. Role changes are queued,
     * and only their outcomes are logged.
     */
    public static void discordUpdate(Player player, String discordUserId, String guildId, NordatorDiscordSync plugin) {
        Guild guild = plugin.getJda().getGuildById(guildId);
        if (guild == null) {
            System.out.println("Guild not found: " + guildId);
            return;
        }

        FileConfiguration config = plugin.getConfig();
        ConfigurationSection ranksSection = config.getConfigurationSection("ranks");
        if (ranksSection == null) {
            System.out.println("Ranks section not found in config");
            return;
        }

        // complete() blocks the calling thread until Discord answers; unknown member or user
        // errors become null and end the method below, while other errors are thrown to the
        // caller.
        Member member = guild.retrieveMemberById(discordUserId).onErrorMap(ErrorResponse.test(ErrorResponse.UNKNOWN_MEMBER, ErrorResponse.UNKNOWN_USER), error -> null).complete();
        if (member == null) {
            System.out.println("Member not found: " + discordUserId);
            return;
        }

        // Default role ID'yi al ve atama işlemini yap
        String defaultRoleId = plugin.getConfig().getString("default_sync_perm_id");
        // The default role is only ever added here and never removed, whatever the player's
        // permissions.
        if (defaultRoleId != null) {
            Role defaultRole = guild.getRoleById(defaultRoleId);
            if (defaultRole != null) {
                guild.addRoleToMember(member, defaultRole).queue(
                        success -> System.out.println("Default role " + defaultRole.getName() + " assigned to " + player.getName()),
                        error -> System.out.println("Failed to assign default role: " + error)
                );
            } else {
                System.out.println("Default role not found: " + defaultRoleId);
            }
        } else {
            System.out.println("Default role ID not found in config.");
        }

        // Diğer rolleri atama işlemi
        Set<String> ranks = ranksSection.getKeys(false);
        for (String rank : ranks) {
            // For a key "vip", a player holding akatroxdiscordsync.vip gets the role with
            // ranks.vip.id, and a player without it has that role removed, so roles follow
            // permissions both ways.
            String permission = "akatroxdiscordsync." + rank;
            ConfigurationSection rankSection = ranksSection.getConfigurationSection(rank);
            if (rankSection != null) {
                String roleId = rankSection.getString("id");

                if (roleId != null) {
                    Role role = guild.getRoleById(roleId);
                    if (role != null) {
                        if (DataManager.hasPermission(player, permission)) {
                            guild.addRoleToMember(member, role).queue(
                                    success -> System.out.println("Role " + role.getName() + " assigned to " + player.getName()),
                                    error -> System.out.println("Failed to assign role: " + error)
                            );
                        } else {
                            guild.removeRoleFromMember(member, role).queue(
                                    success -> System.out.println("Role " + role.getName() + " removed from " + player.getName()),
                                    error -> System.out.println("Failed to remove role: " + error)
                            );
                        }
                    } else {
                        System.out.println("Role not found: " + roleId);
                    }
                } else {
                    System.out.println("Role ID for group " + rank + " not found in config.");
                }
            } else {
                System.out.println("No configuration found for group: " + rank);
            }
        }
    }


    /**
     * Asks the linked Discord user to approve a login by DM. The player gets a chat message and
     * nothing is sent when no Discord ID is stored, the configured guild is missing, or the member
     * cannot be fetched.
     */
    public static void send2FARequest(Player player, NordatorDiscordSync plugin) {
        String discordUserId = DataManager.getPlayerDiscordId(player.getName());

        if (discordUserId == null) {
            player.sendMessage("2FA is not enabled for your account.");
            return;
        }

        Guild guild = plugin.getJda().getGuildById(plugin.getConfig().getString("discord.guild-id"));
        if (guild == null) {
            player.sendMessage("Discord guild not found.");
            return;
        }

        // Blocking fetch like in discordUpdate; unknown member or user errors become null.
        Member member = guild.retrieveMemberById(discordUserId).onErrorMap(ErrorResponse.test(ErrorResponse.UNKNOWN_MEMBER, ErrorResponse.UNKNOWN_USER), error -> null).complete();
        if (member == null) {
            player.sendMessage("Discord user not found.");
            return;
        }

        // Placeholder'ları işleyin
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player_name", player.getName());
        // Fills the player_name and ip_address placeholders of the verification description so the
        // user can see which login is asking.
        placeholders.put("ip_address", player.getAddress().getAddress().getHostAddress());

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(plugin.getLanguageManager().getCustomMessage("embed_login_verification_title", plugin.getLanguage()));
        embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_login_verification_description", plugin.getLanguage(), placeholders));
        embed.setColor(Color.YELLOW);
        embed.setFooter(plugin.getLanguageManager().getCustomMessage("embed_footer", plugin.getLanguage()));

        // The DM channel is opened asynchronously and the embed is sent from its callback; the
        // button IDs "approve-<name>" and "reject-<name>" are what onButtonInteraction later
        // splits on "-".
        member.getUser().openPrivateChannel().queue(channel ->
                channel.sendMessageEmbeds(embed.build())
                        .setActionRows(ActionRow.of(
                                Button.primary("approve-" + player.getName(), plugin.getLanguageManager().getCustomMessage("button_approve", plugin.getLanguage())),
                                Button.danger("reject-" + player.getName(), plugin.getLanguageManager().getCustomMessage("button_reject", plugin.getLanguage()))
                        )).queue()
        );
    }


    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // An ID without "-" gives fewer than two parts and is ignored without a reply; parts after
        // the second are ignored.
        String[] componentId = event.getComponentId().split("-");
        if (componentId.length < 2) return;

        String action = componentId[0];
        String playerName = componentId[1];
        // Requires the exact name of a player who is online now, since all actions below act on a
        // live Player.
        Player player = Bukkit.getPlayerExact(playerName);

        // Eğer oyuncu null ise, embed mesajı gönder
        if (player == null) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_description_player_not_online", plugin.getLanguage()));
            embed.setColor(Color.RED);
            // The notice is public and is deleted two seconds after the reply is posted.
            event.replyEmbeds(embed.build())
                    .setEphemeral(false)
                    .queue(interactionHook ->
                            interactionHook.deleteOriginal().queueAfter(2, TimeUnit.SECONDS));
            return;
        }

        // Her mesaj ID'si için işlem yapılıp yapılmadığını kontrol et
        String messageId = event.getMessageId();
        // A second click on any button of an already handled message only gets the "please wait"
        // reply, so approve and reject cannot both act.
        if (processedButtons.containsKey(messageId)) {
            EmbedBuilder embed = new EmbedBuilder();
            embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_please_wait", plugin.getLanguage()));
            embed.setColor(Color.RED);
            event.replyEmbeds(embed.build())
                    .setEphemeral(false)
                    .queue(interactionHook ->
                            interactionHook.deleteOriginal().queueAfter(2, TimeUnit.SECONDS));
            return;
        }

        // Mesaj ID'sini işlenmiş olarak işaretle
        processedButtons.put(messageId, true);

        if (action.equals("approve")) {
            // Bukkit work is handed to the main server thread with runTask, while the Discord
            // reply is sent right away from the event thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    plugin.getPlayerJoinListener().verifyPlayer(player);
                }
            }.runTask(plugin);
            EmbedBuilder embed = new EmbedBuilder();
            embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_2fa_login_successful", plugin.getLanguage()));
            embed.setColor(Color.GREEN);
            event.replyEmbeds(embed.build())
                    .setEphemeral(false)
                    .queue();

        } else if (action.equals("reject")) {
            // Kicking a player is done on the main thread, like verification above.
            new BukkitRunnable() {
                @Override
                public void run() {
                    player.kickPlayer(plugin.getLanguageManager().getMessage("2fa_deny_login_access"));
                }
            }.runTask(plugin);
            EmbedBuilder embed = new EmbedBuilder();
            embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_2fa_login_deny", plugin.getLanguage()));
            embed.setColor(Color.RED);
            event.replyEmbeds(embed.build())
                    .setEphemeral(false)
                    .queue();
        } else if (action.equals("enable2fa")) {
            // Stores the new 2FA setting, then kicks the player so it takes effect on rejoin; here
            // the reply is sent from inside the main-thread task, after the kick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    DataManager.setPlayer2FAStatus(playerName, true);
                    player.kickPlayer(plugin.getLanguageManager().getMessage("2fa_kick_player_enable2fa"));
                    EmbedBuilder embed = new EmbedBuilder();
                    embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_2fa_2fa_activated", plugin.getLanguage()));
                    embed.setColor(Color.GREEN);
                    event.replyEmbeds(embed.build())
                            .setEphemeral(false)
                            .queue(interactionHook ->
                                    interactionHook.deleteOriginal().queueAfter(2, TimeUnit.SECONDS));
                }
            }.runTask(plugin);
        } else if (action.equals("disable2fa")) {
            // Mirrors enable2fa with the flag set to false and the deactivated message.
            new BukkitRunnable() {
                @Override
                public void run() {
                    DataManager.setPlayer2FAStatus(playerName, false);
                    player.kickPlayer(plugin.getLanguageManager().getMessage("2fa_kick_player_disable2fa"));
                    EmbedBuilder embed = new EmbedBuilder();
                    embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_2fa_2fa_deactivated", plugin.getLanguage()));
                    embed.setColor(Color.GREEN);
                    event.replyEmbeds(embed.build())
                            .setEphemeral(false)
                            .queue(interactionHook ->
                                    interactionHook.deleteOriginal().queueAfter(2, TimeUnit.SECONDS));
                }
            }.runTask(plugin);
        }
    }

    /**
     * Posts a player report to the configured text channel; when that channel cannot be resolved
     * it logs and sends nothing.
     */
    public static void sendReport(Player reporter, String reportedPlayer, String reason, NordatorDiscordSync plugin) {
        FileConfiguration config = plugin.getConfig();
        String reportChannelId = config.getString("discord.report-channel-id");

        TextChannel reportChannel = plugin.getJda().getTextChannelById(reportChannelId);
        if (reportChannel == null) {
            System.out.println("Report channel not found: " + reportChannelId);
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(plugin.getLanguageManager().getCustomMessage("embed_report_title", plugin.getLanguage()));

        // Placeholder'ları işleyin
        Map<String, String> placeholders = new HashMap<>();
        // Fills the player_name, reason and reporter placeholders used by the embed_report_info
        // message.
        placeholders.put("player_name", reportedPlayer);
        placeholders.put("reason", reason);
        placeholders.put("reporter", reporter.getName());

        embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_report_info", plugin.getLanguage(), placeholders));
        embed.setColor(Color.RED);
        embed.setFooter(plugin.getLanguageManager().getCustomMessage("embed_footer", plugin.getLanguage()));
        reportChannel.sendMessageEmbeds(embed.build()).queue();
    }
}
