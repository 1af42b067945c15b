/*
 * Provides PlaceholderAPI values under the akatroxdiscordsync identifier. The value sync gives the
 * linked Discord user's name, boost gives "true" or "false", and claimboostrewardtiming gives the
 * time left until the next weekly boost claim. Each value is read from DataManager and the JDA
 * user cache, with fallback texts from LanguageManager in the plugin's current language.
 */
package org.nordator;

import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.dv8tion.jda.api.entities.User;

import org.bukkit.entity.Player;

public class NordatorPlaceholderExpansion extends PlaceholderExpansion {

    private final NordatorDiscordSync plugin;
    private final LanguageManager languageManager;

    public NordatorPlaceholderExpansion(NordatorDiscordSync plugin) {
        this.plugin = plugin;
        this.languageManager = plugin.getLanguageManager();
    }

    @Override
    public String getIdentifier() {
        return "akatroxdiscordsync";
    }

    @Override
    public String getAuthor() {
        return "devmaker";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // With no player there is no name to look up, so an empty string is returned.
        if (player == null) {
            return "";
        }
        String language = plugin.getLanguage();

        if (identifier.equals("sync")) {
            String discordId = DataManager.getPlayerDiscordId(player.getName());
            if (discordId == null) {
                return languageManager.getCustomMessage("placeholder_account_not_linked", language);
            }
            // getUserById reads the JDA cache; when it returns null, the text under
            // placeholder_dont_boost_server is returned instead of a name.
            User user = plugin.getJda().getUserById(discordId);
            if (user == null) {
                return languageManager.getCustomMessage("placeholder_dont_boost_server", language);
            }
            return user.getName();
        } else if (identifier.equals("boost")) {
            return hasPlayerBoosted(player) ? "true" : "false";
        } else if (identifier.equals("claimboostrewardtiming")) {
            return getRemainingBoostTime(player);
        }

        // Unknown identifiers return null, which PlaceholderAPI treats as an unresolved
        // placeholder.
        return null;
    }
    private boolean hasPlayerBoosted(Player player) {
        String discordId = DataManager.getPlayerDiscordId(player.getName());
        // Unlinked players count as not boosted without asking DataManager about their boost
        // status.
        return discordId != null && DataManager.hasPlayerBoosted(player.getName());
    }

    private String getRemainingBoostTime(Player player) {
        String language = plugin.getLanguage();
        String discordId = DataManager.getPlayerDiscordId(player.getName());
        if (discordId == null) {
            return languageManager.getCustomMessage("placeholder_account_not_linked", language);
        }
        if (!DataManager.hasPlayerBoosted(player.getName())) {
            return languageManager.getCustomMessage("placeholder_dont_boost_server", language);
        }
        long lastBoostTimestamp = DataManager.getPlayerBoostTimestamp(player.getName());
        // A zero timestamp is treated as having no recorded claim, so the time_unknown text is
        // shown instead of a countdown.
        if (lastBoostTimestamp == 0) {
            return languageManager.getCustomMessage("placeholder_boost_time_unknown", language);
        }
        long currentTime = System.currentTimeMillis();
        // Uses the same seven-day window as claimboost. A value of zero or less means the reward
        // can be claimed now.
        long remainingTime = TimeUnit.DAYS.toMillis(7) - (currentTime - lastBoostTimestamp);
        if (remainingTime <= 0) {
            return languageManager.getCustomMessage("placeholder_you_can_get_your_reward", language);
        }
        long days = TimeUnit.MILLISECONDS.toDays(remainingTime);
        long hours = TimeUnit.MILLISECONDS.toHours(remainingTime) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingTime) % 60;
        // For example, 4 days, 20 hours and 30 minutes remaining gives "4 d 20 h 30 m".
        return String.format("%d d %d h %d m", days, hours, minutes);
    }
}
