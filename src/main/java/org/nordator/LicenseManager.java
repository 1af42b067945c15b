/*
 * Checks a license by POSTing the configured discordId and licenseKey, together with the local
 * host address, the plugin name and the plugin version, as JSON to the URL in licenseServerUrl. It
 * returns true only when the server answers HTTP 200 and the JSON body's "valid" field is true.
 * Every failure path logs a reason and returns false: missing config values, a non-200 status,
 * valid=false, or any exception.
 */
package org.nordator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.b.JsonParser;
import org.bukkit.plugin.java.JavaPlugin;

public class LicenseManager {

    private final JavaPlugin plugin;

    public LicenseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean verifyLicense() {
        String discordId = plugin.getConfig().getString("discordId");
        String licenseKey = plugin.getConfig().getString("licenseKey");

        // Rejected before any network call. Both null and empty strings count as missing.
        if (discordId == null || discordId.isEmpty()) {
            plugin.getLogger().info(ColorUtil.color("&cLicense verification failed: Discord ID is missing! Please check your config file."));
            return false;
        }

        if (licenseKey == null || licenseKey.isEmpty()) {
            plugin.getLogger().info(ColorUtil.color("&cLicense verification failed: License key missing! Please check your config file."));
            return false;
        }

        try {
            // This is the address of the machine's own hostname as the JVM resolves it, which may
            // be a LAN or loopback address rather than a public one.
            String serverIp = InetAddress.getLocalHost().getHostAddress();
            // A null or malformed licenseServerUrl throws here and ends in the catch block below.
            URL url = new URL(plugin.getConfig().getString("licenseServerUrl"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            // Assembled by plain string concatenation, so each value is inserted exactly as it
            // appears in the config.
            String jsonInputString = "{"
                    + "\"discordId\": \"" + discordId + "\", "
                    + "\"licenseKey\": \"" + licenseKey + "\", "
                    + "\"ipAddress\": \"" + serverIp + "\", "
                    + "\"productName\": \"" + plugin.getName() + "\", "
                    + "\"localVersion\": \"" + plugin.getDescription().getVersion() + "\""
                    + "}";

            // Written with String.getBytes(), which uses the platform default charset. The write
            // also sends the request before the response code is read.
            connection.getOutputStream().write(jsonInputString.getBytes());

            // Any status other than 200 is read from the error stream, and the body's "message"
            // field, with a fallback text, is logged.
            if (connection.getResponseCode() != 200) {
                BufferedReader errorStream = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                StringBuilder errorContent = new StringBuilder();
                String errorLine;
                while ((errorLine = errorStream.readLine()) != null) {
                    errorContent.append(errorLine);
                }
                errorStream.close();

                JsonParser jsonError = new JsonParser(errorContent.toString());
                String errorMessage = jsonError.getString("message", "An unknown error occurred.");
                plugin.getLogger().info(ColorUtil.color("&c✘ License API error: " + errorMessage));
                return false;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder content = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();

            String response = content.toString();
            JsonParser jsonResponse = new JsonParser(response);

            // Even with HTTP 200, the check fails unless the body reports valid as true.
            if (!jsonResponse.getBoolean("valid")) {
                String errorMessage = jsonResponse.getString("message", "Unknown error.");
                plugin.getLogger().info(ColorUtil.color("&c✘ License verification failed: " + errorMessage));
                return false;
            }

            plugin.getLogger().info(ColorUtil.color("&a✔️ License verification completed. Welcome."));
            return true;

        } catch (Exception e) {
            plugin.getLogger().info(ColorUtil.color("&c✘ Error during license verification: " + e.getMessage()));
            return false;
        }
    }

}
