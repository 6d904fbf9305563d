// Stand-in for the Bukkit API: a player on the stand-in Server. All they are shown prints on the
// console as "[NAME] text" and is kept in getShown().
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final List<String> shown = new ArrayList<>();
    private Location location;
    private Inventory openInventory;
    private boolean online = true;
    private boolean op;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    /** The same id for the same name, as a server in offline mode gives. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Null when no menu is open; Bukkit instead returns the view of the player's own inventory.
     */
    public Inventory getOpenInventory() { return openInventory; }
    public List<String> getShown() { return shown; }
    public boolean isOnline() { return online; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status alone; on Bukkit, permissions granted or defaulting
        // to all players count too.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        show(ChatColor.stripColor(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound " + sound);
    }

    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        show("menu " + ChatColor.stripColor(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                show("  slot " + slot + ": " + ChatColor.stripColor(inventory.getItem(slot).toString()));
            }
        }
    }

    public void closeInventory() {
        if (openInventory == null) return;
        openInventory = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this));
    }

    /**
     * Bukkit's teleport fires a cancellable PlayerTeleportEvent and returns a boolean; this stub
     * does neither.
     */
    public void teleport(Player destination) {
        location = destination.getLocation();
        show("teleported to " + location);
    }

    public void moveTo(double x, double y, double z) {
        location = new Location(location.getWorld(), x, y, z);
    }

    /** Leaving closes the open menu; the player is no longer online. */
    public void quit() {
        closeInventory();
        online = false;
    }

    private void show(String text) {
        shown.add(text);
        System.out.println("[" + name + "] " + text);
    }
}
