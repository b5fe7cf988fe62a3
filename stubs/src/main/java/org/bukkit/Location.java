package org.bukkit;

/**
 * Stand-in for the Bukkit API: a place, known here only by its world.
 */
public final class Location {

    /**
     * Only the world; Bukkit's Location also holds coordinates, yaw and pitch.
     */
    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
