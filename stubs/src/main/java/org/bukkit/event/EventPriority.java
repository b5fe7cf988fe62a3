package org.bukkit.event;

/**
 * Stand-in for the Bukkit API: handlers run from LOWEST to MONITOR.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
