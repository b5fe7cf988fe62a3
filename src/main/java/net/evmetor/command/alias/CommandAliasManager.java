/*
 * Keeps a map from alias names to target command strings, loaded from a configuration section or
 * added one at a time. Aliases are stored and looked up in the same normalised form: lower-cased,
 * trimmed, with one leading slash removed. Targets keep their case and lose only surrounding
 * spaces and one leading slash. The backing ConcurrentHashMap lets lookups and updates come from
 * different threads without extra locking.
 */
package net.evmetor.command.alias;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evmetor.util.DebugLogger;

import org.bukkit.configuration.ConfigurationSection;

public final class CommandAliasManager {

    /**
     * The key is the normalised alias, and the value is the target with no leading slash.
     */
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    public void loadAliases(ConfigurationSection section) {
        // The map is cleared before the null check, so a missing section leaves no aliases at all.
        aliases.clear();

        if (section == null) {
            DebugLogger.debug("No command-aliases section found");
            return;
        }

        int loaded = 0;
        // Only top-level keys are read; nested sections are not walked.
        for (String alias : section.getKeys(false)) {
            if (alias == null || alias.trim().isEmpty()) continue;

            String target = section.getString(alias);
            if (target == null || target.trim().isEmpty()) {
                DebugLogger.warn("Alias '{0}' has no target command", alias);
                continue;
            }

            // Trimming happens before the slash is stripped, so " /Spawn " becomes "spawn". Only
            // one slash is removed, so "//x" becomes "/x".
            String aliasKey = alias.toLowerCase().trim();
            String targetCmd = target.trim();

            if (aliasKey.startsWith("/")) {
                aliasKey = aliasKey.substring(1);
            }

            if (targetCmd.startsWith("/")) {
                targetCmd = targetCmd.substring(1);
            }

            // Keys that differ only in case land on the same entry: the last one wins, but each is
            // still counted in loaded.
            aliases.put(aliasKey, targetCmd);
            loaded++;
            DebugLogger.debug("Loaded alias: {0} -> {1}", aliasKey, targetCmd);
        }

        DebugLogger.info("Loaded {0} command aliases", loaded);
    }

    /**
     * The whole string is matched, so "spawn now" does not match the alias "spawn". For an unknown
     * command, the original input comes back untouched: not trimmed, not lower-cased, and with any
     * slash kept.
     */
    public String resolve(String command) {
        if (command == null || command.isEmpty()) return command;

        String cmdLower = command.toLowerCase().trim();

        if (cmdLower.startsWith("/")) {
            cmdLower = cmdLower.substring(1);
        }

        String target = aliases.get(cmdLower);
        if (target != null) {
            DebugLogger.debug("Resolved alias '{0}' to '{1}'", cmdLower, target);
            return target;
        }

        return command;
    }

    public boolean isAlias(String command) {
        if (command == null || command.isEmpty()) return false;

        String cmdLower = command.toLowerCase().trim();
        if (cmdLower.startsWith("/")) {
            cmdLower = cmdLower.substring(1);
        }

        return aliases.containsKey(cmdLower);
    }

    public String getTarget(String alias) {
        if (alias == null || alias.isEmpty()) return null;

        String aliasLower = alias.toLowerCase().trim();
        if (aliasLower.startsWith("/")) {
            aliasLower = aliasLower.substring(1);
        }

        return aliases.get(aliasLower);
    }

    /**
     * An existing alias with the same normalised key is replaced.
     */
    public void addAlias(String alias, String target) {
        if (alias == null || alias.isEmpty() || target == null || target.isEmpty()) return;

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
        // A copy is returned; changes to it do not reach the manager.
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
