package org.bukkit;

/**
 * Stand-in for the Bukkit API: the legacy effects EvmeTor falls back to.
 */
public enum Effect {
    SMOKE, FLAME, HEART, ENDER_SIGNAL, EXPLOSION
}
