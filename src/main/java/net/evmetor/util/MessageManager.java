package net.evmetor.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.evmetor.EvmeTor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages messages.yml loading, retrieving, and formatting.
 */
public final class MessageManager {

    private final EvmeTor plugin;
    private FileConfiguration messagesConfig;
    private File messagesFile;
    private boolean debugMode;

    // Default messages for fallback
    private static final Map<String, String> DEFAULT_MESSAGES = new HashMap<>();
    
    static {
        // This map is the fallback source and also defines the set of keys that validateMessages
        // checks.
        DEFAULT_MESSAGES.put("prefix", "&8[&aCmdFX&8]");
        DEFAULT_MESSAGES.put("no-permission", "{prefix} &cYou do not have permission.");
        DEFAULT_MESSAGES.put("reload-success", "{prefix} &7Reloaded in &f{ms}ms&7.");
        DEFAULT_MESSAGES.put("reload-failed", "{prefix} &cReload failed. Check console.");
        DEFAULT_MESSAGES.put("player-only", "{prefix} &cThis command can only be used in-game.");
        DEFAULT_MESSAGES.put("console-only", "{prefix} &cConsole only command.");
        DEFAULT_MESSAGES.put("cooldown", "{prefix} &cPlease wait &f{time}&c.");
        DEFAULT_MESSAGES.put("usage", "{prefix} &7Usage: &f{usage}");
        DEFAULT_MESSAGES.put("unknown-subcommand", "{prefix} &cUnknown subcommand.");
        DEFAULT_MESSAGES.put("sounds-header", "{prefix} &7Sounds &8• &fPage {page}");
        DEFAULT_MESSAGES.put("sounds-entry", "&8 • &f{sound}");
        DEFAULT_MESSAGES.put("sounds-none-found", "{prefix} &7No sounds found.");
        DEFAULT_MESSAGES.put("help-header", "{prefix} &7Available Commands");
        DEFAULT_MESSAGES.put("help-reload", "&8 • &f/evmetor reload &7Reload config");
        DEFAULT_MESSAGES.put("help-sounds", "&8 • &f/evmetor sounds &7List sounds");
        DEFAULT_MESSAGES.put("help-help", "&8 • &f/evmetor help &7Show help");
        DEFAULT_MESSAGES.put("debug-enabled", "{prefix} &7Debug mode &aenabled");
        DEFAULT_MESSAGES.put("debug-disabled", "{prefix} &7Debug mode &cdisabled");
    }

    public MessageManager(EvmeTor plugin) {
        this.plugin = plugin;
        loadFiles();
    }

    /**
     * Loads or creates the messages.yml file.
     * Also updates the debug mode setting from config.
     */
    private void loadFiles() {
        // Load debug mode: the logger's level, which EvmeTor reads from settings.debug-level first
        this.debugMode = DebugLogger.isEnabled(DebugLogger.Level.DEBUG);

        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");

        // The bundled messages.yml is copied only when the file does not exist, so edits a user
        // has made on disk are kept.
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }

        this.messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Reloads messages.yml from disk.
     */
    public void reload() {
        this.loadFiles();
    }

    /**
     * Gets a formatted message by key.
     * 
     * @param key The message key
     * @return Formatted message with colors applied
     */
    public String getMessage(String key) {
        // This passes an empty replacements array, so only {prefix} and the color codes are
        // applied.
        return this.getMessage(key, new String[0]);
    }

    /**
     * Gets a formatted message by key with placeholder replacement.
     * 
     * @param key The message key
     * @param replacements Placeholder replacements in format: {key, value, key, value, ...}
     * @return Formatted message with colors applied
     */
    public String getMessage(String key, String... replacements) {
        String message = this.messagesConfig.getString(key);

        // Fallback to default if missing
        if (message == null || message.isEmpty()) {
            // A key that is absent or set to an empty string uses the built-in default. An unknown
            // key produces a visible "Missing message" marker instead of null.
            message = DEFAULT_MESSAGES.getOrDefault(key, "&c[Missing message: " + key + "]");
        }

        // Replace {prefix}
        String prefix = this.messagesConfig.getString("prefix", DEFAULT_MESSAGES.get("prefix"));
        message = message.replace("{prefix}", prefix);

        // Replace other placeholders
        if (replacements != null) {
            // Replacements are read as key and value pairs. With an odd count, the last key has no
            // value and is ignored. For example, {"{ms}", "12", "{x}"} replaces only {ms}.
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                // This is a plain text replace of every occurrence, so a key must include its own
                // braces.
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }

        // Apply color codes
        return TextUtils.colorize(message);
    }

    /**
     * Gets the main plugin prefix with color codes applied.
     * 
     * @return Formatted prefix
     */
    public String getPrefix() {
        return this.getMessage("prefix");
    }

    /**
     * Validates that all required messages exist in messages.yml.
     * Logs each missing key in debug mode and a summary count otherwise.
     * 
     * @return true if all messages exist, false if any are missing
     */
    public boolean validateMessages() {
        int missing = 0;
        
        // A key counts as missing when the file does not contain it. A key that is present but
        // empty is not counted, although getMessage still falls back to the default for it.
        for (String key : DEFAULT_MESSAGES.keySet()) {
            if (!this.messagesConfig.contains(key)) {
                missing++;
                
                if (this.debugMode) {
                    this.plugin.getLogger().warning("[EvmeTor] Missing message key: " + key);
                }
            }
        }

        if (missing > 0) {
            this.plugin.getLogger().info("[EvmeTor] Missing " + missing + " message keys. Using defaults.");
            return false;
        }
        
        return true;
    }

}
