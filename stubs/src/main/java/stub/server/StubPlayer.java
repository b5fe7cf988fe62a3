package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in game server: a player, who prints what it receives, marked with its name.
 */
final class StubPlayer implements Player {

    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    boolean online = true;
    boolean op;
    World world;
    GameMode gameMode = GameMode.SURVIVAL;
    Material hand = Material.AIR;

    StubPlayer(StubServer server, String name, World world) {
        this.server = server;
        this.name = name;
        // Built the way offline-mode servers do it, so a name always gives the same UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
    }

    void receive(String kind, String text) {
        // Every kind of message, chat, sound, title and action bar, goes to the server's print
        // output as one "[name] kind: text" line instead of to a client, and tests match those
        // prefixes.
        server.print("[" + name + "] " + kind + ": " + text);
    }

    void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** An operator holds every permission. */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        receive("chat", message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("sound", sound + " volume=" + volume + " pitch=" + pitch);
    }

    @Override
    public Location getLocation() {
        return new Location(world);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public ItemStack getItemInHand() {
        return new ItemStack(hand);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title", title + " | subtitle: " + subtitle + " (" + fadeIn + "/" + stay + "/" + fadeOut + " ticks)");
    }

    @Override
    public void sendActionBar(String message) {
        receive("actionbar", message);
    }
}
