/*
 * Loads a per-language YAML file from the plugin data folder into a flat key-to-text map and
 * serves messages from it by key, with {name} placeholders replaced from a caller-supplied map. A
 * second lookup, getCustomMessage, does not read that map at all: it picks hardcoded Turkish or
 * English text from the key and a language code, then applies the same placeholder replacement.
 * The constructor loads the file first and reads the verify channel id after it. A reload rebuilds
 * the map from disk, but the channel id keeps the value it had at construction.
 */
package org.nordator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageManager {
    private final NordatorDiscordSync plugin;
    /**
     * Parsed contents of the current lang_<code>.yml. It is replaced on each load and used only to
     * fill the messages map.
     */
    private FileConfiguration languageConfig;
    /**
     * Holds only the top-level keys of the language file. Nested sections are not flattened, so a
     * value under a.b cannot be found as "a.b".
     */
    private Map<String, String> messages;
    /**
     * Discord channel id embedded in the error_verify_channel text. It is final and set once, so
     * reloadLanguageFile does not pick up a changed config value.
     */
    private final String verifyChannelId;

    public LanguageManager(NordatorDiscordSync plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        loadLanguageFile();

        // Read after the file has loaded. If the config has no such entry this is null, and the
        // channel mention later contains the literal text "null".
        this.verifyChannelId = plugin.getConfig().getString("discord.verify-channel-id");
    }

    private void loadLanguageFile() {
        // The language code comes from the plugin on every load, so a reload also switches the
        // file when the configured language has changed.
        String language = plugin.getLanguage();
        // For example, a language of "tr" resolves to lang_tr.yml inside the data folder.
        File languageFile = new File(plugin.getDataFolder(), "lang_" + language + ".yml");

        if (!languageFile.exists()) {
            // With replace set to false, the bundled copy is written only when the file is
            // missing, so a file the server owner has edited is never overwritten.
            plugin.saveResource("lang_" + language + ".yml", false);
        }
        languageConfig = YamlConfiguration.loadConfiguration(languageFile);

        loadMessages();
        // Logged only after the messages map has been rebuilt.
        plugin.getLogger().info(ColorUtil.color("&aLanguage file lang_" + language + ".yml successfully loaded."));
    }

    private void loadMessages() {
        // Cleared first so that keys deleted from the file stop resolving after a reload, instead
        // of keeping their old text.
        messages.clear();
        for (String key : languageConfig.getKeys(false)) {
            // Each value is stored as the string Bukkit's configuration returns for that key.
            messages.put(key, languageConfig.getString(key));
        }
    }

    /**
     * A key absent from the map yields the text "Message not found: <key>" instead of null, so a
     * missing translation shows up visibly in chat.
     */
    public String getMessage(String key) {
        return messages.getOrDefault(key, "Message not found: " + key);
    }

    /**
     * Each map entry replaces every literal "{key}" with its value, in the map's iteration order.
     * For example, "Hi {player_name}" with player_name→Steve becomes "Hi Steve". Placeholders with
     * no entry stay as written. A null map skips replacement, but a null value inside the map
     * makes String.replace throw NullPointerException.
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = messages.getOrDefault(key, "Message not found: " + key);
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Replacement is chained, so a value that itself contains "{other}" can be
                // replaced again by a later entry.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return message;
    }

    public String getCustomMessage(String key, String language) {
        // Same as the three-argument form with no placeholders, so any {…} markers in the chosen
        // text are returned unreplaced.
        return getCustomMessage(key, language, null);
    }

    /**
     * Only the exact code "tr" selects the Turkish text; every other code, including "en", gets
     * English. The key must be non-null for the switch, and the language must be non-null for
     * every case except embed_footer and default, because they call language.equals. Reloading the
     * language file does not change these texts.
     */
    public String getCustomMessage(String key, String language, Map<String, String> placeholders) {
        String message;

        switch (key) {
            // Built-in translations for buttons, embed titles etc.
            case "embed_footer":
                // The same footer text is used for every language.
                message = "✅ www.example-site.example - discord.example/invite ✅";
                break;
            case "embed_title_error":
                message = language.equals("tr") ? "Hata" : "Error";
                break;
            case "embed_please_wait":
                message = language.equals("tr") ? "Tekrar işlem yapmak için lütfen biraz bekle!" : "Please wait a while to process again!";
                break;
            case "embed_description_already_verified":
                message = language.equals("tr") ? "Girmiş olduğunuz kullanıcı adı daha önce eşleştirilmiş!" : "The username you entered has already been matched!";
                break;
            case "embed_description_player_not_online":
                message = language.equals("tr") ? "Belirttiğiniz kullanıcı şuanda oyunda bulunmuyor!" : "The specified player is not currently online!";
                break;
            case "embed_ip_command_server_ip_title":
                message = language.equals("tr") ? "🌐⠀⠀Sunucumuzun IP Adresi⠀⠀🌐" : "🌐⠀⠀Server IP Address⠀⠀🌐";
                break;
            case "embed_ip_command_server_ip_not_found":
                message = language.equals("tr") ? "IP adresi bulunamadı" : "IP address not found";
                break;
            case "embed_site_command_site_title":
                message = language.equals("tr") ? "🌐⠀⠀Sunucumuzun Web Sitesi⠀⠀🌐" : "🌐⠀⠀Server Website⠀⠀🌐";
                break;
            case "embed_site_command_site_not_found":
                message = language.equals("tr") ? "Web sitesi bulunamadı" : "Website not found";
                break;
            case "embed_title_verification_code":
                message = language.equals("tr") ? "Doğrulama Kodu" : "Verification Code";
                break;
            case "embed_description_verification_code":
                // Contains {player_name} and {code}, which only get filled when the caller passes
                // a placeholder map.
                message = language.equals("tr") ?
                        "Oyuncu adınız: **{player_name}**\nDoğrulama kodunuz: **{code}**" :
                        "Your player name: **{player_name}**\nYour verification code: **{code}**";
                break;
            case "embed_title_server_info":
                message = language.equals("tr") ? "Sunucu Bilgileri" : "Server Information";
                break;
            case "embed_field_online_players":
                message = language.equals("tr") ? "Çevrimiçi Oyuncular" : "Online Players";
                break;
            case "embed_field_players":
                message = language.equals("tr") ? "Oyuncular" : "Players";
                break;
            case "embed_no_players_online":
                message = language.equals("tr") ? "Çevrimiçi oyuncu yok" : "No players online";
                break;
            case "embed_field_uptime":
                message = language.equals("tr") ? "Çalışma Süresi" : "Uptime";
                break;
            case "embed_title_2fa":
                message = language.equals("tr") ? "2FA Koruması" : "2FA Guarding";
                break;
            case "embed_2fa_description":
                message = language.equals("tr") ?
                        "Hesabınız için 2FA ayarlarını yönetin." :
                        "Manage the 2FA settings for your account.";
                break;
            case "embed_2fa_playername":
                message = language.equals("tr") ? "Oyuncu Adı" : "Player Name";
                break;
            case "embed_2fa_discordid":
                // Both languages use the same text here.
                message = language.equals("tr") ? "Discord ID" : "Discord ID";
                break;
            case "embed_2fa_status":
                message = language.equals("tr") ? "2FA Durumu" : "2FA Status";
                break;

            case "embed_2fa_login_successful":
                message = language.equals("tr") ? "Giriş Onaylandı!" : "Login Approved!";
                break;

            case "embed_2fa_login_deny":
                message = language.equals("tr") ? "Giriş Reddedildi!" : "Login Denied!";
                break;

            case "embed_2fa_2fa_activated":
                message = language.equals("tr") ? "2fa Aktifleştirildi!" : "2fa Activated!";
                break;

            case "embed_2fa_2fa_deactivated":
                message = language.equals("tr") ? "2fa Devre-Dışı Bırakıldı!" : "2fa de-Activated!";
                break;

            case "2fa_not_enabled_server":
                message = language.equals("tr") ?
                        "Bu sunucuda 2fa aktif edilmemiş. Sunucu yöneticiyle iletişime geçiniz." :
                        "2FA is not activated on this server. Contact the server administrator.";
                break;

            case "2fa_require_account_verify":
                message = language.equals("tr") ?
                        "2FA'yı etkinleştirmek için hesabınızın eşleştirilmiş olması gerekir. Lütfen hesabınızı eşleştirin ve tekrar deneyin." :
                        "To enable 2FA, your account must be paired. Please pair your account and try again.";
                break;

            case "embed_login_verification_title":
                message = language.equals("tr") ? "Giriş Doğrulama" : "Login Verification";
                break;
            case "embed_login_verification_description":
                // Expects {player_name} and {ip_address} in the placeholder map.
                message = language.equals("tr") ?
                        "Aşağıdaki bilgilerle giriş yapıldı:\n\nKullanıcı Adı: {player_name}\nIP Adresi: {ip_address}\n\nBu giriş size mi ait?" :
                        "Login was made with the following information:\n\nUsername: {player_name}\nIP Address: {ip_address}\n\nIs this login yours?";
                break;
            case "embed_report_title":
                message = language.equals("tr") ? "Yeni bir rapor var!" : "There is a new report!";
                break;
            case "embed_report_info":
                // Expects {player_name}, {reason} and {reporter} in the placeholder map.
                message = language.equals("tr") ?
                        "**Raporlanan Kullanıcı:** {player_name}\n**Rapor Sebebi:** {reason}\n**Rapor Eden:** {reporter}" :
                        "**Reported User:** {player_name}\n**Report Reason:** {reason}\n**Reporter:** {reporter}";
                break;
            case "embed_message_listener_title":
                message = language.equals("tr") ? "Oyun içi mesaj" : "In-game message";
                break;
            case "embed_command_listener_title":
                message = language.equals("tr") ? "Oyun içi komut" : "In-game command";
                break;
            case "placeholder_account_not_linked":
                message = language.equals("tr") ? "Hesabınızı Eşleyiniz!" : "Synchronize Your Account!";
                break;
            case "placeholder_dont_boost_server":
                message = language.equals("tr") ? "Sunucuda Boostunuz Yok!" : "You Don't Have Boost on the Server!";
                break;
            case "placeholder_boost_time_unknown":
                message = language.equals("tr") ? "Boost Zamanı Bilinmiyor!" : "Boost Time Unknown!";
                break;
            case "placeholder_you_can_get_your_reward":
                message = language.equals("tr") ? "Ödülünüzü Alabilirsiniz!" : "You Can Get Your Reward!";
                break;

            case "error_verify_channel":
                // Builds a Discord channel mention of the form <#id> from verifyChannelId, which
                // is concatenated directly rather than passed as a placeholder.
                message = language.equals("tr") ?
                        "Bu komutu sadece <#" + verifyChannelId + "> kanalında kullanabilirsiniz." :
                        "You can use this command only in <#" + verifyChannelId + "> channel.";
                break;

            case "button_approve":
                message = language.equals("tr") ? "Onayla" : "Approve";
                break;

            case "button_reject":
                message = language.equals("tr") ? "Reddet" : "Reject";
                break;

            case "button_enable_2fa":
                message = language.equals("tr") ? "2FA'yı Etkinleştir" : "Enable 2FA";
                break;

            case "button_disable_2fa":
                message = language.equals("tr") ? "2FA'yı Devre Dışı Bırak" : "Disable 2FA";
                break;

            case "button_2fa_status":
                message = language.equals("tr") ? "2FA Durumu" : "2FA Status";
                break;
            case "button_2fa_status_enabled":
                // The two status texts below carry {player_name}, so callers need a placeholder
                // map to fill it.
                message = language.equals("tr") ? "{player_name} için 2FA etkin" : "2FA Enabled for {player_name}";
                break;
            case "button_2fa_status_not_linked":
                message = language.equals("tr") ? "{player_name} için 2FA Bağlantılı Değil" : "2FA Not Linked for {player_name}";
                break;

            case "plugin_error_license_verification_failed":
                message = language.equals("tr") ? "Lisans doğrulaması başarısız! Eklenti devre dışı bırakılıyor." : "License verification failed! The plugin is being disabled.";
                break;

            case "plugin_error_placeholderapi_not_found":
                message = language.equals("tr") ? "PlaceholderAPI bulunamadı! Eklenti devre dışı bırakılıyor." : "PlaceholderAPI not found! The plugin is being disabled.";
                break;

            case "plugin_success_placeholderapi_found":
                message = language.equals("tr") ? "PlaceholderAPI bağlantısı başarıyla sağlandı." : "PlaceholderAPI found and connected successfully.";
                break;
            case "plugin_error_invalid_license":
                message = language.equals("tr") ? "Lisans doğrulama hatası: Geçersiz lisans anahtarı." : "License validation error: Invalid license key.";
                break;
            case "plugin_error_invalid_version":
                message = language.equals("tr") ? "Lisans doğrulama hatası: Geçersiz eklenti sürümü." : "License validation error: Invalid plugin version.";
                break;
            case "plugin_error_invalid_ip":
                message = language.equals("tr") ? "Lisans doğrulama hatası: Geçersiz IP adresi." : "License validation error: Invalid IP address.";
                break;
            case "plugin_error_unknown":
                message = language.equals("tr") ? "Lisans doğrulama hatası: Bilinmeyen hata." : "License validation error: Unknown error.";
                break;
            case "plugin_error_license_validation_exception":
                message = language.equals("tr") ? "Lisans doğrulama sırasında bir hata oluştu." : "An error occurred during license validation.";
                break;

            case "plugin_error_discord_token_missing":
                message = language.equals("tr") ? "Discord bot token eksik veya geçersiz. Lütfen geçerli bir token sağlayın." : "Discord bot token is missing or invalid. Please provide a valid token.";
                break;

            case "plugin_error_discord_bot_start_failed":
                message = language.equals("tr") ? "Discord botu başlatılamadı. Lütfen token'i kontrol edin." : "Failed to start the Discord bot. Please check the token.";
                break;
            case "plugin_success_discord_bot_started":
                message = language.equals("tr") ? "Discord bot bağlantısı başarılı, hoş geldiniz!" : "Discord bot connection successful, welcome!";
                break;
            default:
                // Unknown keys return the same fallback text as getMessage. The placeholder loop
                // below still runs on it.
                message = "Message not found: " + key;
                break;
        }

        // Identical to the replacement in getMessage(String, Map), so both lookup paths follow the
        // same placeholder rules.
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return message;
    }


    /**
     * Re-runs the full load: the file is copied again if it was deleted, and the map is rebuilt.
     * verifyChannelId and the hardcoded texts in getCustomMessage are unaffected.
     */
    public void reloadLanguageFile() {
        loadLanguageFile();
    }
}
