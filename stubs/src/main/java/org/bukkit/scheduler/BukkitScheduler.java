package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit API: runs tasks on the server's tick.
 */
public interface BukkitScheduler {

    void runTaskLater(Plugin plugin, Runnable task, long delay);
}
