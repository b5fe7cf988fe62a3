/*
 * Maps command aliases to target commands so that a typed alias can be swapped for the command it
 * stands for. Alias keys are normalized by lowercasing, trimming and dropping one leading slash.
 * Targets are only trimmed and stripped of a leading slash, so their case is kept. loadAliases
 * rebuilds the whole map from a configuration section, and addAlias adds single entries. resolve,
 * isAlias and getTarget normalize their input the same way before the lookup, so " /Spawn " finds
 * the key "spawn". The map is a ConcurrentHashMap, so lookups may run alongside reloads.
 */
package net.evmetor.alias;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evmetor.util.DebugLogger;

import org.bukkit.configuration.ConfigurationSection;

public final class CommandAliasManager {

    private final Map<String, String> aliases;

    public CommandAliasManager() {
        this.aliases = new ConcurrentHashMap<>();
    }

    public void loadAliases(ConfigurationSection section) {
        // The map is cleared first so that aliases removed from the config disappear on reload; a
        // null section therefore leaves no aliases at all.
        aliases.clear();

        if (section == null) {
            DebugLogger.debug("No command-aliases section found");
            return;
        }

        int loaded = 0;
        // Only top-level keys are read, and each key's string value is its target.
        for (String alias : section.getKeys(false)) {
            if (alias == null || alias.trim().isEmpty()) {
                continue;
            }

            String target = section.getString(alias);
            if (target == null || target.trim().isEmpty()) {
                DebugLogger.warn("Alias '{0}' has no target command", alias);
                continue;
            }

            String aliasKey = alias.toLowerCase().trim();
            String targetCmd = target.trim();

            // The slash is stripped after trimming, so " /Home" becomes "home", while "/ home"
            // keeps its inner space as " home".
            if (aliasKey.startsWith("/")) {
                aliasKey = aliasKey.substring(1);
            }
            if (targetCmd.startsWith("/")) {
                targetCmd = targetCmd.substring(1);
            }

            aliases.put(aliasKey, targetCmd);
            loaded++;

            DebugLogger.debug("Loaded alias: {0} -> {1}", aliasKey, targetCmd);
        }

        DebugLogger.info("Loaded {0} command aliases", loaded);
    }

    public String resolve(String command) {
        if (command == null || command.isEmpty()) {
            return command;
        }

        // The whole string is the lookup key, so "spawn now" does not match an alias "spawn" and
        // is returned unchanged.
        String cmdLower = command.toLowerCase().trim();

        if (cmdLower.startsWith("/")) {
            cmdLower = cmdLower.substring(1);
        }

        String target = aliases.get(cmdLower);

        if (target != null) {
            DebugLogger.debug("Resolved alias '{0}' to '{1}'", cmdLower, target);
            return target;
        }

        // On a miss the original input is returned, not the normalized form: resolve("/Home")
        // gives back "/Home".
        return command;
    }

    public boolean isAlias(String command) {
        if (command == null || command.isEmpty()) {
            return false;
        }

        String cmdLower = command.toLowerCase().trim();
        if (cmdLower.startsWith("/")) {
            cmdLower = cmdLower.substring(1);
        }

        return aliases.containsKey(cmdLower);
    }

    public String getTarget(String alias) {
        if (alias == null || alias.isEmpty()) {
            return null;
        }

        String aliasLower = alias.toLowerCase().trim();

        if (aliasLower.startsWith("/")) {
            aliasLower = aliasLower.substring(1);
        }

        return aliases.get(aliasLower);
    }

    public void addAlias(String alias, String target) {
        // Emptiness is tested before trimming, so a whitespace-only alias passes this check.
        if (alias == null || alias.isEmpty() || target == null || target.isEmpty()) {
            return;
        }

        String aliasKey = alias.toLowerCase().trim();
        String targetCmd = target.trim();

        if (aliasKey.startsWith("/")) {
            aliasKey = aliasKey.substring(1);
        }
        if (targetCmd.startsWith("/")) {
            targetCmd = targetCmd.substring(1);
        }

        aliases.put(aliasKey, targetCmd);
        DebugLogger.debug("Added alias: {0} -> {1}", aliasKey, targetCmd);
    }

    public Map<String, String> getAllAliases() {
        // The result is a copy, so callers cannot change the live map through it.
        return new HashMap<>(aliases);
    }

    public int getAliasCount() {
        return aliases.size();
    }

    public void clear() {
        aliases.clear();
        DebugLogger.debug("Cleared all aliases");
    }
}
