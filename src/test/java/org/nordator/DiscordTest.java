/*
 * Covers the Discord side of the plug-in: chat and command relaying, rank roles on join, the 2FA
 * login hold with its approve and reject buttons, the 2FA settings buttons, the text commands !ip
 * and !website, the /serverinfo, /2fa and /verify slash commands, PlaceholderAPI placeholders and
 * the Turkish language file. Slash commands run through SlashCommandListener, and buttons and
 * messages through a DiscordBotManager built by bot(). Where a button's effect on the player is
 * checked, the test first calls server.tick, as the change only shows after a server tick.
 */
package org.nordator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.Discord;

class DiscordTest extends ServerTest {

    /**
     * Builds a new manager on each call; twoFactorButtonsSaveTheStatusAndKick keeps one instance
     * across several presses.
     */
    private DiscordBotManager bot() {
        return new DiscordBotManager(plugin, new SlashCommandListener(plugin));
    }

    /**
     * Returns the newest recorded reply, which is this command's answer.
     */
    private Discord.Sent slash(String channelId, String userId, String name, String... options) {
        new SlashCommandListener(plugin).onSlashCommandInteraction(discord.slash(channelId, userId, name, options));
        return discord.replies.get(discord.replies.size() - 1);
    }

    /**
     * Rejoining after 2FA is switched on makes the join go through the 2FA hold.
     */
    private Player guarded(String name, String discordId) {
        Player player = link(name, discordId);
        DataManager.setPlayer2FAStatus(name, true);
        player.kickPlayer("rejoin");
        server.join(player);
        return player;
    }

    @Test
    void chatAndCommandsAreRelayed() {
        Player player = join("Relay");
        player.chat("hi *all* @everyone");
        player.chat("/me waves *hi* @everyone");
        Discord.Sent chat = sent("13").get(0);
        // Markdown asterisks are escaped and @everyone is kept, but allowedMentions is empty so
        // nobody is pinged; chat goes to channel "13" and commands to "12".
        assertEquals("**Relay:** hi \\*all\\* @everyone", chat.text);
        assertEquals(List.of(), chat.options.get("allowedMentions"));
        Discord.Sent command = sent("12").get(0);
        assertEquals("**Relay:** /me waves \\*hi\\* @everyone", command.text);
        assertEquals(List.of(), command.options.get("allowedMentions"));
    }

    @Test
    void joinSyncsRanksByPermission() {
        Player player = link("Ranked", "201", "akatroxdiscordsync.vip");
        assertEquals(Set.of("21", "22"), discord.memberRoles.get("201"));
        player.permissions.remove("akatroxdiscordsync.vip");
        player.permissions.add("akatroxdiscordsync.mvp");
        player.kickPlayer("rejoin");
        server.join(player);
        // On rejoin, the vip role "22" is swapped for the mvp role "23", and the default role "21"
        // stays.
        assertEquals(Set.of("21", "23"), discord.memberRoles.get("201"));
    }

