package org.bukkit;

/**
 * Stand-in for the Bukkit API: particle types, among them those EvmeTor maps names to.
 */
public enum Particle {
    ENCHANTMENT_TABLE, CRIT, CRIT_MAGIC, SMOKE_NORMAL, SMOKE_LARGE, EXPLOSION_NORMAL, EXPLOSION_LARGE,
    FLAME, HEART, PORTAL, NOTE, CLOUD, VILLAGER_HAPPY, TOTEM, END_ROD
}
