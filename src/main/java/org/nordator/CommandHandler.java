/*
 * Runs the in-game command akatroxdiscordsync, routing on its first argument to five subcommands:
 * verify, reload, info, report and claimboost. Verify checks a code through DataManager, then
 * syncs the player on Discord, stores the link and posts an embed to the configured verify
 * channel. Info looks up the linked Discord member, and report forwards a complaint to Discord at
 * most once per ten minutes per player name. Claimboost runs configured console commands once
 * every seven days for linked boosters. The lastReportTime map is the only state held between
 * calls, and tab completion suggests subcommands and, for report, online player names.
 */
package org.nordator;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.requests.ErrorResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor, TabCompleter {

    private final NordatorDiscordSync plugin;
    /**
     * Maps a player name to the millisecond time of that player's last sent report; it lives only
     * in this instance's memory.
     */
    private final Map<String, Long> lastReportTime;

    public CommandHandler(NordatorDiscordSync plugin) {
        this.plugin = plugin;
        this.lastReportTime = new HashMap<>();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each subcommand needs a Player for permissions and names, so console senders get only
        // the only_game_command message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("only_game_command")));
            return true;
        }

        Player player = (Player) sender;
        // Any other command name falls through to return false, which Bukkit treats as a usage
        // failure.
        if (command.getName().equalsIgnoreCase("akatroxdiscordsync")) {
            if (args.length == 0) {
                sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX+"/akatroxdiscordsync <verify|reload|info|report|claimboost>"));
                return true;
            }
            switch (args[0].toLowerCase()) {
                case "verify":
                    if (!player.hasPermission("akatroxdiscordsync.user")) {
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("no_permission")));
                        return true;
                    }
                    // Exactly one argument must follow verify; both "verify" alone and "verify a
                    // b" get the usage message.
                    if (args.length != 2) {
                        sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("verify_command_usage")));
                        return true;
                    }
                    String code = args[1];
                    if (DataManager.validateCode(player, code)) {
                        sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("verification_success")));
                        // The Discord ID returned here drives every later step; if it is null, the
                        // player gets the success message but no Discord sync, storage or embed
                        // follows.
                        String discordUserId = DataManager.removePendingVerification(player.getName());
                        System.out.println("Discord User ID after validation for player " + player.getName() + ": " + discordUserId); // Debug mesajı
                        if (discordUserId != null) {
                            // The Discord-side update runs before the link is stored with its flag
                            // set to true, both using the guild ID from discord.guild-id.
                            DiscordBotManager.discordUpdate(player, discordUserId, plugin.getConfig().getString("discord.guild-id"), plugin);
                            DataManager.storePlayerData(player.getName(), discordUserId, true);
                            String verifyChannelId = plugin.getConfig().getString("discord.verify-channel-id");
                            System.out.println("Verify Channel ID: " + verifyChannelId);
                            TextChannel verifyChannel = plugin.getJda().getTextChannelById(verifyChannelId);
                            if (verifyChannel != null) {
                                System.out.println("Verify Channel Found: " + verifyChannel.getName());
                                Map<String, String> placeholders = new HashMap<>();
                                placeholders.put("player_name", player.getName());
                                placeholders.put("code", code);
                                EmbedBuilder embed = new EmbedBuilder();
                                embed.setTitle(plugin.getLanguageManager().getCustomMessage("embed_title_verification_code", plugin.getLanguage()));
                                // The embed description fills player_name and code into the
                                // message template, so the used code is posted in the verify
                                // channel.
                                embed.setDescription(plugin.getLanguageManager().getCustomMessage("embed_description_verification_code", plugin.getLanguage(), placeholders));
                                embed.setColor(Color.GREEN);
                                // queue() sends asynchronously, so the command returns before
                                // Discord answers; the callbacks only log the outcome to the
                                // console.
                                verifyChannel.sendMessageEmbeds(embed.build()).queue(
                                        success -> System.out.println("Embed mesajı başarıyla gönderildi."),
                                        error -> {
                                            System.err.println("Embed mesajı gönderilemedi: " + error.getMessage());
                                            error.printStackTrace();
                                        }
                                );
                            } else {
                                System.err.println("Verify channel not found: " + verifyChannelId);
                            }
                        } else {
                            System.out.println("Discord User ID not found for player: " + player.getName());
                        }
                    } else {
                        sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("invalid_code")));
                    }
                    break;
                case "reload":
                    // Reload needs operator status rather than the akatroxdiscordsync.user
                    // permission checked by the other subcommands.
                    if (!player.isOp()) {
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("no_permission")));
                        return true;
                    }
                    // The config is reloaded before the language file, so the config_reloaded
                    // reply is read after both reloads.
                    plugin.reloadConfig();
                    plugin.getLanguageManager().reloadLanguageFile();
                    sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("config_reloaded")));
                    break;
                case "info":
                    if (!player.hasPermission("akatroxdiscordsync.user")) {
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("no_permission")));
                        return true;
                    }
                    String discordUserId = DataManager.getPlayerDiscordId(player.getName());
                    if (discordUserId != null) {
                        // complete() blocks until Discord answers. onErrorMap turns the
                        // unknown-member and unknown-user errors into null, which leads to the
                        // discord_user_not_found reply; other errors are not mapped.
                        Member member = plugin.getJda().getGuildById(plugin.getConfig().getString("discord.guild-id")).retrieveMemberById(discordUserId).onErrorMap(ErrorResponse.test(ErrorResponse.UNKNOWN_MEMBER, ErrorResponse.UNKNOWN_USER), error -> null).complete();
                        if (member != null) {
                            sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + "Discord Username: " + member.getUser().getName()));
                        } else {
                            sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("discord_user_not_found")));
                        }
                    } else {
                        sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("no_discord_linked")));
                    }
                    break;
                case "report":
                    if (!player.hasPermission("akatroxdiscordsync.user")) {
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("no_permission")));
                        return true;
                    }
                    // Needs a target and at least one reason word; for example, "report Steve"
                    // alone gets the usage message.
                    if (args.length < 3) {
                        sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("report_command_usage")));
                        return true;
                    }

                    long currentTime = System.currentTimeMillis();
                    // A player with no entry gets 0, so the gap to the current time far exceeds
                    // the cooldown and a first report always passes.
                    long lastTime = lastReportTime.getOrDefault(player.getName(), 0L);

                    // 600000 ms is ten minutes. For example, after 240000 ms the remaining time is
                    // (600000 - 240000) / 1000 = 360 seconds, passed as remainingTime.
                    if (currentTime - lastTime < 600000) {
                        long remainingTime = (600000 - (currentTime - lastTime)) / 1000;
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("remainingTime", String.valueOf(remainingTime));
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("report_command_cooldown", placeholders)));
                        return true;
                    }

                    String reportedPlayer = args[1];
                    // Joins every argument after the target with spaces; "report Steve spams chat"
                    // gives the reason "spams chat".
                    String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

                    DiscordBotManager.sendReport(player, reportedPlayer, reason, plugin);
                    sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX+"Report has been sent."));
                    // The time is recorded only after the report is sent, so usage errors and
                    // cooldown rejections never restart the ten-minute wait.
                    lastReportTime.put(player.getName(), currentTime);
                    break;
                case "claimboost":
                    // Checks run in order: linked account, then boost status, then the weekly
                    // claim window, each with its own message.
                    if (DataManager.getPlayerDiscordId(player.getName()) == null) {
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("account_not_linked")));
                        return true;
                    }
                    if (!DataManager.hasPlayerBoosted(player.getName())) {
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("dont_boost_server")));
                        return true;
                    }
                    if (DataManager.canClaimBoost(player.getName())) {
                        // The timestamp is updated before rewards run, so the next claim's
                        // seven-day window starts from this moment.
                        DataManager.updateBoostTimestamp(player.getName());
                        giveBoostRewards(player);
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX+"You have successfully claimed your weekly boost rewards!"));
                    } else {
                        // Seven days minus the time since the last claim. If 2 d 3 h 30 m have
                        // passed, 4 d 20 h 30 m remain, and the modulo steps split it into days 4,
                        // hours 20 and minutes 30.
                        long remainingTime = TimeUnit.DAYS.toMillis(7) - (System.currentTimeMillis() - DataManager.getPlayerBoostTimestamp(player.getName()));
                        long days = TimeUnit.MILLISECONDS.toDays(remainingTime);
                        long hours = TimeUnit.MILLISECONDS.toHours(remainingTime) % 24;
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime) % 60;

                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("days", String.valueOf(days));
                        placeholders.put("hours", String.valueOf(hours));
                        placeholders.put("minutes", String.valueOf(minutes));
                        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("boost_cooldown", placeholders)));
                    }
                    break;
                default:
                    sender.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX+"Usage: /akatroxdiscordsync <verify|reload|info|report|claimboost>"));
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs each string in the boost_rewards config list as a console command; an empty list gives
     * no rewards.
     */
    private void giveBoostRewards(Player player) {
        List<String> rewardCommands = plugin.getConfig().getStringList("boost_rewards");
        for (String command : rewardCommands) {
            String parsedCommand = command;
            // The optional prefix is stripped and {player} is filled in, so "execute console
            // command give {player} diamond 1" becomes "give Steve diamond 1".
            if (parsedCommand.startsWith("execute console command ")) {
                parsedCommand = parsedCommand.replace("execute console command ", "");
            }
            parsedCommand = parsedCommand.replace("{player}", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("akatroxdiscordsync")) {
            if (args.length == 1) {
                // Matching lower-cases the typed text, so "Re" suggests both reload and report.
                return Arrays.asList("verify", "reload", "info", "report", "claimboost").stream()
                        .filter(subCommand -> subCommand.startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args.length == 2 && args[0].equalsIgnoreCase("report")) {
                // Suggests online player names for the report target, matching case-insensitively.
                return Bukkit.getOnlinePlayers().stream()
                        .map(OfflinePlayer::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        // Returning null lets Bukkit fall back to its default completion of online player names.
        return null;
    }
}
