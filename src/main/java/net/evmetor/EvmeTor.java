/*
 * Starts the plug-in's parts on enable and refreshes them in place on reload. onEnable writes
 * config.yml only when it is absent, then builds the config, message and owner-resolver objects
 * before the /evmetor command and the listener that receive this plug-in, and loads the custom
 * commands last. The fields are set only in onEnable, so the accessors return null before it runs
 * and the same objects after each reload.
 */
package net.evmetor;

import net.evmetor.action.loader.ActionLoader;
import net.evmetor.command.EvmeTorCommand;
import net.evmetor.command.custom.CustomCommandRegistry;
import net.evmetor.config.ConfigManager;
import net.evmetor.listener.CommandListener;
import net.evmetor.resolver.CommandOwnerResolver;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: starts each part on enable and reloads them on /evmetor reload.
 */
public final class EvmeTor extends JavaPlugin {

    private ConfigManager configManager;
    private MessageManager messageManager;
    private CommandOwnerResolver resolver;
    private CustomCommandRegistry customCommands;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        DebugLogger.init(this);

        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        resolver = new CommandOwnerResolver(this);

        EvmeTorCommand command = new EvmeTorCommand(this);
        PluginCommand evmetor = getCommand("evmetor");
        evmetor.setExecutor(command);
        evmetor.setTabCompleter(command);

        Bukkit.getPluginManager().registerEvents(new CommandListener(this), this);

        // Custom commands come last, after the command and the listener are hooked.
        customCommands = new CustomCommandRegistry(this);
        customCommands.loadAndRegister();
    }

    /**
     * Re-reads config.yml, messages.yml and custom_cmds.yml. The action cache is cleared first,
     * so edited actions are parsed again.
     */
    public void reload() {
        // Bukkit reads config.yml from disk again here, before any part that reads it is
        // refreshed.
        reloadConfig();
        DebugLogger.reload();
        ActionLoader.clearCache();
        configManager.reload();
        messageManager.reload();
        customCommands.reload();
        resolver.refresh();
    }

    public ConfigManager config() {
        return configManager;
    }

    public MessageManager messages() {
        return messageManager;
    }

    public CommandOwnerResolver resolver() {
        return resolver;
    }
}
