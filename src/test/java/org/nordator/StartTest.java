/*
 * Checks starting up: a licence server's refusal and a missing key both disable the plug-in, and
 * so does a missing PlaceholderAPI. A normal start registers the command, the listeners and the
 * placeholder expansion, and player data is loaded from playerData.json on start and written back
 * on disable. load() stops at the licence check, while start() continues past it, so each test
 * picks whichever fits.
 */
package org.nordator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import standin.LicenseServer;

class StartTest extends ServerTest {

    @Test
    void licenceServerRefusesAndThePluginIsDisabled() throws Exception {
        HttpServer licenseServer = LicenseServer.start();
        try {
            // The licence server listens on a free port built into the URL; the check runs inside
            // load(), so the server can be stopped right after.
            load("licenseServerUrl: http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/verify\ndiscordId: '7'\nlicenseKey: KEY-1\n", true);
        } finally {
            licenseServer.stop(0);
        }
        assertFalse(plugin.isEnabled());
        // The log::toString supplier prints the whole log if the line is missing.
        assertTrue(log.contains("§c✘ License API error: License key KEY-1 is not registered for NordatorDiscordSync 1.0."), log::toString);
        assertTrue(log.contains("§cLicense verification failed! The plugin is being disabled."));
    }

    @Test
    void missingLicenceKeyIsRefusedWithoutAsking() throws Exception {
        // With no licenseKey and no licence server running, refusal happens without any request.
        load("discordId: '7'\n", true);
        assertFalse(plugin.isEnabled());
        assertTrue(log.contains("§cLicense verification failed: License key missing! Please check your config file."));
    }

    @Test
    void startPluginRegistersCommandListenersAndPlaceholders() throws Exception {
        // The expansion map is static, so clearing it shows that this start registered the
        // expansion.
        PlaceholderAPIPlugin.expansions.clear();
        start(CONFIG, true);
        assertTrue(plugin.isEnabled());
        // CONFIG has no bot token; the bot fails to start but the plug-in stays enabled.
        assertTrue(log.contains("§cDiscord bot token is missing or empty in the configuration. Please provide a valid token."));
        assertTrue(log.contains("§cFailed to start the Discord bot. Please check the token."));
        assertTrue(PlaceholderAPIPlugin.expansions.get("akatroxdiscordsync") instanceof NordatorPlaceholderExpansion);

        Player player = join("Starter");
        player.chat("/akatroxdiscordsync");
        // The bare command replies without the "Usage: " shown for an unknown subcommand.
        assertEquals(ColorUtil.color(NordatorDiscordSync.PREFIX + "/akatroxdiscordsync <verify|reload|info|report|claimboost>"), last(player));
        assertEquals(message("not_enabled_2fa"), player.messages.get(0));
    }

    @Test
    void withoutPlaceholderApiThePluginIsDisabled() throws Exception {
        start(CONFIG, false);
        assertFalse(plugin.isEnabled());
        assertTrue(log.contains("§cPlaceholderAPI not found! The plugin is being disabled."));
        // Disabled before listeners are set up, so there is no join listener.
        assertNull(plugin.getPlayerJoinListener());
    }

    @Test
    void playerDataIsLoadedOnStartAndSavedOnDisable() throws Exception {
        File data = new File(plugin.getDataFolder(), "playerData.json");
        String stored = "[{\"playerName\":\"Stored\",\"discordId\":\"41\",\"isVerified\":true,"
                + "\"is2FAEnabled\":true,\"is2FAVerified\":false,\"boostTimestamp\":5}]";
        Files.writeString(data.toPath(), stored);
        start(CONFIG, true);
        assertEquals("41", DataManager.getPlayerDiscordId("Stored"));
        assertTrue(DataManager.getPlayer2FAStatus("Stored"));
        assertEquals(5, DataManager.getPlayerBoostTimestamp("Stored"));

        // Deleting the file first shows that disabling writes it again; the stored record must
        // come back unchanged.
        data.delete();
        server.getPluginManager().disablePlugin(plugin);
        JSONArray saved = new JSONArray(Files.readString(data.toPath()));
        assertTrue(saved.toList().contains(new JSONArray(stored).toList().get(0)), saved::toString);
    }
}
