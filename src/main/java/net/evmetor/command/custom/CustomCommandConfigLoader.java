/*
 * Reads the custom commands YAML file and turns each subsection under "commands" into a
 * CustomCommand. The registry creates a loader on each reload and calls load once. A missing
 * plugin, a missing file or a missing "commands" section gives an empty list. For each entry, the
 * key becomes the command name, settings are read with defaults, conditions go through
 * ConditionsLoader, and actions go through ActionLoader and are wrapped in an ActionSet. Disabled,
 * non-registering, non-section and blank-named entries are skipped. Entries without actions are
 * still returned, with a warning.
 */
package net.evmetor.command.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evmetor.EvmeTor;
import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionSet;
import net.evmetor.action.loader.ActionLoader;
import net.evmetor.conditions.Conditions;
import net.evmetor.conditions.ConditionsLoader;
import net.evmetor.util.DebugLogger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CustomCommandConfigLoader {

    private final EvmeTor plugin;
    private final File file;

    public CustomCommandConfigLoader(EvmeTor plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    public List<CustomCommand> load() {
        if (plugin == null || file == null || !file.exists()) {
            DebugLogger.warn("custom_cmds.yml not found");
            return Collections.emptyList();
        }

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection cmdsSec = cfg.getConfigurationSection("commands");
        if (cmdsSec == null) {
            DebugLogger.warn("No 'commands' section in custom_cmds.yml");
            return Collections.emptyList();
        }

        List<CustomCommand> result = new ArrayList<CustomCommand>(cmdsSec.getKeys(false).size());

        // getKeys(false) returns only the direct children, so each key is one command. Dotted
        // paths such as "args.min" are then read relative to that command's own section.
        for (String rawKey : cmdsSec.getKeys(false)) {
            ConfigurationSection sec = cmdsSec.getConfigurationSection(rawKey);
            if (sec == null) continue;

            boolean enabled = sec.getBoolean("enabled", true);
            boolean register = sec.getBoolean("register-command", true);
            // Both flags default to true. Either one set to false drops the entry here, so it
            // never reaches the registry.
            if (!enabled || !register) continue;

            // For example, a key "  Heal " becomes "heal". A key that is empty after trimming is
            // skipped.
            String name = normalize(rawKey);
            if (name.isEmpty()) continue;

            // The base name is passed in so an alias equal to the command's own name is dropped.
            Set<String> aliases = loadAliases(sec, name);

            // A missing permission becomes an empty string, which both the executor and the
            // registry treat as "no permission required".
            String permission = safe(sec.getString("permission"));
            String noPermMsg =
                    safe(sec.getString("no-permission-message", "{prefix} &cYou don't have permission."));

            boolean playerOnly = sec.getBoolean("player-only", false);
            String consoleMsg =
                    safe(sec.getString("console-message", "{prefix} &cThis command can only be used in-game."));

            long cooldownMs = Math.max(0L, sec.getLong("cooldown-ms", 0L));
            String cooldownMsg =
                    safe(sec.getString("cooldown-message", "{prefix} &cPlease wait {time} before using this again."));

            String usage = safe(sec.getString("usage"));
            int minArgs = Math.max(0, sec.getInt("args.min", 0));
            // The default of -1 means no upper bound on the argument count.
            int maxArgs = sec.getInt("args.max", -1);
            // Joining is on by default, so unless it is disabled, actions receive a single
            // argument holding the whole argument text.
            boolean joinArgs = sec.getBoolean("args.join-to-one", true);
            boolean usageOnInvalid = sec.getBoolean("args.usage-on-invalid", true);

            boolean tabEnabled = sec.getBoolean("tab-complete.enabled", false);
            boolean tabOnlinePlayers = sec.getBoolean("tab-complete.online-players", false);
            // The HashSet drops duplicate suggestions and does not keep their listed order.
            Set<String> tabSuggestions = new HashSet<String>(sec.getStringList("tab-complete.suggestions"));

            int priority = parsePriority(sec);
            Conditions conditions =
                    ConditionsLoader.load(sec.getConfigurationSection("conditions"));

            List<Action> actions = ActionLoader.loadActions(sec);

            ActionSet actionSet = null;
            // The ActionSet is built only from a non-empty list. Otherwise it stays null and the
            // command is still added, but the executor runs nothing for it.
            if (!actions.isEmpty()) {
                // The group delay is passed as a raw object, so its type is left for ActionSet to
                // interpret.
                actionSet = ActionSet.builder()
                        .addAll(actions)
                        .groupDelay(sec.get("group-delay"))
                        .build();
            }

            if (actionSet == null || actionSet.isEmpty()) {
                DebugLogger.warn("Custom command '{0}' has no actions", name);
            }

            result.add(new CustomCommand(
                    name,
                    aliases,
                    permission,
                    noPermMsg,
                    playerOnly,
                    consoleMsg,
                    cooldownMs,
                    cooldownMsg,
                    usage,
                    minArgs,
                    maxArgs,
                    joinArgs,
                    usageOnInvalid,
                    actionSet,
                    tabEnabled,
                    tabSuggestions,
                    tabOnlinePlayers,
                    priority,
                    conditions
            ));
        }

        DebugLogger.info("Loaded {0} custom commands", result.size());
        return result;
    }

    /**
     * A Number is truncated by intValue, so 7.9 gives 7. true gives 100 and false gives 0. A
     * missing value or any other type, such as the quoted string '5', gives 0.
     */
    private int parsePriority(ConfigurationSection sec) {
        Object raw = sec.get("priority");

        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }

        if (raw instanceof Boolean) {
            return ((Boolean) raw) ? 100 : 0;
        }

        return 0;
    }

    /**
     * Each alias is normalized, and blanks and copies of the base name are dropped. Case-only
     * duplicates merge: ["Hi","hi","HEAL"] with base "heal" gives {"hi"}. An empty or absent list
     * gives an immutable empty set.
     */
    private Set<String> loadAliases(ConfigurationSection sec, String baseName) {
        List<String> list = sec.getStringList("aliases");
        if (list == null || list.isEmpty()) return Collections.emptySet();

        Set<String> set = new HashSet<String>(list.size());
        for (String s : list) {
            String normalized = normalize(s);
            if (normalized.isEmpty()) continue;
            if (normalized.equals(baseName)) continue;
            set.add(normalized);
        }
        return set;
    }

    private String normalize(String s) {
        return (s == null) ? "" : s.trim().toLowerCase();
    }

    /**
     * Only replaces null. Message text keeps its spacing because it is not trimmed.
     */
    private String safe(String s) {
        return (s == null) ? "" : s;
    }
}
