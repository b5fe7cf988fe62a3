package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit API: the server as plug-ins see it.
 */
public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Player getPlayerExact(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);
}
