/*
 * Runs the TPA plug-in end to end on the console Server from org.bukkit. Before each test, a new
 * server under target/test-server loads target/classes, and Alice and Bob join at 0 64 0. Tests
 * feed lines to Server.handle, then check what each player was shown, where they stand and which
 * menu is open. Time passes only through server.tick, at 20 ticks a second, so countdowns and
 * expiry are checked at exact tick counts.
 */
package ralrefen.tpaSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Loads the plug-in as the stand-in server does and acts as its console. */
class TpaCommandTest {
    /**
     * The server gives each plug-in the folder folder/plugins/<name from plugin.yml>, so this is
     * where the plug-in saves its config.yml.
     */
    private static final Path CONFIG = Path.of("target/test-server/plugins/TPASystem/config.yml");
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Deleting the file first makes each test start from the bundled config, not one that an
        // earlier test edited.
        Files.deleteIfExists(CONFIG);
        // The constructor also makes this the server behind Bukkit's static lookups, so the
        // plug-in finds this test's players.
        server = new Server(new File("target/test-server"));
        server.load(new File("target/classes"));
        run("join Alice", "join Bob");
    }

    private void run(String... lines) {
        // Lines take Server.handle's forms: 'NAME /command' runs as that player, '/command' runs
        // as the console, and join, quit, op, click, close and move act on a player.
        for (String line : lines) server.handle(line);
    }

    private Player player(String name) {
        return server.getPlayer(name);
    }

    private boolean saw(String name, String text) {
        // contains on the list needs one whole shown line to equal the text, with colour codes
        // already stripped.
        return player(name).getShown().contains(text);
    }

    private void assertAt(String name, double x, double y, double z) {
        Location at = player(name).getLocation();
        assertEquals(List.of(x, y, z), List.of(at.getX(), at.getY(), at.getZ()));
    }

    /** Alice sends Bob a request of this type through the menu. */
    private void request(String type) {
        // Slot 16 is the Confirm button of the menu that /tpa and /tpahere open.
        run("Alice /" + type + " Bob", "click Alice 16");
    }

    private void editConfig(String from, String to) throws IOException {
        Files.writeString(CONFIG, Files.readString(CONFIG).replace(from, to));
        run("/tpaadmin reload");
    }

    @Test
    void enableSavesConfigAndBindsCommands() throws IOException {
        // Passes only if the saved file's text equals the config.yml resource exactly.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(CONFIG));
        run("Alice /tpacancel");
        assertTrue(saw("Alice", "[TPA] You have no request to cancel."));
    }

    @Test
    void tpaOpensConfirmMenu() {
        run("Alice /tpa Bob");
        Inventory menu = player("Alice").getOpenInventory();
        assertEquals("\u00A78Confirm Request", menu.getTitle());
        assertTrue(saw("Alice", "  slot 10: RED_WOOL \"Cancel\" [Close without sending.]"));
        assertTrue(saw("Alice", "  slot 12: COMPASS \"Location\" [World: Overworld]"));
        assertTrue(saw("Alice", "  slot 14: PLAYER_HEAD \"Player Info\" [Bob]"));
        assertTrue(saw("Alice", "  slot 16: LIME_WOOL \"Confirm\" [Send the request.]"));
        // assertSame: the head must name Bob's own Player object, not merely a player with his
        // name.
        assertSame(player("Bob"), ((SkullMeta) menu.getItem(14).getItemMeta()).getOwningPlayer());
    }

    @Test
    void confirmClickSendsRequest() {
        request("tpa");
        assertNull(player("Alice").getOpenInventory());
        assertTrue(saw("Alice", "[TPA] Request sent to Bob."));
        assertTrue(saw("Bob", "[TPA] Alice wants to teleport to you. /tpaccept or /tpadeny"));
    }

    @Test
    void cancelClickSendsNothing() {
        run("Alice /tpa Bob", "click Alice 10", "Bob /tpaccept");
        assertNull(player("Alice").getOpenInventory());
        assertTrue(saw("Alice", "[TPA] Request not sent."));
        assertTrue(saw("Bob", "[TPA] You have no pending request."));
    }

    @Test
    void clicksInMenuAreCancelledAndClosingDropsSession() {
        run("Alice /tpa Bob");
        Inventory menu = player("Alice").getOpenInventory();
        // Events are sent directly so the test can read isCancelled, which Server.click only
        // prints.
        InventoryClickEvent info = new InventoryClickEvent(player("Alice"), menu, 12);
        server.getPluginManager().callEvent(info);
        assertTrue(info.isCancelled());

        // After close fires InventoryCloseEvent, a Confirm click on the same menu is still
        // cancelled but sends nothing.
        run("close Alice");
        InventoryClickEvent late = new InventoryClickEvent(player("Alice"), menu, 16);
        server.getPluginManager().callEvent(late);
        assertTrue(late.isCancelled());
        assertFalse(saw("Alice", "[TPA] Request sent to Bob."));

        InventoryClickEvent other = new InventoryClickEvent(player("Alice"), new Inventory(27, "Chest"), 16);
        server.getPluginManager().callEvent(other);
        assertFalse(other.isCancelled());
    }

    @Test
    void acceptTeleportsSenderToTargetAfterCountdown() {
        // Bob moves again after accepting, so Alice must land where he is when the countdown ends,
        // at 20 70 20.
        run("move Bob 10 64 10");
        request("tpa");
        run("Bob /tpaccept", "move Bob 20 70 20");
        assertTrue(saw("Bob", "[TPA] You accepted the request."));
        assertTrue(saw("Alice", "[TPA] Bob accepted your request."));
        // 100 ticks are five seconds: all five countdown lines have shown, but the teleport itself
        // runs on tick 101.
        server.tick(100);
        for (int i = 5; i >= 1; i--) assertTrue(saw("Alice", "[TPA] Teleporting in " + i + "..."));
        assertAt("Alice", 0, 64, 0);
        server.tick(1);
        assertAt("Alice", 20, 70, 20);
        assertTrue(saw("Alice", "[TPA] Teleported!"));
        // By now the request's 300-tick expiry has passed; no expiry notice shows that accepting
        // removed the request.
        server.tick(300);
        assertFalse(saw("Alice", "[TPA] Your request to Bob expired."));
    }

    @Test
    void tpahereTeleportsTargetToSender() {
        run("move Alice 5 70 5");
        request("tpahere");
        assertTrue(saw("Bob", "[TPA] Alice wants you to teleport to them. /tpaccept or /tpadeny"));
        run("Bob /tpaccept");
        // 101 ticks: the five-second countdown plus the tick on which the teleport runs.
        server.tick(101);
        assertAt("Bob", 5, 70, 5);
        assertAt("Alice", 5, 70, 5);
        assertTrue(saw("Bob", "[TPA] Teleported!"));
    }

    @Test
    void movingDuringCountdownCancelsTeleport() {
        run("move Bob 10 64 10");
        request("tpa");
        run("Bob /tpaccept");
        server.tick(1);
        // Alice moves one block after the first tick; the countdown must stop before its 4 message
        // and leave her there.
        run("move Alice 1 64 0");
        server.tick(200);
        assertTrue(saw("Alice", "[TPA] You moved, so the teleport was cancelled."));
        assertFalse(saw("Alice", "[TPA] Teleporting in 4..."));
        assertAt("Alice", 1, 64, 0);
    }

    @Test
    void logoutDuringCountdownCancelsTeleport() {
        run("move Bob 10 64 10");
        request("tpa");
        // Bob, the destination, quits right after accepting, so not even the first countdown line
        // may appear.
        run("Bob /tpaccept", "quit Bob");
        server.tick(200);
        assertAt("Alice", 0, 64, 0);
        assertFalse(saw("Alice", "[TPA] Teleporting in 5..."));
    }

    @Test
    void denyTellsBothAndClearsRequest() {
        request("tpa");
        run("Bob /tpadeny", "Bob /tpaccept", "Alice /tpacancel");
        assertTrue(saw("Alice", "[TPA] Bob denied your request."));
        assertTrue(saw("Bob", "[TPA] You denied the request."));
        assertTrue(saw("Bob", "[TPA] You have no pending request."));
        assertTrue(saw("Alice", "[TPA] You have no request to cancel."));
    }

    @Test
    void cancelRemovesRequest() {
        request("tpa");
        run("Alice /tpacancel", "Bob /tpaccept", "Alice /tpacancel");
        assertTrue(saw("Alice", "[TPA] Your request was cancelled."));
        assertTrue(saw("Bob", "[TPA] You have no pending request."));
        assertTrue(saw("Alice", "[TPA] You have no request to cancel."));
    }

    @Test
    void requestExpiresAfterExpireSeconds() {
        request("tpa");
        // The request expires on exactly the 300th tick, which is fifteen seconds: not after 299,
        // but after one more.
        server.tick(299);
        assertFalse(saw("Alice", "[TPA] Your request to Bob expired."));
        server.tick(1);
        assertTrue(saw("Alice", "[TPA] Your request to Bob expired."));
        run("Bob /tpaccept");
        assertTrue(saw("Bob", "[TPA] You have no pending request."));
    }

    @Test
    void toggleRefusesRequestsUntilToggledBack() {
        // While Bob has toggled off, /tpa is refused before any menu opens; toggling again allows
        // it.
        run("Bob /tpatoggle", "Alice /tpa Bob");
        assertTrue(saw("Bob", "[TPA] You no longer accept teleport requests."));
        assertTrue(saw("Alice", "[TPA] That player does not accept requests."));
        assertNull(player("Alice").getOpenInventory());
        run("Bob /tpatoggle", "Alice /tpa Bob");
        assertTrue(saw("Bob", "[TPA] You now accept teleport requests."));
        assertNotNull(player("Alice").getOpenInventory());
    }

    @Test
    void autoAcceptAcceptsConfirmAtOnce() {
        // With /tpaauto, Confirm accepts at once: Bob gets no prompt, and 101 ticks later Alice
        // stands where Bob is.
        run("move Bob 10 64 10", "Bob /tpaauto");
        assertTrue(saw("Bob", "[TPA] Requests to you are now accepted automatically."));
        request("tpa");
        assertTrue(saw("Alice", "[TPA] Bob accepts requests automatically."));
        assertTrue(saw("Bob", "[TPA] A request to you was accepted automatically."));
        assertFalse(saw("Bob", "[TPA] Alice wants to teleport to you. /tpaccept or /tpadeny"));
        server.tick(101);
        assertAt("Alice", 10, 64, 10);
    }

    @Test
    void cooldownAfterAcceptedRequestAppliesToSenderOnly() {
        request("tpa");
        run("Bob /tpaccept", "Alice /tpa Bob");
        assertNull(player("Alice").getOpenInventory());
        // Either 30 or 29 is accepted, so the check does not hang on how the remaining time is
        // rounded.
        assertTrue(player("Alice").getShown().stream().anyMatch(line -> line.matches("\\[TPA\\] Wait (30|29) seconds before your next request\\.")));
        run("Bob /tpa Alice");
        assertNotNull(player("Bob").getOpenInventory());
    }

    @Test
    void adminCommandNeedsPermissionAndReloads() throws IOException {
        // Player.hasPermission follows op status, so Alice is refused until she is made op.
        run("Alice /tpaadmin");
        assertTrue(saw("Alice", "[TPA] You do not have permission."));
        run("op Alice", "Alice /tpaadmin", "Alice /tpaadmin reload");
        assertTrue(saw("Alice", "TPASystem - Admin Help Menu"));
        assertTrue(saw("Alice", "[TPA] Configuration reloaded."));
        editConfig("Request not sent.", "Nothing sent.");
        run("Alice /tpa Bob", "click Alice 10");
        assertTrue(saw("Alice", "[TPA] Nothing sent."));
    }

    @Test
    void errorPaths() {
        // Four refusals: no argument prints the usage, then an offline name, her own name in lower
        // case, and accepting with nothing pending.
        run("Alice /tpa", "Alice /tpa Carol", "Alice /tpa alice", "Alice /tpaccept");
        assertTrue(saw("Alice", "/tpa <player>"));
        assertTrue(saw("Alice", "[TPA] That player is not online."));
        assertTrue(saw("Alice", "sound BLOCK_NOTE_BLOCK_BASS"));
        assertTrue(saw("Alice", "[TPA] You cannot send a request to yourself."));
        assertTrue(saw("Alice", "[TPA] You have no pending request."));
        request("tpa");
        request("tpa");
        assertTrue(saw("Alice", "[TPA] You already have a pending request. Use /tpacancel first."));
        int bobSaw = player("Bob").getShown().size();
        // The console's /tpa Bob and /tpaccept must leave the count of Bob's shown lines
        // unchanged.
        run("/tpa Bob", "/tpaccept");
        assertEquals(bobSaw, player("Bob").getShown().size());
    }

    @Test
    void newerRequestToSameTargetReplacesOlder() {
        run("join Carol", "join Dave", "move Bob 10 64 10");
        request("tpa");
        server.tick(100);
        // Alice asks at tick 0; then at tick 100 Carol and Dave ask Bob in turn, and Carol
        // cancels.
        run("Carol /tpa Bob", "click Carol 16", "Dave /tpa Bob", "click Dave 16", "Carol /tpacancel");
        server.tick(200);
        // Alice's request still expires at tick 300, and Bob's accept moves only Dave, the latest
        // sender.
        assertTrue(saw("Alice", "[TPA] Your request to Bob expired."));
        run("Bob /tpaccept");
        server.tick(101);
        assertAt("Dave", 10, 64, 10);
        assertAt("Carol", 0, 64, 0);
        assertAt("Alice", 0, 64, 0);
    }

    @Test
    void unknownSoundAndItemFallBack() throws IOException {
        // Unknown names in the config must fall back to UI_BUTTON_CLICK for the error sound and
        // STONE for the cancel item.
        editConfig("error: BLOCK_NOTE_BLOCK_BASS", "error: NO_SUCH_SOUND");
        editConfig("cancel-item: RED_WOOL", "cancel-item: NO_SUCH_ITEM");
        run("Alice /tpa Carol");
        // Comparing the whole list also shows that the fallback sound plays once, after the
        // message.
        assertEquals(List.of("[TPA] That player is not online.", "sound UI_BUTTON_CLICK"), player("Alice").getShown());
        run("Alice /tpa Bob");
        assertTrue(saw("Alice", "  slot 10: STONE \"Cancel\" [Close without sending.]"));
    }
}
