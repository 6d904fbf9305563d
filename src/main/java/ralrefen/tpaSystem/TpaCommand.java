package ralrefen.tpaSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class TpaCommand implements CommandExecutor, Listener {
    /**
     * This initialiser only sees a non-null plugin because TpaSystem.onEnable assigns its instance
     * before it constructs this class.
     */
    private final TpaSystem plugin = TpaSystem.getInstance();
    
    // =========================================================================
    // DATA STORAGE (In-Memory)
    // We use HashMaps to store data temporarily while the server is running.
    // UUIDs are used instead of Player objects to prevent memory leaks if players quit.
    // =========================================================================
    private final Map<UUID, Boolean> tpaToggle = new HashMap<>();
    private final Map<UUID, Boolean> tpaAuto = new HashMap<>();
    /**
     * The two maps pendingRequests and activeSenders must always be changed together.
     * pendingRequests is keyed by sender and activeSenders by target, and every cancel, deny,
     * accept and expire path clears both.
     */
    private final Map<UUID, UUID> pendingRequests = new HashMap<>(); // Maps sender -> target
    private final Map<UUID, String> requestType = new HashMap<>();   // Maps target -> type (tpa or tpahere)
    /**
     * Keyed by target, so a target holds only one sender here. A newer request to the same target
     * replaces the older sender's entry.
     */
    private final Map<UUID, UUID> activeSenders = new HashMap<>();   // Maps target -> sender
    private final Map<UUID, Long> cooldowns = new HashMap<>();       // Maps sender -> timestamp
    private final Map<UUID, BukkitRunnable> expiryTimers = new HashMap<>(); // Maps sender -> expiry timer of its latest request
    private final Map<UUID, Boolean> teleporting = new HashMap<>();  // Tracks who is currently in a teleport countdown
    private final Map<UUID, Location> teleLocations = new HashMap<>(); // Tracks start location for "moved" check
    
    // Stores which GUI a player has open so we know which target/type to execute when they click "Confirm"
    private final Map<UUID, GuiSession> guiSessions = new HashMap<>();

    // =========================================================================
    // HELPER CLASS: GuiSession
    // A simple data container to hold the target and type while the GUI is open
    // =========================================================================
    private static class GuiSession {
        final UUID targetUUID;
        final String type;

        GuiSession(UUID targetUUID, String type) {
            this.targetUUID = targetUUID;
            this.type = type;
        }
    }

    // =========================================================================
    // COMMAND HANDLER
    // Routes incoming commands to their specific logic blocks
    // =========================================================================
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        
        // --- ADMIN COMMAND (/tpaadmin) ---
        // Handled separately so it works even for console senders
        if (cmd.getName().equalsIgnoreCase("tpaadmin")) {
            // The permission is checked before any subcommand, including help.
            if (!sender.hasPermission("tpasystem.admin")) { 
                sender.sendMessage(plugin.getMsg("no-permission")); 
                return true; 
            }
            // Any argument other than reload, or no argument at all, shows the help text.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // Settings are read from config at each use, so a reload takes effect on the next
                // command or click.
                plugin.reloadConfig();
                sender.sendMessage(plugin.getMsg("reload-success"));
                return true;
            }
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&e&lTPASystem &7- &6Admin Help Menu"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&b/tpaadmin help &7- Displays this help menu."));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&b/tpaadmin reload &7- Reloads the plugin configuration."));
            return true;
        }

        // Ensure only players can execute standard TPA commands
        if (!(sender instanceof Player p)) return true;

        // --- TOGGLE COMMANDS & ACTIONS ---
        
        // Toggle whether the player accepts TPA requests
        if (cmd.getName().equalsIgnoreCase("tpatoggle")) {
            // The default is true, so the first use of /tpatoggle turns requests off.
            boolean current = tpaToggle.getOrDefault(p.getUniqueId(), true);
            tpaToggle.put(p.getUniqueId(), !current);
            p.sendMessage(plugin.getMsg(!current ? "toggle-on" : "toggle-off"));
            p.playSound(p.getLocation(), plugin.getSound(!current ? "beacon-on" : "beacon-off"), 1, 1);
            return true;
        }
        
        // Toggle the player's "Automatic Accept" feature
        if (cmd.getName().equalsIgnoreCase("tpaauto")) {
            // The default is false, so the first use of /tpaauto turns auto-accept on.
            boolean current = tpaAuto.getOrDefault(p.getUniqueId(), false);
            tpaAuto.put(p.getUniqueId(), !current);
            p.sendMessage(plugin.getMsg(!current ? "auto-on" : "auto-off"));
            p.playSound(p.getLocation(), plugin.getSound(!current ? "beacon-on" : "beacon-off"), 1, 1);
            return true;
        }

        // --- TPA REQUESTS (/tpa & /tpahere) ---
        
        if (cmd.getName().equalsIgnoreCase("tpa") || cmd.getName().equalsIgnoreCase("tpahere")) {
            // Returning false makes Bukkit show the command's usage text.
            if (args.length < 1) return false; // Trigger default Bukkit usage error
            
            Player target = Bukkit.getPlayer(args[0]);

            // Check if the target is actually online
            if (target == null) { 
                p.sendMessage(plugin.getMsg("not-online")); 
                p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1); 
                return true; 
            }
            // Check if they are trying to send a request to themselves
            if (target == p) { 
                p.sendMessage(plugin.getMsg("cannot-tpa-self")); 
                p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1); 
                return true; 
            }
            
            // Check if the sender is still on cooldown from a previous successful TPA
            int cdSec = plugin.getConfig().getInt("settings.cooldown-seconds", 30);
            // An entry exists only once a request from this player has been accepted.
            if (cooldowns.containsKey(p.getUniqueId())) {
                // Calculate how much time is left based on when the cooldown started + config time
                long secondsLeft = ((cooldowns.get(p.getUniqueId()) / 1000) + cdSec) - (System.currentTimeMillis() / 1000);
                if (secondsLeft > 0) { 
                    p.sendMessage(plugin.getMsg("cooldown").replace("%time%", String.valueOf(secondsLeft))); 
                    p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1); 
                    return true; 
                }
            }
            
            // If all checks pass, open the confirmation GUI for the sender
            openTPAGUI(p, target, cmd.getName().toLowerCase());
            return true;
        }

        // --- CANCEL REQUEST (/tpacancel) ---
        
        if (cmd.getName().equalsIgnoreCase("tpacancel")) {
             if (!pendingRequests.containsKey(p.getUniqueId())) { 
                 p.sendMessage(plugin.getMsg("no-request-to-cancel")); 
                 p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1); 
                 return true; 
            }
            // Clean up all memory associated with this pending request
            UUID targetUUID = pendingRequests.remove(p.getUniqueId());
            // The target's entries are cleared only if a newer sender has not replaced this one.
            if (activeSenders.remove(targetUUID, p.getUniqueId())) requestType.remove(targetUUID);
            p.sendMessage(plugin.getMsg("tpa-cancelled"));
            p.playSound(p.getLocation(), plugin.getSound("pickup"), 1, 1);
            return true;
        }

        // --- ACCEPT REQUEST (/tpaccept) ---
        
        if (cmd.getName().equalsIgnoreCase("tpaccept")) {
            // Check if the target actually has a pending request waiting
            if (!activeSenders.containsKey(p.getUniqueId())) { 
                p.sendMessage(plugin.getMsg("no-pending")); 
                p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1); 
                return true; 
            }
            // Execute the teleportation logic
            executeAccept(activeSenders.get(p.getUniqueId()), p);
            return true;
        }

        // --- DENY REQUEST (/tpadeny) ---
        
        if (cmd.getName().equalsIgnoreCase("tpadeny")) {
            if (!activeSenders.containsKey(p.getUniqueId())) { 
                p.sendMessage(plugin.getMsg("no-pending")); 
                p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1); 
                return true; 
            }
            
            // Notify the original sender that their request was denied
            Player senderPlayer = Bukkit.getPlayer(activeSenders.get(p.getUniqueId()));
            if (senderPlayer != null) { 
                senderPlayer.sendMessage(plugin.getMsg("denied-sender").replace("%target%", p.getName())); 
                senderPlayer.playSound(senderPlayer.getLocation(), plugin.getSound("pickup"), 1, 1); 
            }
            p.sendMessage(plugin.getMsg("denied-target"));
            p.playSound(p.getLocation(), plugin.getSound("pickup"), 1, 1);
            
            // Clean up memory state
            UUID sUUID = activeSenders.get(p.getUniqueId());
            pendingRequests.remove(sUUID); 
            activeSenders.remove(p.getUniqueId()); 
            requestType.remove(p.getUniqueId());
            return true;
        }

        // Commands that are not routed above end here silently.
        return true;
    }

    // =========================================================================
    // GUI HANDLER
    // Dynamically builds the GUI based on the config.yml, styling each button
    // =========================================================================
    private void openTPAGUI(Player p, Player target, String type) {
        // Block the request entirely if the target has opted out
        if (!tpaToggle.getOrDefault(target.getUniqueId(), true)) { 
            p.sendMessage(plugin.getMsg("tpa-disabled")); 
            p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1); 
            return; 
        }

        // Create a 27-slot inventory with the title pulled from config
        String title = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("gui.title", "Confirm Request"));
        // 27 slots is three rows of nine. The buttons at 10, 12, 14 and 16 sit in the middle row.
        Inventory gui = Bukkit.createInventory(null, 27, title);

        // Slot 10: Cancel Button
        gui.setItem(10, createGuiItem("gui.cancel-item", "gui.cancel-name", "gui.cancel-lore", null));
        
        // Slot 12: Location Info
        String wName = target.getWorld().getName();
        // Only a world named exactly "world", ignoring case, is relabelled.
        if (wName.equalsIgnoreCase("world")) wName = "Overworld"; // Pretty formatting
        gui.setItem(12, createGuiItem("gui.location-item", "gui.location-name", "gui.location-lore", Map.of("%world%", wName)));
        
        // Slot 14: Target's Player Head (Skull)
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta sm = (SkullMeta) skull.getItemMeta();
        if (sm != null) { 
            sm.setOwningPlayer(target);
            sm.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&2Player Info"));
            sm.setLore(Collections.singletonList(ChatColor.GRAY + target.getName()));
            skull.setItemMeta(sm); 
        }
        gui.setItem(14, skull);
        
        // Slot 16: Confirm (Teleport) Button
        gui.setItem(16, createGuiItem("gui.confirm-item", "gui.confirm-name", "gui.confirm-lore", null));
        
        // Save the session so onInventoryClick knows who they are trying to TPA to
        guiSessions.put(p.getUniqueId(), new GuiSession(target.getUniqueId(), type));
        
        p.openInventory(gui);
        p.playSound(p.getLocation(), plugin.getSound("click"), 1, 1);
    }

    // =========================================================================
    // ITEM BUILDER
    // Generic method to cleanly generate custom items for the GUI
    // =========================================================================
    private ItemStack createGuiItem(String matPath, String namePath, String lorePath, Map<String, String> placeholders) {
        // Find the material from config, or default to STONE
        Material mat = Material.matchMaterial(plugin.getConfig().getString(matPath, "STONE"));
        ItemStack item = new ItemStack(mat != null ? mat : Material.STONE);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // Apply custom display name and translate color codes (&a, &l, etc)
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(namePath, "")));
            List<String> lore = new ArrayList<>();
            
            // Loop through the lore lines in the config
            for (String s : plugin.getConfig().getStringList(lorePath)) {
                String line = s;
                
                // Dynamically replace placeholders (like %world%)
                if (placeholders != null) {
                    for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                        line = line.replace(entry.getKey(), entry.getValue());
                    }
                }
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            
            // Apply the lore and write the meta back to the item
            meta.setLore(lore); 
            item.setItemMeta(meta);
        }
        return item;
    }

    // =========================================================================
    // GUI EVENTS
    // Listens specifically for clicks inside the TPA confirmation GUI
    // =========================================================================
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // The menu is recognised by title alone, and the title is re-read from config on every
        // click. After a reload that changes the title, menus that are already open no longer
        // match.
        String baseTitle = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("gui.title", "Confirm Request"));
        
        // Verify that this is actually our TPA GUI, not another menu
        if (!e.getView().getTitle().equals(baseTitle)) return;
        
        // This is cancelled before the session check, so even a menu with no session never lets
        // items move.
        e.setCancelled(true); // Prevent the player from stealing/modifying the buttons
        Player p = (Player) e.getWhoClicked();
        
        // Retrieve their session data. If null, there is no request to handle. Abort.
        GuiSession session = guiSessions.get(p.getUniqueId());
        if (session == null) return; 

        Player target = Bukkit.getPlayer(session.targetUUID);
        String type = session.type;
        
        // Ensure the target is still online
        if (target == null) { 
            p.closeInventory(); 
            return; 
        }

        // User clicked the Cancel Button (Slot 10)
        if (e.getRawSlot() == 10) { 
            p.closeInventory(); 
            p.sendMessage(plugin.getMsg("canceled")); 
            p.playSound(p.getLocation(), plugin.getSound("pickup"), 1, 1); 
        
        // User clicked the Confirm Button (Slot 16)
        } else if (e.getRawSlot() == 16) {
            // Closing the menu fires onInventoryClose, which drops this player's session. The
            // target and type were already copied into locals above, so the rest of this branch
            // still has them.
            p.closeInventory();
            
            // Double check they haven't already sent a request in the background
            if (pendingRequests.containsKey(p.getUniqueId())) { 
                p.sendMessage(plugin.getMsg("already-pending")); 
                return; 
            }
            
            // Save the request into our tracker HashMaps
            pendingRequests.put(p.getUniqueId(), target.getUniqueId());
            activeSenders.put(target.getUniqueId(), p.getUniqueId());
            requestType.put(target.getUniqueId(), type);
            
            p.sendMessage(plugin.getMsg(type.equals("tpa") ? "sent-tpa" : "sent-tpahere").replace("%target%", target.getName()));
            p.playSound(p.getLocation(), plugin.getSound("pickup"), 1, 1);
            
            // Check if the target has the "Auto-Accept" enabled
            if (tpaAuto.getOrDefault(target.getUniqueId(), false)) {
                p.sendMessage(plugin.getMsg("auto-accepted-sender").replace("%target%", target.getName()));
                target.sendMessage(plugin.getMsg("auto-accepted-target"));
                // Instantly trigger the acceptance logic
                executeAccept(p.getUniqueId(), target); 
                return;
            }

            // Send the notification to the target if they don't have auto-accept
            target.sendMessage("");
            target.sendMessage(plugin.getMsg(type.equals("tpa") ? "received-tpa" : "received-tpahere").replace("%sender%", p.getName()));
            target.playSound(target.getLocation(), plugin.getSound("click"), 1, 1);
            target.sendMessage("");
            
            // Start a delayed task to handle the request expiring if not accepted in time
            int expireTime = plugin.getConfig().getInt("settings.expire-seconds", 15);
            new BukkitRunnable() {
                // Only the timer of the sender's latest request may expire it
                { expiryTimers.put(p.getUniqueId(), this); }
                @Override
                public void run() {
                    // If the request is still in the HashMap after the delay, it expired!
                    if (expiryTimers.get(p.getUniqueId()) == this && pendingRequests.containsKey(p.getUniqueId()) && pendingRequests.get(p.getUniqueId()).equals(target.getUniqueId())) {
                        // Clean up memory, leaving the target's entries to a newer sender that replaced this one
                        pendingRequests.remove(p.getUniqueId());
                        if (activeSenders.remove(target.getUniqueId(), p.getUniqueId())) requestType.remove(target.getUniqueId());
                        
                        // Notify the sender that their request timed out
                        p.sendMessage(plugin.getMsg("expired").replace("%target%", target.getName()));
                        p.playSound(p.getLocation(), plugin.getSound("error"), 1, 1);
                    }
                }
            // Schedule for 20 ticks per second, multiplied by the expiration duration
            }.runTaskLater(plugin, expireTime * 20L); 
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) { 
        // Clean up session memory whenever the player closes the GUI
        guiSessions.remove(e.getPlayer().getUniqueId()); 
    }

    // =========================================================================
    // ACCEPTANCE LOGIC
    // Calculates who teleports to whom and handles movement checking
    // =========================================================================
    private void executeAccept(UUID senderUUID, Player target) {
        Player sender = Bukkit.getPlayer(senderUUID); 
        
        // The type has to be read before requestType is cleared below.
        String type = requestType.get(target.getUniqueId());
        
        // Clear out the request from memory
        pendingRequests.remove(senderUUID); 
        activeSenders.remove(target.getUniqueId()); 
        requestType.remove(target.getUniqueId());
        // Fail safe in case sender logged off right as target accepted; the request is already cleared
        if (sender == null) { 
            target.sendMessage(plugin.getMsg("not-online")); 
            target.playSound(target.getLocation(), plugin.getSound("error"), 1, 1); 
            return; 
        }
        
        // Start their cooldown timer so they can't spam requests
        cooldowns.put(sender.getUniqueId(), System.currentTimeMillis());
        
        // Notify both parties of acceptance
        target.sendMessage(plugin.getMsg("accepted-target"));
        sender.sendMessage(plugin.getMsg("accepted-sender").replace("%target%", target.getName()));
        target.playSound(target.getLocation(), plugin.getSound("levelup"), 1, 1); 
        sender.playSound(sender.getLocation(), plugin.getSound("levelup"), 1, 1);
        
        // Dynamic Teleport Logic: 
        // If it was a normal /tpa, the 'sender' is the one teleporting.
        // If it was a /tpahere, the 'target' is the one teleporting.
        Player teleporter = type.equals("tpa") ? sender : target;
        Player destination = type.equals("tpa") ? target : sender;
        
        // Mark the teleporter as being in a countdown and remember where it started
        teleporting.put(teleporter.getUniqueId(), true);
        // Cloning keeps the saved start separate from the Location object the player returned.
        teleLocations.put(teleporter.getUniqueId(), teleporter.getLocation().clone());

        int count = plugin.getConfig().getInt("settings.countdown-seconds", 5);
        
        // Start the repeating timer (every 20 ticks / 1 second) for the countdown
        new BukkitRunnable() {
            // The first run happens at once and shows the full count. With a count of 5 the player
            // sees 5, 4, 3, 2, 1 at seconds 0 to 4, and the teleport happens on the run at second
            // 5.
            int time = count;
            @Override
            public void run() {
                // Safety check: If either player logs out during the countdown, cancel the teleport
                if (!teleporter.isOnline() || !destination.isOnline()) { cancel(); return; }
                
                // Move-check: Compare the player's current X/Y/Z to the one saved at the start of the countdown
                Location oldLoc = teleLocations.get(teleporter.getUniqueId());
                Location newLoc = teleporter.getLocation();
                // Only X, Y and Z are compared, and with exact equality. Turning the head does not
                // cancel, but any change in position does, however small.
                if (oldLoc == null || oldLoc.getX() != newLoc.getX() || oldLoc.getY() != newLoc.getY() || oldLoc.getZ() != newLoc.getZ()) {
                    // Player moved, cancel teleport!
                    teleporter.sendMessage(plugin.getMsg("moved"));
                    teleporter.playSound(teleporter.getLocation(), plugin.getSound("error"), 1, 1);
                    teleporting.remove(teleporter.getUniqueId());
                    teleLocations.remove(teleporter.getUniqueId());
                    cancel(); return;
                }
                
                // If the timer hits 0, execute the actual teleportation
                if (time <= 0) {
                    // The teleporter is sent to where the destination player stands now, not where
                    // they stood on accept.
                    teleporter.teleport(destination);
                    teleporter.sendMessage(plugin.getMsg("success"));
                    teleporter.playSound(teleporter.getLocation(), plugin.getSound("success"), 1, 1);
                    // Clean up movement/tp memory tracking
                    teleporting.remove(teleporter.getUniqueId()); 
                    teleLocations.remove(teleporter.getUniqueId());
                    cancel();
                } else { 
                    // Otherwise, decrement the timer and tick the sound
                    teleporter.sendMessage(plugin.getMsg("countdown").replace("%time%", String.valueOf(time))); 
                    teleporter.playSound(teleporter.getLocation(), plugin.getSound("click"), 1, 1); 
                    time--; 
                }
            }
        // Schedule it to run starting immediately (0 delay), and repeat every 20 ticks (1 second)
        }.runTaskTimer(plugin, 0, 20);
    }
}
