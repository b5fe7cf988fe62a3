package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Bukkit API: the server's table of command labels.
 */
public class SimpleCommandMap {

    /** Label to command: each name and alias, plain (when free) and as prefix:label. */
    protected final Map<String, Command> knownCommands = new HashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ENGLISH).trim();
        String name = command.getName().toLowerCase(Locale.ENGLISH);
        boolean plain = knownCommands.putIfAbsent(name, command) == null;
        knownCommands.put(prefix + ":" + name, command);
        for (String alias : command.getAliases()) {
            String key = alias.toLowerCase(Locale.ENGLISH);
            knownCommands.putIfAbsent(key, command);
            knownCommands.put(prefix + ":" + key, command);
        }
        return plain;
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ENGLISH));
    }

    /** Runs "label arg..." for the sender; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
