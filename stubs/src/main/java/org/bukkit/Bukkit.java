// Stand-in for the Bukkit API: static access to the running stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    private Bukkit() {}

    /** The online player with this name, ignoring case, or null. */
    public static Player getPlayer(String name) {
        return Server.current.getPlayer(name);
    }

    /** The online player with this id, or null. */
    public static Player getPlayer(UUID id) {
        return Server.current.getPlayer(id);
    }

    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }
}
