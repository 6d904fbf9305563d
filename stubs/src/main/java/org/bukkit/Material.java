// Stand-in for the Bukkit API: the item types that the plug-in and its config.yml name.
package org.bukkit;

public enum Material {
    STONE, PLAYER_HEAD, RED_WOOL, LIME_WOOL, COMPASS;

    /** The material with this name, ignoring case, or null when there is none. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase().replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
