/*
 * Adds custom commands to the server's command map at runtime. It reaches the server's commandMap
 * field and the map's knownCommands table through reflection in the constructor. reload, which
 * loadAndRegister also calls, first removes every key this registry added before. It then reads
 * the file through CustomCommandConfigLoader, sorts the commands by descending priority and
 * registers each one with its own CustomCommandExecutor. registeredKeys records every plain and
 * plugin-prefixed name and alias so unregisterAll can remove exactly those. If hooking fails, both
 * map fields stay null, registration always fails and unregistering does nothing.
 */
package net.evmetor.command.custom;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evmetor.EvmeTor;
import net.evmetor.util.DebugLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;

public final class CustomCommandRegistry {
    private final EvmeTor plugin;

    /**
     * Both stay null if hookCommandMap failed.
     */
    private SimpleCommandMap commandMap;
    private Map<String, Command> knownCommands;

    /**
     * Primary lowercase name to its command; its size is the registered count.
     */
    private final Map<String, PluginCommand> registeredByName = new HashMap<String, PluginCommand>();
    /**
     * Lowercase keys in both plain and "pluginname:key" form, covering names and aliases.
     */
    private final Set<String> registeredKeys = new HashSet<String>();

    public CustomCommandRegistry(EvmeTor plugin) {
        this.plugin = plugin;
        hookCommandMap();
    }

    public void loadAndRegister() {
        reload();
    }

    public void reload() {
        DebugLogger.debug("Reloading custom commands...");
        // Old commands are removed first, so a reload with fewer entries leaves none behind. If
        // the file now yields nothing, the method returns with everything cleared.
        unregisterAll();

        List<CustomCommand> commands = loadFromFile();
        if (commands.isEmpty()) {
            DebugLogger.info("Custom commands: none loaded");
            return;
        }

        // Highest priority registers first.
        Collections.sort(commands, new Comparator<CustomCommand>() {
            @Override
            public int compare(CustomCommand a, CustomCommand b) {
                // Comparing b before a gives descending order: priorities 0, 100, 5 become 100, 5,
                // 0. Collections.sort is stable, so equal priorities keep the loader's order.
                return Integer.compare(b.getPriority(), a.getPriority());
            }
        });

        int registeredCount = 0;
        for (CustomCommand c : commands) {
            if (c == null) continue;
            if (register(c)) registeredCount++;
        }

        DebugLogger.info("Registered {0} custom commands", registeredCount);
    }

    public int getRegisteredCount() {
        return registeredByName.size();
    }

    public void unregisterAll() {
        // Without the hooked map nothing can be removed, so the tracked keys are kept as they are.
        if (knownCommands == null) {
            DebugLogger.warn("Cannot unregister commands - knownCommands is null");
            return;
        }

        if (registeredKeys.isEmpty()) {
            DebugLogger.debug("No commands to unregister");
            return;
        }

        int unregistered = 0;
        for (String key : registeredKeys) {
            if (knownCommands.remove(key) != null) {
                unregistered++;
            }
        }

        // Tracking is cleared even for keys that were already missing from the map.
        registeredByName.clear();
        registeredKeys.clear();

        DebugLogger.debug("Unregistered {0} command keys", unregistered);
    }

