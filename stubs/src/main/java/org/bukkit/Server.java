// Stand-in for a Minecraft server: a plain console server. It loads plugins/*.jar, then reads
// lines from standard input (see the README) that let people join, type commands, click menus,
// move and let time pass. It is no game: it holds only what the plug-in and its tests need.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Bukkit's Server is an interface that server software implements; this stub is a class that also
 * reads console lines.
 */
public class Server {
    static Server current;

    private final File folder;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server whose plug-ins keep their data under folder/plugins. */
    public Server(File folder) {
        this.folder = folder;
        // Each new Server replaces the one behind Bukkit's static methods, whereas Bukkit refuses
        // to set its server a second time.
        current = this;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        System.out.println("Ready. Type join NAME, NAME /COMMAND, click NAME SLOT, wait SECONDS, stop ...");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.handle(line.trim());
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        server.stop();
    }

    /** Loads a plug-in jar or class folder with its plugin.yml and enables it. */
    public JavaPlugin load(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Object usage = entry.getValue() instanceof Map<?, ?> map ? map.get("usage") : null;
                Command command = new Command(entry.getKey().toString(), usage != null ? usage.toString() : "/<command>", plugin);
                commands.put(command.getName().toLowerCase(), command);
            }
        }
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** One console line: see the README for the forms. */
    public void handle(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                players.put(words[1].toLowerCase(), new Player(this, words[1], new Location(world, 0, 64, 0)));
                System.out.println(words[1] + " joined the game");
            }
            case "quit" -> {
                online(words[1]).quit();
                players.remove(words[1].toLowerCase());
                System.out.println(words[1] + " left the game");
            }
            case "op" -> online(words[1]).setOp(true);
            case "click" -> click(online(words[1]), Integer.parseInt(words[2]));
            case "close" -> online(words[1]).closeInventory();
            case "move" -> online(words[1]).moveTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]));
            case "wait" -> {
                for (long i = Math.round(Double.parseDouble(words[1]) * 20); i > 0; i--) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    tick(1);
                }
            }
            default -> {
                if (words[0].startsWith("/")) dispatch(console, line.substring(1));
                else if (words.length > 1 && words[1].startsWith("/")) {
                    dispatch(online(words[0]), line.substring(line.indexOf('/') + 1));
                } else System.out.println("Unknown line: " + line);
            }
        }
    }

    /** Runs a typed command, without its slash, as the sender. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        // Only names declared in plugin.yml are looked up; the aliases and plugin-name: prefixed
        // forms that Bukkit also accepts give Unknown command here.
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        // No permission is tested before the executor runs, whereas Bukkit first checks the
        // command's plugin.yml permission and refuses the sender.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The player clicks a raw slot of the menu they have open. */
    public void click(Player player, int slot) {
        Inventory menu = player.getOpenInventory();
        if (menu == null) {
            System.out.println(player.getName() + " has no menu open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, menu, slot);
        pluginManager.callEvent(event);
        if (event.isCancelled()) System.out.println("The click was cancelled");
    }

    /** Runs the scheduler for that many ticks (20 a second). */
    public void tick(int ticks) {
        // Tasks run only when tick is called, by a test or a wait line; Bukkit's scheduler ticks
        // by itself, 20 times a second.
        for (int i = 0; i < ticks; i++) {
            for (BukkitRunnable task : List.copyOf(tasks)) {
                if (!task.tick()) tasks.remove(task);
            }
        }
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    public Command getCommand(String name, JavaPlugin owner) {
        Command command = commands.get(name.toLowerCase());
        return command != null && command.getPlugin() == owner ? command : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    private Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
