// Stand-in for Bukkit's player events: the player, the line they sent (if any), and whether a listener cancelled it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerEvent {

    private final Player player;
    private final String message;
    private boolean cancelled;

    public PlayerEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Here even a join can be cancelled, unlike in Bukkit.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
