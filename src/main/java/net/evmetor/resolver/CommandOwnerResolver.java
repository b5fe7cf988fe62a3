/*
 * Finds which plugin owns a command label by reading the server's command map through reflection.
 * The field handles are looked up once in the constructor, and the known-commands map is fetched
 * again on each refresh. resolve can trust a "namespace:" prefix first when the config asks for
 * it; otherwise it looks up the label without its prefix and reports the owning plugin's
 * normalised name when the command is a PluginCommand. A lookup miss triggers one refresh and
 * retry, and labels that cannot be resolved yield a ResolvedOwner holding null.
 */
package net.evmetor.resolver;

import java.lang.reflect.Field;
import java.util.Map;

import net.evmetor.EvmeTor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;

public final class CommandOwnerResolver {

    private final EvmeTor plugin;

    /**
     * The map object read from the server's command map itself, not a copy; volatile so that a
     * reference replaced by refresh is seen by other threads.
     */
    private volatile Map<String, Command> knownCommands;
    /**
     * Stays null when reflection setup failed, in which case loadKnownCommands always returns
     * null.
     */
    private Field commandMapField;
    private Field knownCommandsField;

    public CommandOwnerResolver(EvmeTor plugin) {
        this.plugin = plugin;
        // Must run before refresh, because loading the map needs both field handles.
        setupReflection();
        refresh();
    }

    public void refresh() {
        this.knownCommands = loadKnownCommands();
    }

    /**
     * Strips any namespace and lowercases before the lookup, so "Essentials:Spawn" is checked as
     * "spawn".
     */
    public boolean exists(String label) {
        String clean = cleanLabel(label);
        if (clean == null) return false;

        Map<String, Command> map = knownCommands;
        return map != null && map.containsKey(clean);
    }

    public ResolvedOwner resolve(String label) {
        String clean = cleanLabel(label);
        if (clean == null) return new ResolvedOwner(null);

        // Uses the raw label, so "essentials:home" names "essentials" as owner without consulting
        // the command map.
        if (plugin.config().isCheckNamespacedFirst() && label != null) {
            String namespaced = tryNamespacedOwner(label);
            if (namespaced != null) {
                return new ResolvedOwner(plugin.config().normalizePluginName(namespaced));
            }
        }

        Command cmd = getCommand(clean);
        // Null commands and commands that are not PluginCommand instances fail this test and end
        // with a null owner.
        if (cmd instanceof PluginCommand) {
            String owner = ((PluginCommand) cmd).getPlugin().getName();
            return new ResolvedOwner(plugin.config().normalizePluginName(owner));
        }

        return new ResolvedOwner(null);
    }

    /**
     * Refreshes when no map is loaded, and again on a miss, so commands registered after the last
     * load are still found; each miss costs a reflective reload.
     */
    private Command getCommand(String cleanLabelLower) {
        Map<String, Command> map = knownCommands;

        // Map null hai to refresh karo
        if (map == null) {
            refresh();
            map = knownCommands;
            if (map == null) return null;
        }

        Command cmd = map.get(cleanLabelLower);
        if (cmd != null) return cmd;

        // Command not found, refresh and try again
        refresh();
        map = knownCommands;
        return map != null ? map.get(cleanLabelLower) : null;
    }

    /**
     * idx <= 0 rejects both labels without a colon and labels starting with one, such as ":home".
     */
    private String tryNamespacedOwner(String label) {
        if (label == null) return null;
        int idx = label.indexOf(':');
        if (idx <= 0) return null;
        String namespace = label.substring(0, idx).trim();
        return namespace.isEmpty() ? null : namespace;
    }

    /**
     * Cuts at the first colon only when text follows it, then trims and lowercases: " Foo:Bar "
     * gives "bar", "a:b:c" gives "b:c", and "foo:" stays "foo:".
     */
    private String cleanLabel(String label) {
        if (label == null) return null;

        String l = label.trim();
        if (l.isEmpty()) return null;

        int idx = l.indexOf(':');
        if (idx >= 0 && idx + 1 < l.length()) {
            l = l.substring(idx + 1);
        }

        l = l.trim();
        if (l.isEmpty()) return null;

        return l.toLowerCase();
    }

    private void setupReflection() {
        try {
            Object server = Bukkit.getServer();
            // getDeclaredField sees only fields declared on the server's own runtime class, not on
            // its superclasses.
            commandMapField = server.getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);

            knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
        } catch (Throwable ignored) {
            commandMapField = null;
            knownCommandsField = null;
        }
    }

    private Map<String, Command> loadKnownCommands() {
        try {
            if (commandMapField == null || knownCommandsField == null) return null;

            Object server = Bukkit.getServer();
            Object commandMap = commandMapField.get(server);

            // A command map of any other type makes resolution fail with a null map.
            if (!(commandMap instanceof SimpleCommandMap)) return null;

            Object known = knownCommandsField.get(commandMap);
            if (!(known instanceof Map)) return null;

            @SuppressWarnings("unchecked")
            Map<String, Command> map = (Map<String, Command>) known;
            return map;

        } catch (Throwable ignored) {
            return null;
        }
    }
}
