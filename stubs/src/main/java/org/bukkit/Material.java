package org.bukkit;

/**
 * Stand-in for the Bukkit API: a few item types.
 */
public enum Material {
    /**
     * Far fewer types than Bukkit's Material, so valueOf of other names throws.
     */
    AIR, STONE, DIRT, OAK_LOG, APPLE, BREAD, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD,
    DIAMOND_SWORD, IRON_SWORD, BOW, ARROW, COMPASS, CLOCK, PAPER, BOOK, TORCH
}