    @Test
    void twoFactorJoinFreezesAsksOnDiscordAndKicksAfterTimeout() {
        Player player = guarded("Guarded", "202");
        // A walk speed of 0 holds the player in place; 0.2 is the value restored later.
        assertEquals(0f, player.getWalkSpeed());
        assertTrue(player.hasPotionEffect(PotionEffectType.SLOW) && player.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(message("waiting_2fa"), last(player));
        // The login request is sent straight to the Discord user, so it is recorded under the user
        // id "202".
        Discord.Sent request = sent("202").get(0);
        assertEquals("Login Verification", request.embeds.get(0).getTitle());
        assertEquals(List.of("approve-Guarded", "reject-Guarded"), request.buttons.stream().map(Button::getId).toList());

        player.chat("hello");
        player.chat("/akatroxdiscordsync info");
        // Both the chat line and the command are blocked while 2FA is pending, and neither reaches
        // Discord.
        assertEquals(List.of(message("2fa_access_denied"), message("2fa_access_denied")), player.messages.subList(player.messages.size() - 2, player.messages.size()));
        assertTrue(sent("13").isEmpty() && sent("12").stream().noneMatch(command -> command.text.endsWith("info")));
        // 199 ticks leave the player in; the 200th tick kicks with the timeout text.
        server.tick(199);
        assertNull(player.kickReason);
        server.tick(1);
        assertEquals(message("2fa_timeout"), player.kickReason);
    }

    @Test
    void joinWithoutTwoFactorOnTheServerOrForThePlayer() throws Exception {
        Player linked = link("Plain", "203");
        linked.kickPlayer("rejoin");
        server.join(linked);
        assertEquals(message("not_enabled_2fa"), last(linked));

        // Turning 2FA off in config beats the player's own setting: the player gets the server
        // notice and moves at normal speed.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), CONFIG.replace("enabled: true", "enabled: false"));
        plugin.reloadConfig();
        DataManager.setPlayer2FAStatus("Plain", true);
        linked.kickPlayer("rejoin");
        server.join(linked);
        assertEquals(message("2fa_not_enabled_server"), last(linked));
        assertEquals(0.2f, linked.getWalkSpeed());
    }

    @Test
    void approveUnfreezesAndRejectKicks() {
        Player approved = guarded("Approved", "204");
        bot().onButtonInteraction(discord.button("204", 1, "approve-Approved"));
        server.tick(1);
        assertEquals(0.2f, approved.getWalkSpeed());
        assertFalse(approved.hasPotionEffect(PotionEffectType.SLOW) || approved.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(message("2fa_login_success"), last(approved));
        assertEquals("Login Approved!", discord.replies.get(discord.replies.size() - 1).embeds.get(0).getDescription());
        // After approval, the 200-tick timeout passes without a kick.
        server.tick(200);
        assertNull(approved.kickReason);

        Player rejected = guarded("Rejected", "205");
        bot().onButtonInteraction(discord.button("205", 2, "reject-Rejected"));
        server.tick(1);
        assertEquals(plugin.getLanguageManager().getMessage("2fa_deny_login_access"), rejected.kickReason);

        // "RejectedToo" starts with "Rejected" but is not matched: approving the kicked player
        // answers "not online" and leaves the other player unverified.
        Player namesake = join("RejectedToo");
        bot().onButtonInteraction(discord.button("205", 3, "approve-Rejected"));
        server.tick(1);
        assertEquals("The specified player is not currently online!", discord.replies.get(discord.replies.size() - 1).embeds.get(0).getDescription());
        assertFalse(DataManager.is2FAVerified(namesake.getName()));
    }

    @Test
    void twoFactorButtonsSaveTheStatusAndKick() {
        Player player = link("Switcher", "206");
        DiscordBotManager bot = bot();
        // Turning 2FA on kicks the player, so the next join goes through the login hold.
        bot.onButtonInteraction(discord.button("206", 3, "enable2fa-Switcher"));
        server.tick(1);
        assertTrue(DataManager.getPlayer2FAStatus("Switcher"));
        assertEquals(plugin.getLanguageManager().getMessage("2fa_kick_player_enable2fa"), player.kickReason);
        assertEquals("2fa Activated!", discord.replies.get(discord.replies.size() - 1).embeds.get(0).getDescription());

        // The player was kicked, so disabling is refused as not online until they rejoin.
        bot.onButtonInteraction(discord.button("206", 4, "disable2fa-Switcher"));
        assertEquals("The specified player is not currently online!", discord.replies.get(discord.replies.size() - 1).embeds.get(0).getDescription());
        server.join(player);
        bot.onButtonInteraction(discord.button("206", 4, "disable2fa-Switcher"));
        // A second press straight after the first is refused with the wait message.
        bot.onButtonInteraction(discord.button("206", 4, "disable2fa-Switcher"));
        assertEquals("Please wait a while to process again!", discord.replies.get(discord.replies.size() - 1).embeds.get(0).getDescription());
        server.tick(1);
        assertFalse(DataManager.getPlayer2FAStatus("Switcher"));
        assertEquals(plugin.getLanguageManager().getMessage("2fa_kick_player_disable2fa"), player.kickReason);
    }

    @Test
    void textCommandsAnswerWithServerIpAndWebsite() {
        discord.member("207", "asker");
        discord.member("208", "robot");
        // Messages from bot accounts get no answer.
        discord.bots.add("208");
        DiscordBotManager bot = bot();
        bot.onMessageReceived(discord.message("13", "208", "!ip"));
        assertTrue(sent("13").isEmpty());
        bot.onMessageReceived(discord.message("13", "207", "!ip"));
        bot.onMessageReceived(discord.message("13", "207", "!website"));
        assertEquals("play.example.com", sent("13").get(0).embeds.get(0).getDescription());
        assertEquals("https://www.example.com", sent("13").get(1).embeds.get(0).getDescription());
    }

    @Test
    void serverInfoListsOnlinePlayers() {
        join("Online");
        discord.member("209", "viewer");
        List<MessageEmbed.Field> fields = slash("12", "209", "serverinfo").embeds.get(0).getFields();
        // The fields are the count, the names and the uptime, in that order.
        assertEquals("1", fields.get(0).getValue());
        assertEquals("Online", fields.get(1).getValue());
        assertTrue(fields.get(2).getValue().matches("\\d+ d \\d+ h \\d+ m"));
    }

    @Test
    void twoFactorSlashCommandOffersButtonsToLinkedMembers() {
        link("Linked", "210");
        Discord.Sent reply = slash("12", "210", "2fa");
        List<MessageEmbed.Field> fields = reply.embeds.get(0).getFields();
        // Fields hold the player name, the Discord id and ❌, since 2FA is off.
        assertEquals(List.of("Linked", "210", "❌"), fields.stream().map(MessageEmbed.Field::getValue).toList());
        assertEquals(List.of("enable2fa-Linked", "disable2fa-Linked"), reply.buttons.stream().map(Button::getId).toList());
        assertEquals(true, reply.options.get("setEphemeral"));

        discord.member("211", "stranger");
        // A member with no linked player gets the error text in English.
        assertEquals(plugin.getLanguageManager().getCustomMessage("2fa_require_account_verify", "en"), slash("12", "211", "2fa").embeds.get(0).getDescription());
    }

    @Test
    void verifySlashCommandRefusals() {
        link("Verified", "212");
        // Channel "12" is not the verify channel, so the refusal names <#11>.
        assertTrue(slash("12", "212", "verify", "playername", "Verified").embeds.get(0).getDescription().startsWith("You can use this command only in <#11>"));
        assertEquals("The specified player is not currently online!", slash("11", "212", "verify", "playername", "Offline").embeds.get(0).getDescription());
        // A partial name is not matched and is answered as not online.
        assertEquals("The specified player is not currently online!", slash("11", "212", "verify", "playername", "Verif").embeds.get(0).getDescription());
        assertEquals("The username you entered has already been matched!", slash("11", "212", "verify", "playername", "Verified").embeds.get(0).getDescription());
    }

    @Test
    void placeholdersShowLinkBoostAndRewardTime() {
        Player player = link("Placeheld", "213");
        discord.boosters.add("213");
        // sync shows the Discord name, which link() sets to the lower-cased player name; the
        // reward time is unknown before any claim.
        assertEquals("placeheld true Boost Time Unknown!", PlaceholderAPIPlugin.setPlaceholders(player,
                "%akatroxdiscordsync_sync% %akatroxdiscordsync_boost% %akatroxdiscordsync_claimboostrewardtiming%"));
        player.chat("/akatroxdiscordsync claimboost");
        // After a claim, the time left is a week, rounded either way across a minute.
        assertTrue(PlaceholderAPIPlugin.setPlaceholders(player, "%akatroxdiscordsync_claimboostrewardtiming%").matches("6 d 23 h 59 m|7 d 0 h 0 m"));

        Player unlinked = join("Unlinked");
        assertEquals("Synchronize Your Account! false", PlaceholderAPIPlugin.setPlaceholders(unlinked, "%akatroxdiscordsync_sync% %akatroxdiscordsync_boost%"));
    }

    @Test
    void turkishLanguageFileIsUsed() throws Exception {
        // Restarts the plug-in with language tr; the Turkish file is written to the data folder
        // and its join notice is used.
        start(CONFIG + "language: tr\n", true);
        assertTrue(new File(plugin.getDataFolder(), "lang_tr.yml").exists());
        Player player = join("Turkish");
        assertEquals(ColorUtil.color(NordatorDiscordSync.PREFIX + "&eHesabınızda 2FA etkin değil. Açmak için Discord'da /2fa kullanın."), last(player));
    }
}
