/*
 * Reads the plugin's main config into lookup tables that decide, for a command sent to a plugin,
 * whether it is handled and which Rule applies. reload() is called from the constructor and
 * rebuilds templates, aliases, settings, per-plugin rules and custom aliases in that order. Plugin
 * aliases come before the rules because normalizePluginName maps every plugin key through them.
 * findRule filters through the ignore list and shouldProcessCommand, then getRule searches the
 * plugin's command rules, then the plugin default, then the global default. The set and map fields
 * are reassigned on each reload rather than changed in place.
 */
package net.evmetor.config;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evmetor.EvmeTor;
import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionSet;
import net.evmetor.action.loader.ActionLoader;
import net.evmetor.action.template.TemplateManager;
import net.evmetor.command.alias.CommandAliasManager;
import net.evmetor.conditions.Conditions;
import net.evmetor.conditions.ConditionsLoader;
import net.evmetor.rule.Rule;
import net.evmetor.util.CommandExpander;
import net.evmetor.util.DebugLogger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {

    private final EvmeTor plugin;

    private final TemplateManager templateManager =
            new TemplateManager();

    private final CommandAliasManager aliasManager =
            new CommandAliasManager();

    private boolean debug;
    private boolean checkNamespacedFirst;

    /**
     * Entries are trimmed and lowercased, so lookups must pass lowercase text.
     */
    private Set<String> ignoredCommands =
            Collections.emptySet();

    /**
     * Entries are trimmed but keep their case, so plugin name matching is case-sensitive.
     */
    private Set<String> ignoredPlugins =
            Collections.emptySet();

    private Map<String, String> pluginAliases =
            Collections.emptyMap();

    /**
     * Null when "global.default" is missing or holds neither actions nor conditions; getRule then
     * may return null.
     */
    private Rule globalDefault;

    private Map<String, Rule> pluginDefaults =
            Collections.emptyMap();

    /**
     * Outer key is the normalized plugin name; inner keys are command keys, plain or with "*"
     * wildcards.
     */
    private Map<String, Map<String, Rule>>
            pluginCommandRules =
            Collections.emptyMap();

    private Map<String, Set<String>>
            whitelistByPlugin =
            Collections.emptyMap();

    private Map<String, Set<String>>
            blacklistByPlugin =
            Collections.emptyMap();

    /**
     * The config is fully loaded by the end of construction.
     */
    public ConfigManager(EvmeTor plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {

        // Writes the bundled config.yml only if none exists yet, so the getConfig() calls below
        // find the expected sections.
        plugin.saveDefaultConfig();

        loadTemplates();
        loadAliases();
        loadSettings();
        loadPluginRules();
        loadCustomCommandAliases();

        DebugLogger.info(
                "Config loaded. Plugins={0}, Command rules={1}",
                pluginDefaults.size(),
                getCommandRuleCount());
    }

    private void loadTemplates() {
        ConfigurationSection sec =
                plugin.getConfig()
                        .getConfigurationSection("action-templates");

        templateManager.loadTemplates(sec);
        // Set before loadPluginRules, which builds actions through ActionLoader.
        ActionLoader.setTemplateManager(templateManager);
    }

    private void loadAliases() {

        aliasManager.loadAliases(
                plugin.getConfig()
                        .getConfigurationSection("command-aliases"));

        // Has to be loaded before loadPluginRules, because normalizePluginName reads this map for
        // every plugin key.
        pluginAliases = loadPluginAliases();
    }

    private void loadSettings() {

        debug =
                plugin.getConfig()
                        .getBoolean("settings.debug", false);

        // When the key is absent this defaults to true.
        checkNamespacedFirst =
                plugin.getConfig()
                        .getBoolean(
                                "settings.check-namespaced-first",
                                true);

        ignoredCommands =
                readLowerSet(
                        plugin.getConfig()
                                .getStringList(
                                        "settings.ignore-commands"));

        ignoredPlugins =
                readSet(
                        plugin.getConfig()
                                .getStringList(
                                        "settings.ignored-plugins"));
    }

    private void loadPluginRules() {

        // The global default is loaded even when there is no "plugins" section.
        globalDefault =
                loadRule(
                        plugin.getConfig()
                                .getConfigurationSection("global.default"));

        Map<String, Rule> defaults = new HashMap<>();
        Map<String, Map<String, Rule>> commandRules = new HashMap<>();

        Map<String, Set<String>> wlMap = new HashMap<>();
        Map<String, Set<String>> blMap = new HashMap<>();

        ConfigurationSection pluginsSec =
                plugin.getConfig()
                        .getConfigurationSection("plugins");

        if (pluginsSec == null) {
            // Resets all four maps so rules from an earlier reload do not survive.
            pluginDefaults = Collections.emptyMap();
            pluginCommandRules = Collections.emptyMap();
            whitelistByPlugin = Collections.emptyMap();
            blacklistByPlugin = Collections.emptyMap();
            return;
        }

        for (String pluginKeyRaw : pluginsSec.getKeys(false)) {

            ConfigurationSection pSec =
                    pluginsSec.getConfigurationSection(pluginKeyRaw);

            if (pSec == null) continue;

            // Sections with "enabled: false" are skipped entirely; a missing key counts as
            // enabled.
            if (!pSec.getBoolean("enabled", true))
                continue;

            // Raw keys that normalize to the same name share one slot; the later section in
            // iteration order overwrites the earlier one's lists, default and rules.
            String pluginKey =
                    normalizePluginName(pluginKeyRaw);

            if (pluginKey == null) continue;

            Set<String> wl =
                    readLowerSet(
                            pSec.getStringList(
                                    "whitelist-commands"));

            Set<String> bl =
                    readLowerSet(
                            pSec.getStringList(
                                    "blacklist-commands"));

            // Only non-empty lists are stored, so a missing map entry means no list.
            if (!wl.isEmpty())
                wlMap.put(pluginKey, wl);

            if (!bl.isEmpty())
                blMap.put(pluginKey, bl);

            Rule def =
                    loadRule(
                            pSec.getConfigurationSection(
                                    "default"));

            if (def != null)
                defaults.put(pluginKey, def);

            // CommandExpander builds the per-command rules from the plugin section, with loadRule
            // as the parser for each entry.
            Map<String, Rule> expanded =
                    CommandExpander.expandCommands(
                            pSec,
                            this::loadRule);

            if (!expanded.isEmpty())
                commandRules.put(pluginKey, expanded);
        }

        pluginDefaults =
                Collections.unmodifiableMap(defaults);

        pluginCommandRules =
                Collections.unmodifiableMap(commandRules);

        whitelistByPlugin =
                Collections.unmodifiableMap(wlMap);

        blacklistByPlugin =
                Collections.unmodifiableMap(blMap);
    }

    /**
     * Adds aliases from custom_cmds.yml in the data folder on top of those from the main config.
     * Entries with no string value are skipped. Any exception is logged and swallowed, so reload
     * still finishes.
     */
    private void loadCustomCommandAliases() {

        try {

            File file =
                    new File(plugin.getDataFolder(),
                            "custom_cmds.yml");

            if (!file.exists()) return;

            YamlConfiguration yaml =
                    YamlConfiguration.loadConfiguration(file);

            ConfigurationSection sec =
                    yaml.getConfigurationSection(
                            "command-aliases");

            if (sec == null) return;

            int loaded = 0;

            for (String alias : sec.getKeys(false)) {

                String target =
                        sec.getString(alias);

                if (target != null) {
                    aliasManager.addAlias(alias, target);
                    loaded++;
                }
            }

            DebugLogger.info(
                    "Loaded {0} custom aliases",
                    loaded);

        } catch (Exception e) {

            DebugLogger.warn(
                    "Custom alias load failed: {0}",
                    e.getMessage());
        }
    }

    private Rule loadRule(
            ConfigurationSection sec) {

        if (sec == null) return null;

        ActionSet set = loadActionSet(sec);

        Conditions cond =
                ConditionsLoader.load(
                        sec.getConfigurationSection(
                                "conditions"));

        // An identity comparison: only a missing "conditions" section gives none(). A present but
        // empty section builds a separate object, so the Rule is kept.
        if (set == null && cond == Conditions.none())
            return null;

        return new Rule(set, cond);
    }

    private ActionSet loadActionSet(
            ConfigurationSection sec) {

        List<Action> actions =
                ActionLoader.loadActions(sec);

        // No actions means no ActionSet, and loadRule can then still return a Rule that has
        // conditions only.
        if (actions.isEmpty()) return null;

        return ActionSet.builder()
                .addAll(actions)
                .groupDelay(sec.get("group-delay"))
                .build();
    }

    /**
     * Keys are lowercased and values keep their case. For example "essentialsx: Essentials" maps
     * both "EssentialsX" and "essentialsx" to "Essentials".
     */
    private Map<String, String> loadPluginAliases() {

        ConfigurationSection sec =
                plugin.getConfig()
                        .getConfigurationSection(
                                "plugin-aliases");

        if (sec == null)
            return Collections.emptyMap();

        Map<String, String> map =
                new HashMap<>();

        for (String key : sec.getKeys(false)) {

            String val =
                    sec.getString(key);

            if (val != null)
                map.put(key.toLowerCase(), val);
        }

        return map;
    }

    private Set<String> readLowerSet(
            List<String> list) {

        if (list == null)
            return Collections.emptySet();

        Set<String> set =
                new HashSet<>();

        // Null and empty entries are dropped; the rest are trimmed and lowercased, and duplicates
        // merge in the set.
        for (String s : list) {

            if (s == null || s.isEmpty())
                continue;

            set.add(
                    s.trim().toLowerCase());
        }

        return set;
    }

    private Set<String> readSet(
            List<String> list) {

        if (list == null)
            return Collections.emptySet();

        Set<String> set =
                new HashSet<>();

        // Same as readLowerSet but keeps case.
        for (String s : list) {

            if (s == null || s.isEmpty())
                continue;

            set.add(s.trim());
        }

        return set;
    }

    /**
     * Lookup order: full command exact, full wildcard, label exact, label wildcard, label
     * command-patterns, then plugin default, then global default.
     */
    private Rule getRule(
            String pluginName,
            String label,
            String fullCommand) {

        String pluginKey =
                normalizePluginName(pluginName);

        // normalizePluginName returns null only for a null name, which goes straight to the global
        // default.
        if (pluginKey == null)
            return globalDefault;

        Map<String, Rule> map =
                pluginCommandRules.get(pluginKey);

        // Full command first, then the label; exact match before wildcard
        if (map != null && !map.isEmpty()) {

            // A null command becomes "". wildcardScan returns null for "", so only a rule keyed by
            // "" could match it.
            String fullLower =
                    fullCommand == null
                            ? ""
                            : fullCommand.toLowerCase();

            String labelLower =
                    label == null
                            ? ""
                            : label.toLowerCase();

            Rule r =
                    map.get(fullLower);
            if (r != null) return r;

            // When more than one pattern matches, the first in the map's iteration order wins.
            r = wildcardScan(map, fullLower);
            if (r != null) return r;

            r = map.get(labelLower);
            if (r != null) return r;

            r = wildcardScan(map, labelLower);
            if (r != null) return r;

            // Last command-level attempt, made only against the label.
            r = CommandExpander.getRuleForCommand(labelLower, map);
            if (r != null) return r;
        }

        Rule def =
                pluginDefaults.get(pluginKey);

        if (def != null)
            return def;

        return globalDefault;
    }

    public boolean isCheckNamespacedFirst() {
        return checkNamespacedFirst;
    }

    public boolean isIgnored(String command) {

        if (command == null || command.isEmpty())
            return false;

        // The whole string must equal an entry, so "spawn" matches an entry for spawn but "/spawn"
        // or "spawn here" does not.
        return ignoredCommands
                .contains(command.toLowerCase());
    }

    public boolean isPluginIgnored(String pluginName) {

        if (pluginName == null || pluginName.isEmpty())
            return false;

        // Trimmed but not lowercased, so "Essentials" and "essentials" are different names here.
        return ignoredPlugins
                .contains(pluginName.trim());
    }

    private Rule wildcardScan(
            Map<String, Rule> map,
            String input) {

        // Keys without "*" also match here through equals after lowercasing, so keys that differ
        // from the input only in case are found too.
        if (input == null || input.isEmpty())
            return null;

        for (Map.Entry<String, Rule> entry :
                map.entrySet()) {

            String pattern =
                    entry.getKey();

            if (pattern == null)
                continue;

            if (wildcardMatch(pattern, input))
                return entry.getValue();
        }

        return null;
    }

    private boolean wildcardMatch(
            String pattern,
            String text) {

        if (pattern == null || text == null)
            return false;

        pattern =
                pattern.toLowerCase();

        text =
                text.toLowerCase();

        // A pattern without "*" must equal the text exactly, ignoring case.
        if (!pattern.contains("*"))
            return pattern.equals(text);

        // Everything but "*" is taken literally, and the whole text must match. For example "tp*"
        // matches "tpa" and "tp" but not "rtp".
        return CommandExpander.matchesSinglePattern(text, pattern);
    }

    /**
     * Unlike extractBase this keeps the arguments and any namespace. For example "/Home bed "
     * becomes "home bed".
     */
    private String extractCommand(
            String full) {

        if (full == null)
            return "";

        String s =
                full.trim().toLowerCase();

        if (s.startsWith("/"))
            s = s.substring(1);

        return s;
    }

    /**
     * Returns true when no plugin name is given, unless the base command is in the ignore list.
     */
    public boolean shouldProcessCommand(
            String pluginName,
            String fullCommand) {

        if (fullCommand == null)
            return false;

        String base =
                extractBase(fullCommand);

        if (base.isEmpty())
            return false;

        // The ignore list is checked against the base, so "/ess:spawn x" is ignored when "spawn"
        // is listed.
        if (ignoredCommands.contains(base))
            return false;

        String pluginKey =
                normalizePluginName(pluginName);

        if (pluginKey == null)
            return true;

        // A non-empty whitelist takes precedence over the blacklist
        Set<String> wl =
                whitelistByPlugin.get(pluginKey);

        // Example: with the whitelist {home}, "/ess:home bed" has the base "home" and passes,
        // while "/spawn" is refused.
        if (wl != null && !wl.isEmpty())
            return wl.contains(base);

        Set<String> bl =
                blacklistByPlugin.get(pluginKey);

        if (bl != null && bl.contains(base))
            return false;

        return true;
    }

    public Rule findRule(
            String pluginName,
            String commandLabel,
            String fullCommand) {

        if (commandLabel == null)
            return null;

        String label =
                commandLabel.toLowerCase();

        // The label is checked here, and shouldProcessCommand checks the base of the full command
        // again.
        if (ignoredCommands.contains(label))
            return null;

        if (!shouldProcessCommand(
                pluginName,
                fullCommand))
            return null;

        // getRule receives the lowercased label together with the full lowercased command and its
        // arguments.
        return getRule(
                pluginName,
                label,
                extractCommand(fullCommand));
    }

    // First word of the command, without slash and namespace prefix
    private String extractBase(String full) {

        // Example: "/Essentials:Home bed" becomes "essentials:home bed", then "essentials:home",
        // then "home". The space is split first, so colons in the arguments are never treated as a
        // namespace.
        String s =
                full.trim().toLowerCase();

        if (s.startsWith("/"))
            s = s.substring(1);

        int space =
                s.indexOf(' ');

        if (space != -1)
            s = s.substring(0, space);

        int colon =
                s.indexOf(':');

        if (colon != -1)
            s = s.substring(colon + 1);

        return s.trim();
    }

    public String normalizePluginName(
            String input) {

        if (input == null)
            return null;

        String lower =
                input.trim().toLowerCase();

        String mapped =
                pluginAliases.get(lower);

        // Unmapped names keep their trimmed original case, so "Essentials" and "essentials" are
        // separate keys unless an alias joins them.
        return mapped != null
                ? mapped
                : input.trim();
    }

    /**
     * Counts the command entries in all plugins, after CommandExpander has built them.
     */
    public int getCommandRuleCount() {

        int total = 0;

        for (Map<String, Rule> m :
                pluginCommandRules.values()) {

            total += m.size();
        }

        return total;
    }

    public TemplateManager templates() {
        return templateManager;
    }

    public CommandAliasManager aliases() {
        return aliasManager;
    }
}