    /**
     * Returns true only when the command was created, registered and tracked.
     */
    private boolean register(CustomCommand custom) {
        if (custom == null) return false;
        if (commandMap == null || knownCommands == null) return false;

        String name = safeLower(custom.getName());
        if (name.isEmpty()) return false;

        // Commands register highest priority first, so a name one of them holds stays with it.
        if (registeredKeys.contains(name)) return false;

        // Override any other existing command with the same name.
        Command existing = knownCommands.get(name);
        // Only the plain key of the other command is removed. Its own plugin-prefixed key stays in
        // the map and still reaches it.
        if (existing != null) {
            String existingPlugin = getCommandPlugin(existing);
            DebugLogger.info("Command conflict for '/{0}' -> existing={1}, newPriority={2}",
                    name, existingPlugin, custom.getPriority());

            knownCommands.remove(name);
        }

        try {
            PluginCommand cmd = createPluginCommand(name);
            // A failed reflective construction aborts before anything is tracked.
            if (cmd == null) return false;

            cmd.setExecutor(new CustomCommandExecutor(plugin, custom));

            // Aliases are filtered against the map as it is now, so an alias already held by a
            // higher-priority custom command or any other command is dropped.
            List<String> aliases = buildAliases(custom, name);
            if (!aliases.isEmpty()) {
                cmd.setAliases(aliases);
            }

            String perm = custom.getPermission();
            if (perm != null && !perm.trim().isEmpty()) {
                cmd.setPermission(perm.trim());
            }

            // The plugin's name serves as fallback prefix
            commandMap.register(plugin.getDescription().getName(), cmd);

            // Tracking happens only after a successful register, so unregisterAll later removes
            // these keys and their plugin-prefixed forms.
            registeredByName.put(name, cmd);
            trackKeys(name);
            for (String al : aliases) trackKeys(al);

            DebugLogger.debug("Registered custom command: /{0} priority={1}", name, custom.getPriority());

            return true;

        } catch (Throwable t) {
            DebugLogger.error("Failed to register custom command '/{0}': {1}", name, t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Used only for the conflict log message. It tries the owner of a PluginCommand, then a field
     * named "plugin" declared on the command's own class, then the text before the first colon of
     * its name ("other:heal" gives "other"), and finally falls back to "Unknown".
     */
    private String getCommandPlugin(Command cmd) {
        if (cmd == null) return "Unknown";

        if (cmd instanceof PluginCommand) {
            PluginCommand pc = (PluginCommand) cmd;
            Plugin p = pc.getPlugin();
            return p != null ? p.getName() : "Unknown";
        }

        // Try to get plugin via reflection as fallback
        try {
            // getDeclaredField looks only at the class itself, not its superclasses. Any failure
            // is swallowed so the name-based fallback runs.
            Field pluginField = cmd.getClass().getDeclaredField("plugin");
            pluginField.setAccessible(true);
            Object owner = pluginField.get(cmd);
            if (owner instanceof Plugin) {
                return ((Plugin) owner).getName();
            }
        } catch (Exception e) {
        }

        // Extract from command name
        String cmdName = cmd.getName();
        if (cmdName != null && cmdName.contains(":")) {
            return cmdName.split(":")[0];
        }

        return "Unknown";
    }

    /**
     * Example: name "heal" with aliases {"h","heal",""} where "h" is already in the map gives an
     * empty list, so setAliases is skipped.
     */
    private List<String> buildAliases(CustomCommand custom, String name) {
        List<String> aliases = new ArrayList<String>();

        Set<String> aliasSet = custom.getAliases();
        if (aliasSet == null || aliasSet.isEmpty()) return aliases;

        for (String a : aliasSet) {
            String al = safeLower(a);
            if (al.isEmpty()) continue;
            if (al.equals(name)) continue;

            // Skip aliases already taken by other commands
            if (knownCommands.containsKey(al)) {
                DebugLogger.debug("Alias conflict skipped -> {0}", al);
                continue;
            }

            aliases.add(al);
        }

        return aliases;
    }

    private List<CustomCommand> loadFromFile() {
        File folder = plugin.getDataFolder();
        // The data folder is created and the bundled default file is copied out only when missing,
        // so an existing file is never overwritten.
        if (!folder.exists()) folder.mkdirs();

        File customFile = new File(folder, "custom_cmds.yml");
        if (!customFile.exists()) {
            plugin.saveResource("custom_cmds.yml", false);
        }

        return new CustomCommandConfigLoader(plugin, customFile).load();
    }

    /**
     * The PluginCommand(String, Plugin) constructor is protected in the server API, so it is
     * opened with setAccessible. On failure this returns null.
     */
    private PluginCommand createPluginCommand(String name) {
        try {
            Constructor<PluginCommand> constructor =
                    PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            constructor.setAccessible(true);
            return constructor.newInstance(name, plugin);
        } catch (Exception e) {
            DebugLogger.error("Could not create PluginCommand for '{0}': {1}", name, e.getMessage());
            return null;
        }
    }

    /**
     * Reads private fields of the server and of SimpleCommandMap. On any exception the fields keep
     * their previous values, which are null on first construction.
     */
    private void hookCommandMap() {
        try {
            Field commandMapField =
                    Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            commandMap = (SimpleCommandMap) commandMapField.get(Bukkit.getServer());

            Field knownCommandsField =
                    SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
            knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

            DebugLogger.debug("Successfully hooked into command map");

        } catch (Exception e) {
            DebugLogger.error("Failed to hook command map: {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * For a plugin named "Demo", "Heal" adds "heal" and "demo:heal".
     */
    private void trackKeys(String cmd) {
        String lower = safeLower(cmd);
        if (lower.isEmpty()) return;

        registeredKeys.add(lower);
        registeredKeys.add(plugin.getName().toLowerCase() + ":" + lower);
    }

    /**
     * Null becomes "". Otherwise trims and lowercases, so names compare the same way the loader
     * normalized them.
     */
    private String safeLower(String s) {
        if (s == null) return "";
        return s.trim().toLowerCase();
    }
}
