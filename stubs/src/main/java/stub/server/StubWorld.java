/*
 * Reports particles and effects to the world's players, ignoring the location and other arguments
 * Bukkit uses.
 */
package stub.server;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Stand-in game server: a world; what is spawned in it reaches each player in it.
 */
final class StubWorld implements World {

    private final StubServer server;
    private final String name;

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        server.show(this, "particle", particle + " count=" + count);
    }

    @Override
    public void playEffect(Location location, Effect effect, Object data) {
        server.show(this, "effect", String.valueOf(effect));
    }
}
