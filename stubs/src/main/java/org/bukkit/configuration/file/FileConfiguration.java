package org.bukkit.configuration.file;

import org.bukkit.configuration.MemoryConfiguration;

/**
 * Stand-in for the Bukkit API: a configuration read from a file.
 */
public abstract class FileConfiguration extends MemoryConfiguration {
}
