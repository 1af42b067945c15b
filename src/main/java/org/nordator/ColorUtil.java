package org.nordator;

public class ColorUtil {

    // Turns '&' colour and format codes into the section-sign codes that Minecraft shows
    public static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
