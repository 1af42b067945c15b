/*
 * Keeps the link between Minecraft player names and Discord user IDs, with each player's
 * verification, 2FA and boost-claim state, in static maps keyed by player name and persisted as a
 * JSON array in playerData.json inside the plugin data folder. initialize must run before anything
 * that reads plugin, including load and save. Verification goes in steps: a six-digit code is
 * stored with setPlayerVerificationCode, the Discord ID waits in addPendingVerification, and
 * validateCode then matches both, updates Discord through DiscordBotManager and calls
 * storePlayerData, which hands out gifts and saves. Codes and pending entries are never written to
 * the JSON file.
 */
package org.nordator;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {
    /**
     * Set by initialize; savePlayerData returns early while it is still null.
     */
    static NordatorDiscordSync plugin;
    /**
     * Concurrent maps, unlike the player maps below, which are plain HashMaps.
     */
    private static final Map<String, String> verificationCodes = new ConcurrentHashMap<>();
    private static final Map<String, String> pendingVerification = new ConcurrentHashMap<>();
    /**
     * Drives saving: only names present here are written, so state in the other maps for a player
     * with no Discord ID is never saved.
     */
    private static final Map<String, String> playerDiscordIds = new HashMap<>();
    private static final Map<String, Boolean> playerVerificationStatus = new HashMap<>();
    private static final Map<String, Boolean> player2FAStatus = new HashMap<>();
    private static final Map<String, Boolean> player2FAVerified = new HashMap<>();
    private static final Map<String, Long> playerBoostTimestamps = new HashMap<>();
    private static FileConfiguration langConfig;

    public static void initialize(NordatorDiscordSync plugin) {
        DataManager.plugin = plugin;
    }

    /**
     * Reads the whole file into a string one character at a time, then parses it as an array.
     * Entries are merged into the current maps, so an entry overwrites the same name and nothing
     * is cleared. A missing file leaves the maps unchanged. A record lacking playerName, discordId
     * or isVerified makes getString or getBoolean throw a JSONException, which is not caught here.
     */
    public static void loadPlayerData() {
        File file = new File(plugin.getDataFolder(), "playerData.json");
        if (!file.exists()) {
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            StringBuilder jsonContent = new StringBuilder();
            int character;
            while ((character = reader.read()) != -1) {
                jsonContent.append((char) character);
            }
            JSONArray jsonArray = new JSONArray(jsonContent.toString());
            
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String playerName = jsonObject.getString("playerName");
                String discordId = jsonObject.getString("discordId");
                boolean isVerified = jsonObject.getBoolean("isVerified");
                // optBoolean gives false when the key is absent, so records without 2FA fields
                // load as disabled.
                boolean is2FAEnabled = jsonObject.optBoolean("is2FAEnabled");
                boolean is2FAVerified = jsonObject.optBoolean("is2FAVerified");
                Number boostValue = jsonObject.optNumber("boostTimestamp");
                // An absent timestamp becomes 0, which canClaimBoost treats as long past, so a
                // claim is allowed.
                long boostTimestamp = (boostValue == null) ? 0 : boostValue.longValue();

                playerDiscordIds.put(playerName, discordId);
                playerVerificationStatus.put(playerName, isVerified);
                player2FAStatus.put(playerName, is2FAEnabled);
                player2FAVerified.put(playerName, is2FAVerified);
                playerBoostTimestamps.put(playerName, boostTimestamp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one object per linked player, filling absent flags with false and an absent timestamp
     * with 0.
     */
    public static void savePlayerData() {
        if (plugin == null) {
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, String> entry : playerDiscordIds.entrySet()) {
            final String playerName = entry.getKey();
            String discordId = entry.getValue();
            boolean isVerified = playerVerificationStatus.getOrDefault(playerName, false);
            boolean is2FAEnabled = player2FAStatus.getOrDefault(playerName, false);
            boolean is2FAVerified = player2FAVerified.getOrDefault(playerName, false);
            long boostTimestamp = playerBoostTimestamps.getOrDefault(playerName, 0L);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("playerName", playerName);
            jsonObject.put("discordId", discordId);
            jsonObject.put("isVerified", isVerified);
            jsonObject.put("is2FAEnabled", is2FAEnabled);
            jsonObject.put("is2FAVerified", is2FAVerified);
            jsonObject.put("boostTimestamp", boostTimestamp);
            jsonArray.put(jsonObject);
        }

        // FileWriter truncates the file, so each save replaces the whole file with the current
        // maps.
        try (FileWriter writer = new FileWriter(new File(plugin.getDataFolder(), "playerData.json"))) {
            writer.write(jsonArray.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the player is offline, no gifts are given, but they are still marked verified, so later
     * gift calls skip them.
     */
    public static void storePlayerData(String playerName, String discordId, boolean isNewlyVerified) {
        playerDiscordIds.put(playerName, discordId);
        // Gifts are handed out before the player is marked verified, since the gift routine skips verified players
        if (isNewlyVerified) {
            Player player = Bukkit.getPlayer(playerName);
            if (player != null) {
                assignDefaultGifts(player, plugin);
            }
        }
        playerVerificationStatus.put(playerName, true);
        savePlayerData();
    }

    /**
     * Runs each string in the config list default_gift as a console command. Example: "execute
     * console command give {player} diamond 1" for Steve becomes "give Steve diamond 1". replace
     * removes every occurrence of the prefix text, not only the leading one.
     */
    public static void assignDefaultGifts(Player player) {
        if (playerVerificationStatus.getOrDefault(player.getName(), false)) {
            return;
        }
        System.out.println("Assigning default gifts to player: " + player.getName());
        List<String> defaultGifts = plugin.getConfig().getStringList("default_gift");
        for (String gift : defaultGifts) {
            String command = gift;
            if (command.startsWith("execute console command ")) {
                command = command.replace("execute console command ", "");
            }
            command = command.replace("{player}", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    /**
     * Same steps as the one-argument version, but reads the config from the given plugin rather
     * than the static field.
     */
    public static void assignDefaultGifts(Player player, NordatorDiscordSync plugin) {
        if (playerVerificationStatus.getOrDefault(player.getName(), false)) {
            return;
        }
        System.out.println("Assigning default gifts to player: " + player.getName());
        List<String> defaultGifts = plugin.getConfig().getStringList("default_gift");
        for (String gift : defaultGifts) {
            String command = gift;
            if (command.startsWith("execute console command ")) {
                command = command.replace("execute console command ", "");
            }
            command = command.replace("{player}", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    /**
     * nextInt gives 0 to 999999, and the format pads to six digits; for example, 4217 becomes
     * "004217".
     */
    public static String generateRandomCode() {
        SecureRandom random = new SecureRandom();
        return String.format("%06d", random.nextInt(1000000));
    }

    /**
     * Null when no code has been set for this name.
     */
    public static String getPlayerVerificationCode(Player player) {
        return verificationCodes.get(player.getName());
    }

    public static void setPlayerVerificationCode(String playerName, String code) {
        verificationCodes.put(playerName, code);
    }

    public static String getPlayerDiscordId(String playerName) {
        return playerDiscordIds.get(playerName);
    }

    /**
     * Linear scan over all links. If several names share one ID, whichever the HashMap iterates
     * first wins. Returns null if none match.
     */
    public static String getPlayerNameByDiscordId(String discordId) {
        return playerDiscordIds.entrySet().stream()
                .filter(entry -> entry.getValue().equals(discordId))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Unknown names read as false.
     */
    public static Boolean getPlayerVerificationStatus(String playerName) {
        return playerVerificationStatus.getOrDefault(playerName, false);
    }

    public static Boolean getPlayer2FAStatus(String playerName) {
        return player2FAStatus.getOrDefault(playerName, false);
    }

    /**
     * Saved at once, but it only reaches the file when the player has a linked Discord ID.
     */
    public static void setPlayer2FAStatus(String playerName, boolean status) {
        player2FAStatus.put(playerName, status);
        savePlayerData();
    }

    public static void addPendingVerification(String playerName, String discordUserId) {
        pendingVerification.put(playerName, discordUserId);
    }

    /**
     * Returns the removed Discord ID, or null if none was pending.
     */
    public static String removePendingVerification(String playerName) {
        return pendingVerification.remove(playerName);
    }

    /**
     * Both a matching code and a pending Discord ID are required. On success, the Discord side is
     * updated for the configured guild first, then the link is stored as newly verified.
     */
    public static boolean validateCode(Player player, String code) {
        String storedCode = verificationCodes.get(player.getName());
        if (storedCode != null && storedCode.equals(code)) {
            String discordUserId = pendingVerification.get(player.getName());
            if (discordUserId != null) {
                DiscordBotManager.discordUpdate(player, discordUserId, plugin.getConfig().getString("discord.guild-id"), plugin);
                storePlayerData(player.getName(), discordUserId, true);
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermission(Player player, String permission) {
        // getUser returns only users LuckPerms currently has loaded, so a player who is not loaded
        // falls through to false.
        User user = LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId());
        
        if (user != null) {
            boolean hasPerm = user.getCachedData()
                .getPermissionData()
                .checkPermission(permission)
                .asBoolean();
                
            System.out.println("Checking permission for player " + player.getName() + 
                             ": " + permission + " = " + hasPerm);
            
            return hasPerm;
        }
        System.out.println("User not found in LuckPerms: " + player.getName());
        return false;
    }

    /**
     * Players with no timestamp can always claim.
     */
    public static boolean canClaimBoost(String playerName) {
        if (!playerBoostTimestamps.containsKey(playerName)) {
            return true;
        }
        long lastBoostTimestamp = playerBoostTimestamps.get(playerName);
        long timeSinceLastBoost = System.currentTimeMillis() - lastBoostTimestamp;
        // 7 days in milliseconds
        long oneWeekInMillis = 7 * 24 * 60 * 60 * 1000;
        // Example: a claim three days ago gives 259,200,000 ms, which is not greater than
        // 604,800,000, so the result is false. The int product fits well within int range.
        return timeSinceLastBoost > oneWeekInMillis;
    }

    public static void updateBoostTimestamp(String playerName) {
        // Uses the current wall-clock time and persists it immediately.
        playerBoostTimestamps.put(playerName, System.currentTimeMillis());
        savePlayerData();
    }

    public static long getPlayerBoostTimestamp(String playerName) {
        return playerBoostTimestamps.getOrDefault(playerName, 0L);
    }
    
    /**
     * Returns false at the first missing link: no Discord ID, no JDA connection, or no configured
     * guild.
     */
    public static boolean hasPlayerBoosted(String playerName) {
        String discordId = playerDiscordIds.get(playerName);
        if (discordId == null) {
            return false;
        }
        
        JDA jda = plugin.getJda();
        if (jda == null) {
            return false;
        }
        
        Guild guild = jda.getGuildById(plugin.getConfig().getString("discord.guild-id"));
        if (guild == null) {
            return false;
        }
        
        // complete() blocks the calling thread until Discord answers. Unknown member or user
        // errors map to null, and other errors are thrown from complete.
        Member member = guild.retrieveMemberById(discordId).onErrorMap(ErrorResponse.test(ErrorResponse.UNKNOWN_MEMBER, ErrorResponse.UNKNOWN_USER), error -> null).complete();
        if (member == null) {
            return false;
        }
        
        // A non-null boost time means the member is currently boosting the guild.
        return member.getTimeBoosted() != null;
    }

    /**
     * Unknown names read as false.
     */
    public static boolean is2FAVerified(String playerName) {
        return player2FAVerified.getOrDefault(playerName, false);
    }

    public static void set2FAVerified(String playerName, boolean verified) {
        // Persisted only for players with a linked Discord ID, as savePlayerData iterates that
        // map.
        player2FAVerified.put(playerName, verified);
        savePlayerData();
    }
}
