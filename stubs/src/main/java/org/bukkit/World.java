package org.bukkit;

/**
 * Stand-in for the Bukkit API: a world, whose players see what is spawned in it.
 */
public interface World {

    String getName();

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    void playEffect(Location location, Effect effect, Object data);
}
