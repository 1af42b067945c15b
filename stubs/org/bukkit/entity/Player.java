// Stand-in for Bukkit's Player: name, UUID, op, permissions, address, walk speed, potion effects, the messages
// it was sent and the reason it was kicked; chat() fires the chat or command events a real client's line would.
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends CommandSender implements OfflinePlayer {

    private final UUID uniqueId;
    private final Map<PotionEffectType, PotionEffect> potionEffects = new HashMap<>();
    private float walkSpeed = 0.2f;
    public String kickReason;

    public Player(String name) {
        super(name, false);
        // Every player gets the name-based offline-mode UUID in this stub, whereas an online-mode
        // Bukkit server uses the account's UUID.
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        // Always the loopback address on port 25565 in this stub; Bukkit gives the connecting
        // client's address.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return potionEffects.containsKey(type);
    }

    public void kickPlayer(String reason) {
        kickReason = reason;
        Bukkit.getOnlinePlayers().remove(this);
    }

    public void chat(String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                Bukkit.dispatchCommand(this, message.substring(1));
            }
        } else {
            Bukkit.getPluginManager().callEvent(new AsyncPlayerChatEvent(this, message));
        }
    }
}
