package org.bukkit.configuration;

/**
 * Stand-in for the Bukkit API: the root section of a configuration kept in memory.
 */
public class MemoryConfiguration extends MemorySection {

    public MemoryConfiguration() {
        super("");
    }
}
