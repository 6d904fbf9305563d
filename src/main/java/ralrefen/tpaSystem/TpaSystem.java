package ralrefen.tpaSystem;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. It holds the one instance that TpaCommand reaches through getInstance.
 */
public final class TpaSystem extends JavaPlugin {
    private static TpaSystem instance;

    @Override
    public void onEnable() {
        // This must run before new TpaCommand() below, because that class reads getInstance in a
        // field initialiser.
        instance = this;
        
        // Saves the default config.yml if the server is starting for the first time
        saveDefaultConfig();

        // Initialize the central command handler/logic manager
        TpaCommand tpaManager = new TpaCommand();
        
        // === Command Registration ===
        // Bind the classes to our registered commands in plugin.yml.
        // If a command isn't registered correctly in plugin.yml, this will throw a null pointer.
        getCommand("tpa").setExecutor(tpaManager);
        getCommand("tpahere").setExecutor(tpaManager);
        getCommand("tpaccept").setExecutor(tpaManager);
        getCommand("tpadeny").setExecutor(tpaManager);
        getCommand("tpatoggle").setExecutor(tpaManager);
        getCommand("tpaauto").setExecutor(tpaManager);
        getCommand("tpacancel").setExecutor(tpaManager);
        
        // Registers the admin command, also handled by the TpaCommand class
        getCommand("tpaadmin").setExecutor(tpaManager);
        
        // === Event Registration ===
        // Registers the TpaCommand class as a Listener so it can catch
        // events like InventoryClickEvent (for the TPA confirmation GUI)
        getServer().getPluginManager().registerEvents(tpaManager, this);

        // === Startup Console Logging ===
        // Fetch the version from plugin.yml to print it in the console
        String version = getDescription().getVersion();

        // The version printed here comes from the plugin description file.
        getLogger().info("=============================================");
        getLogger().info("     TPASystem v" + version);
        getLogger().info("     Loaded Successfully!");
        getLogger().info("     Use: /tpaadmin help");
        getLogger().info("=============================================");
    }

    /**
     * TpaCommand keeps requests, toggles and cooldowns only in private in-memory maps, so all of
     * them are lost when the plugin stops.
     */
    @Override
    public void onDisable() {
        // Log a safe shutdown message in the console
        getLogger().info("TPASystem has been safely disabled.");
    }

    /**
     * Gets the running instance of the plugin.
     * Allows other classes (like TpaCommand) to easily access this class's methods.
     * @return The TpaSystem plugin instance.
     */
    public static TpaSystem getInstance() { 
        // This returns null until onEnable has run.
        return instance; 
    }

    // =========================================================================
    // MESSAGE HANDLER
    // Fetches messages from config.yml, adds the prefix, and translates colors
    // =========================================================================
    public String getMsg(String path) {
        // Fetch the global prefix from settings (defaults to "&r" if missing)
        String prefix = getConfig().getString("settings.prefix", "&r");
        // Fetch the specific message based on the 'path' parameter passed in
        String message = getConfig().getString("messages." + path, "");
        
        // Combine the prefix and message, then translate '&' codes into Minecraft § colors
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    // =========================================================================
    // SOUND HANDLER
    // Safely converts string sounds from config.yml into Bukkit Sound objects
    // =========================================================================
    public Sound getSound(String path) {
        // A missing sound key makes getString return null and toUpperCase fail, and an unknown
        // name makes valueOf throw. Both are caught here. Upper-casing lets entries be written in
        // lowercase.
        try {
            // Assumes the sounds are formatted like "ENTITY_EXPERIENCE_ORB_PICKUP"
            return Sound.valueOf(getConfig().getString("sounds." + path).toUpperCase());
        } catch (Exception e) {
            // Failsafe: If a sound is missing or spelled wrong in the config, return a default click sound
            // instead of causing a NullPointerException or crashing the command.
            return Sound.UI_BUTTON_CLICK;
        }
    }
}
