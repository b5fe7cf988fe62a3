/*
 * Turns a plugin's config section into one ordered map from lowercased command labels to Rule
 * objects. It draws on three sections: command-groups, where one rule covers a list of commands;
 * command-patterns, stored under keys with a "__pattern__:" prefix; and commands, whose keys may
 * be comma-separated lists. The sections are merged in that order with putAll, so a later
 * section's entry for the same label replaces an earlier one. getRuleForCommand tries an exact key
 * first, then tests pattern keys in insertion order and returns the first wildcard match. The
 * caller supplies the RuleLoader that builds each Rule.
 */
package net.evmetor.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.evmetor.rule.Rule;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Utility class for expanding command groups, patterns, and lists.
 *
 * This class handles:
 * - Inline command lists (comma-separated commands in commands section)
 * - Command groups
 * - Command patterns with wildcards (*)
 */
public class CommandExpander {

    /**
     * Expands all command-related configurations into a map of command to rule.
     */
    public static Map<String, Rule> expandCommands(
            ConfigurationSection pluginSection,
            RuleLoader ruleLoader) {

        // Null inputs give an empty map.
        if (pluginSection == null || ruleLoader == null) {
            return Collections.emptyMap();
        }

        // Insertion order matters, because it decides which pattern wins in getRuleForCommand when
        // several patterns match.
        Map<String, Rule> expandedRules = new LinkedHashMap<>();

        try {
            // 1. Expand command-groups
            DebugLogger.debug("Expanding command groups...");
            Map<String, Rule> groupRules = expandCommandGroups(pluginSection, ruleLoader);
            // Later putAll calls overwrite, so a command listed both in a group and in the
            // commands section ends up with the commands section's rule.
            expandedRules.putAll(groupRules);
            DebugLogger.debug("Expanded {0} commands from groups", groupRules.size());

            // 2. Expand command-patterns
            DebugLogger.debug("Expanding command patterns...");
            Map<String, Rule> patternRules = expandCommandPatterns(pluginSection, ruleLoader);
            expandedRules.putAll(patternRules);
            DebugLogger.debug("Stored {0} pattern rules", patternRules.size());

            // 3. Expand commands section
            DebugLogger.debug("Expanding commands section...");
            Map<String, Rule> commandRules = expandCommandsSection(pluginSection, ruleLoader);
            expandedRules.putAll(commandRules);
            DebugLogger.debug("Expanded {0} commands from commands section", commandRules.size());

            DebugLogger.info("Total expanded commands: {0}", expandedRules.size());
            return expandedRules;

        } catch (Exception e) {
            // Any exception discards the partial results and returns an empty map, so no rule from
            // this plugin section applies.
            DebugLogger.error("Failed to expand commands", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Expands command-groups section.
     */
    private static Map<String, Rule> expandCommandGroups(
            ConfigurationSection pluginSection,
            RuleLoader ruleLoader) {

        Map<String, Rule> result = new LinkedHashMap<>();

        ConfigurationSection groupsSection = pluginSection.getConfigurationSection("command-groups");
        if (groupsSection == null) {
            return result;
        }

        for (String groupName : groupsSection.getKeys(false)) {
            ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);
            if (groupSection == null) continue;

            // A group without commands is skipped with a warning before its rule is loaded.
            List<String> commands = groupSection.getStringList("commands");
            if (commands == null || commands.isEmpty()) {
                DebugLogger.warn("Group '{0}' has no commands", groupName);
                continue;
            }

            // One Rule instance is shared by every command in the group, and so is its cooldown
            // map.
            Rule groupRule = ruleLoader.loadRule(groupSection);
            if (groupRule == null) {
                DebugLogger.warn("Group '{0}' has no valid rule configuration", groupName);
                continue;
            }

            for (String command : commands) {
                if (command == null) continue;
                // For example, " Home " is stored as "home"; blank entries are skipped.
                String cmd = command.trim().toLowerCase();
                if (!cmd.isEmpty()) {
                    result.put(cmd, groupRule);
                    DebugLogger.debug("Group '{0}': Added command '{1}'", groupName, cmd);
                }
            }
        }

        return result;
    }

    /**
     * Expands command-patterns section.
     */
    private static Map<String, Rule> expandCommandPatterns(
            ConfigurationSection pluginSection,
            RuleLoader ruleLoader) {

        Map<String, Rule> result = new LinkedHashMap<>();

        ConfigurationSection patternsSection = pluginSection.getConfigurationSection("command-patterns");
        if (patternsSection == null) {
            return result;
        }

        for (String patternKey : patternsSection.getKeys(false)) {
            if (patternKey == null) continue;

            ConfigurationSection patternSection = patternsSection.getConfigurationSection(patternKey);
            if (patternSection == null) continue;

            Rule patternRule = ruleLoader.loadRule(patternSection);
            if (patternRule == null) {
                DebugLogger.warn("Pattern '{0}' has no valid rule configuration", patternKey);
                continue;
            }

            // For example, key "Tp*" is stored as "__pattern__:tp*"; a key such as "tp*,warp*"
            // stays whole here and is split by matchesPattern at lookup time.
            result.put("__pattern__:" + patternKey.toLowerCase(), patternRule);
            DebugLogger.debug("Pattern: Stored '{0}'", patternKey);
        }

        return result;
    }

    /**
     * Expands commands section, including inline comma-separated command lists.
     */
    private static Map<String, Rule> expandCommandsSection(
            ConfigurationSection pluginSection,
            RuleLoader ruleLoader) {

        Map<String, Rule> result = new LinkedHashMap<>();

        ConfigurationSection commandsSection = pluginSection.getConfigurationSection("commands");
        if (commandsSection == null) {
            return result;
        }

        for (String commandKey : commandsSection.getKeys(false)) {
            if (commandKey == null) continue;

            ConfigurationSection commandSection = commandsSection.getConfigurationSection(commandKey);
            if (commandSection == null) continue;

            Rule commandRule = ruleLoader.loadRule(commandSection);
            if (commandRule == null) {
                DebugLogger.warn("Command '{0}' has no valid rule configuration", commandKey);
                continue;
            }

            // "home, sethome" maps both "home" and "sethome" to the same Rule, and empty pieces,
            // such as one after a trailing comma, are dropped.
            if (commandKey.contains(",")) {
                String[] commands = commandKey.split(",");
                for (String cmd : commands) {
                    if (cmd == null) continue;
                    String trimmed = cmd.trim().toLowerCase();
                    if (!trimmed.isEmpty()) {
                        result.put(trimmed, commandRule);
                        DebugLogger.debug("Inline list: Added command '{0}'", trimmed);
                    }
                }
            } else {
                String cmd = commandKey.trim().toLowerCase();
                if (!cmd.isEmpty()) {
                    result.put(cmd, commandRule);
                    DebugLogger.debug("Command: Added '{0}'", cmd);
                }
            }
        }

        return result;
    }

    /**
     * Finds the rule for a given command, checking both exact matches and patterns.
     */
    public static Rule getRuleForCommand(
            String command,
            Map<String, Rule> expandedRules) {

        // A null command or null map returns null, which callers treat as no rule.
        if (command == null || expandedRules == null) {
            return null;
        }

        // Trimmed and lowercased to match how the expand methods store their keys.
        String cmd = command.trim().toLowerCase();

        // Direct exact match
        Rule exactMatch = expandedRules.get(cmd);
        // An exact key always wins over any pattern.
        if (exactMatch != null) {
            DebugLogger.debug("Exact match for command '{0}'", cmd);
            return exactMatch;
        }

        // Check patterns
        for (Map.Entry<String, Rule> entry : expandedRules.entrySet()) {
            String key = entry.getKey();
            // Only pattern keys are tested; plain command entries are skipped in this scan.
            if (key.startsWith("__pattern__:")) {
                String pattern = key.substring("__pattern__:".length());
                if (matchesPattern(cmd, pattern)) {
                    DebugLogger.debug("Pattern match: '{0}' matches '{1}'", cmd, pattern);
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Tests the command against a wildcard pattern or a comma-separated list of patterns.
     */
    private static boolean matchesPattern(String command, String pattern) {
        if (command == null || pattern == null) {
            return false;
        }

        // For example, "tp*,warp*" matches if either "tp*" or "warp*" matches, each tested after
        // trimming.
        if (pattern.contains(",")) {
            String[] patterns = pattern.split(",");
            for (String p : patterns) {
                if (p != null && matchesSinglePattern(command, p.trim())) {
                    return true;
                }
            }
            return false;
        }

        return matchesSinglePattern(command, pattern);
    }

    /**
     * Matches a single pattern against the command; ConfigManager's rule keys match through it too.
     */
    public static boolean matchesSinglePattern(String command, String pattern) {
        if (command == null || pattern == null) {
            return false;
        }

        // Backslash is escaped first so the backslashes added by later replacements are not
        // doubled, and '*' is replaced last so the dot in ".*" is not escaped. Example: "tp*"
        // becomes "tp.*" and matches "tp" and "tpa", while "a.b" matches only a literal dot.
        String regex = pattern
                .replace("\\", "\\\\")
                .replace(".", "\\.")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("[", "\\[")
                .replace("]", "\\]")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace("?", "\\?")
                .replace("+", "\\+")
                .replace("|", "\\|")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace("*", ".*");

        try {
            // Matching ignores case and must cover the whole command, not just part of it.
            Pattern p = Pattern.compile("^" + regex + "$", Pattern.CASE_INSENSITIVE);
            return p.matcher(command).matches();
        } catch (Exception e) {
            // A pattern that fails to compile is logged and treated as no match.
            DebugLogger.warn("Invalid pattern '{0}': {1}", pattern, e.getMessage());
            return false;
        }
    }

    /**
     * Functional interface for loading rules from configuration sections.
     */
    public interface RuleLoader {
        /**
         * Returns null for a section without a valid rule, and each expand method skips that entry
         * with a warning.
         */
        Rule loadRule(ConfigurationSection section);
    }
}
