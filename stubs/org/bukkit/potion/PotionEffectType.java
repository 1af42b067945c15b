// Stand-in for Bukkit's PotionEffectType: the two effects the plug-in uses.
package org.bukkit.potion;

public class PotionEffectType {

    public static final PotionEffectType SLOW = new PotionEffectType();
    public static final PotionEffectType BLINDNESS = new PotionEffectType();
}
