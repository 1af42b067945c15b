/*
 * Drives the in-game /akatroxdiscordsync command and its subcommands through player chat on the
 * plug-in that ServerTest starts. Each test checks the last text a player or the console got, the
 * Discord effects recorded by the discord object (roles, channel messages), and the commands run
 * on the console. Ids such as "11", "14" and "21" are the channels and roles named in CONFIG.
 */
package org.nordator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.dv8tion.jda.api.entities.MessageEmbed;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    @Test
    void usageForNoOrUnknownArgumentAndConsoleIsRefused() {
        Player player = join("Usage");
        player.chat("/akatroxdiscordsync");
        player.chat("/akatroxdiscordsync nothing");
        // Only the reply to the unknown subcommand is checked, because last() reads the newest
        // message.
        assertEquals(ColorUtil.color(NordatorDiscordSync.PREFIX + "Usage: /akatroxdiscordsync <verify|reload|info|report|claimboost>"), last(player));
        server.dispatchCommand(server.getConsoleSender(), "akatroxdiscordsync info");
        assertEquals(message("only_game_command"), last(server.getConsoleSender()));
    }

    @Test
    void verifyLinksTheAccountGivesRolesAndGiftsOnce() throws Exception {
        Player player = link("Verifier", "101", "akatroxdiscordsync.vip");

        // Index 1 is the reply to the typed code; the 2FA notice sent on join takes index 0.
        assertEquals(message("verification_success"), player.messages.get(1));
        // "21" is the default sync role and "22" the vip rank from CONFIG, given because the
        // player holds akatroxdiscordsync.vip.
        assertEquals(Set.of("21", "22"), discord.memberRoles.get("101"));
        // Exactly one console command, so the gift ran once.
        assertEquals(List.of("give Verifier diamond 1"), server.consoleCommands);
        MessageEmbed embed = sent("11").get(0).embeds.get(0);
        assertEquals("Verification Code", embed.getTitle());
        assertTrue(embed.getDescription().startsWith("Your player name: **Verifier**"));
        // Verification is written to playerData.json at once, with the Discord id.
        assertTrue(Files.readString(new File(plugin.getDataFolder(), "playerData.json").toPath()).contains("\"discordId\":\"101\""));
    }

    @Test
    void verifyRefusesWrongCodeWrongUsageAndMissingPermission() {
        Player player = join("Guesser", "akatroxdiscordsync.user");
        discord.member("102", "guesser");
        new SlashCommandListener(plugin).onSlashCommandInteraction(discord.slash("11", "102", "verify", "playername", "Guesser"));
        String code = code(discord.replies.get(0).embeds.get(0).getDescription());
        // Picks a code that cannot be the real one: "000001" if the real code is "000000",
        // otherwise "000000".
        player.chat("/akatroxdiscordsync verify " + (code.equals("000000") ? "000001" : "000000"));
        assertEquals(message("invalid_code"), last(player));
        player.chat("/akatroxdiscordsync verify");
        assertEquals(message("verify_command_usage"), last(player));
        // With akatroxdiscordsync.user gone, even the correct code is refused, and no link is
        // stored.
        player.permissions.clear();
        player.chat("/akatroxdiscordsync verify " + code);
        assertEquals(message("no_permission"), last(player));
        assertNull(DataManager.getPlayerDiscordId("Guesser"));
    }

    @Test
    void reloadIsForOperatorsOnly() throws Exception {
        Player player = join("Reloader");
        player.chat("/akatroxdiscordsync reload");
        assertEquals(message("no_permission"), last(player));

        // config.yml is rewritten before the operator's reload, so the new server-ip proves the
        // file was read again.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), CONFIG + "server-ip: mc.reloaded.example\n");
        player.setOp(true);
        player.chat("/akatroxdiscordsync reload");
        assertEquals(message("config_reloaded"), last(player));
        assertEquals("mc.reloaded.example", plugin.getConfig().getString("server-ip"));
    }

    @Test
    void infoShowsTheLinkedDiscordName() {
        Player linked = link("Informed", "103");
        linked.chat("/akatroxdiscordsync info");
        assertEquals(ColorUtil.color(NordatorDiscordSync.PREFIX + "Discord Username: informed"), last(linked));
        // Once the linked member leaves the guild, the name lookup fails and a different message
        // is sent.
        discord.members.remove("103");
        linked.chat("/akatroxdiscordsync info");
        assertEquals(message("discord_user_not_found"), last(linked));

        Player unlinked = join("Unknown", "akatroxdiscordsync.user");
        unlinked.chat("/akatroxdiscordsync info");
        assertEquals(message("no_discord_linked"), last(unlinked));
    }

    @Test
    void reportGoesToTheReportChannelOnceInTenMinutes() {
        Player player = join("Reporter", "akatroxdiscordsync.user");
        player.chat("/akatroxdiscordsync report Cheater");
        assertEquals(message("report_command_usage"), last(player));

        player.chat("/akatroxdiscordsync report Cheater flies over walls");
        MessageEmbed embed = sent("14").get(0).embeds.get(0);
        assertEquals("**Reported User:** Cheater\n**Report Reason:** flies over walls\n**Reporter:** Reporter", embed.getDescription());

        player.chat("/akatroxdiscordsync report Cheater again");
        // The cooldown is ten minutes; the pattern accepts 500 to 600 seconds so time passing
        // between the two reports cannot fail the test.
        assertTrue(last(player).matches(".*You can send another report in (5\\d\\d|600) seconds\\."), last(player));
        // The refused report sends nothing, so the report channel still has one message.
        assertEquals(1, sent("14").size());
    }

    @Test
    void claimBoostRewardsBoostersWeekly() {
        Player player = join("Nobody");
        player.chat("/akatroxdiscordsync claimboost");
        assertEquals(message("account_not_linked"), last(player));

        Player booster = link("Booster", "104");
        booster.chat("/akatroxdiscordsync claimboost");
        assertEquals(message("dont_boost_server"), last(booster));

        // The boost reward in CONFIG is "give {player} emerald 5"; clearing first drops the
        // verification gift so only the reward is counted.
        discord.boosters.add("104");
        server.consoleCommands.clear();
        booster.chat("/akatroxdiscordsync claimboost");
        assertEquals(List.of("give Booster emerald 5"), server.consoleCommands);
        booster.chat("/akatroxdiscordsync claimboost");
        // A week minus the moments since the claim shows either as 7 d 0 h 0 m or as 6 d 23 h 59
        // m, so both are accepted.
        assertTrue(last(booster).matches(".*You can claim your boost rewards again in (6 d 23 h 59|7 d 0 h 0) m\\."), last(booster));
        assertEquals(1, server.consoleCommands.size());
        // A member who left the guild counts as not boosting, even though the Discord id stays in
        // the booster list.
        discord.members.remove("104");
        booster.chat("/akatroxdiscordsync claimboost");
        assertEquals(message("dont_boost_server"), last(booster));
    }

    @Test
    void tabCompletesSubCommandsAndOnlinePlayers() {
        Player player = join("Tabber");
        join("Bob");
        // "re" matches reload and report in that order, and "b" after report completes to the
        // online player "Bob" but not to "Tabber".
        assertEquals(List.of("reload", "report"), plugin.getCommand("akatroxdiscordsync").tabComplete(player, "akatroxdiscordsync", new String[] {"re"}));
        assertEquals(List.of("Bob"), plugin.getCommand("akatroxdiscordsync").tabComplete(player, "akatroxdiscordsync", new String[] {"report", "b"}));
    }
}
