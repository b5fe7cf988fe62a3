package org.bukkit.block;

/**
 * Stand-in for the Bukkit API: the direction EvmeTor gives the legacy smoke effect.
 */
public enum BlockFace {
    UP
}
