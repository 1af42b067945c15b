/*
 * Gates each joining player behind Discord two-factor approval. On join, the player's verified
 * flag is reset and, when they are linked and a guild is set, their Discord state is synced. If
 * 2FA is on for the server and enabled for that linked player, they are frozen, added to
 * pending2FA, sent a Discord request, and kicked after 200 ticks unless verifyPlayer has removed
 * them from the set by then. While a player is pending, chat and commands are cancelled.
 * pending2FA is the state shared by the join handler, the delayed kick task, verifyPlayer and the
 * two blocking handlers.
 */
package org.nordator;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerJoinListener implements Listener {

    private final NordatorDiscordSync plugin;
    /**
     * A concurrent set, because the async chat handler reads it off the main thread while join,
     * verifyPlayer and the kick task change it.
     */
    private final Set<UUID> pending2FA = ConcurrentHashMap.newKeySet();

    public PlayerJoinListener(NordatorDiscordSync plugin) {
        this.plugin = plugin;
    }

    /**
     * Release path for an approved login: it undoes the freeze applied in onPlayerJoin and marks
     * the player verified.
     */
    public void verifyPlayer(Player player) {
        // Removing the player first makes the pending check in the delayed kick task fail, so the
        // approved player is not kicked.
        pending2FA.remove(player.getUniqueId());
        // 0.2 is Bukkit's default walk speed, undoing the 0 set while pending.
        player.setWalkSpeed(0.2f);
        player.removePotionEffect(PotionEffectType.SLOW);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("2fa_login_success")));
        DataManager.set2FAVerified(player.getName(), true);

    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String discordUserId = DataManager.getPlayerDiscordId(player.getName());
        // Reset on every join, so an approval from an earlier session does not carry over.
        DataManager.set2FAVerified(player.getName(), false);
        String guildId = plugin.getConfig().getString("discord.guild-id");
        // The Discord update needs both a link and a non-empty guild id, and it runs whether or
        // not 2FA is enabled.
        if (discordUserId != null && guildId != null && !guildId.isEmpty()) {
            DiscordBotManager.discordUpdate(player, discordUserId, guildId, plugin);
        }
        // With 2FA disabled server-wide, any leftover freeze from an earlier session is cleared
        // and the player is told.
        if (!plugin.getConfig().getBoolean("2fa.enabled")) {
            player.setWalkSpeed(0.2f);
            player.removePotionEffect(PotionEffectType.SLOW);
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("2fa_not_enabled_server")));
            return;
        }

        // Only linked players whose own 2FA setting is on are frozen; everyone else falls to the
        // else branch.
        if (discordUserId != null && DataManager.getPlayer2FAStatus(player.getName())) {
            if (DataManager.is2FAVerified(player.getName())) {
                player.setWalkSpeed(0.2f);
                player.removePotionEffect(PotionEffectType.SLOW);
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                return;
            }

            pending2FA.add(player.getUniqueId());
            player.setWalkSpeed(0);
            // An Integer.MAX_VALUE duration keeps the effect on until verifyPlayer removes it. The
            // two false flags make it non-ambient and hide its particles.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, Integer.MAX_VALUE, 10, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
            player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("waiting_2fa")));

            DiscordBotManager.send2FARequest(player, plugin);

            // Kick the player if still unverified after 200 ticks
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The kick requires both that the player is still pending and that they are
                    // not yet marked verified.
                    if (pending2FA.contains(player.getUniqueId()) && !DataManager.is2FAVerified(player.getName())) {
                        player.kickPlayer(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("2fa_timeout")));
                        pending2FA.remove(player.getUniqueId());
                    }
                }
            }.runTaskLater(plugin, 200L);
        } else {
            player.setWalkSpeed(0.2f);
            player.removePotionEffect(PotionEffectType.SLOW);
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("not_enabled_2fa")));
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Cancelled at normal priority, so MessageListener, which ignores cancelled chat, does not
        // relay a pending player's messages.
        if (pending2FA.contains(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("2fa_access_denied")));
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Blocks every command, including any command that might otherwise complete verification
        // in game.
        if (pending2FA.contains(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(ColorUtil.color(NordatorDiscordSync.PREFIX + plugin.getLanguageManager().getMessage("2fa_access_denied")));
        }
    }
}
