/*
 * Spawns particles at the player's location once the conditions pass. It uses reflection so the
 * class loads on servers that offer org.bukkit.Particle with World.spawnParticle, as well as on
 * servers that offer only org.bukkit.Effect with World.playEffect. A static initializer probes
 * both APIs once and records the results in two flags. execute tries the modern call first. If
 * that call is unavailable or throws, for example on an unknown particle name, it falls back to a
 * legacy effect chosen by keyword matching on the normalized type name.
 */
package net.evmetor.action.types;

import java.lang.reflect.Method;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.conditions.Conditions;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.VersionSupport;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Spawns particles near the player with version-aware handling, normalizing the type name and
 * falling back to a legacy effect.
 */
public final class ParticleAction implements Action {

    /**
     * These flags are set once in the static block and decide which spawn paths execute attempts.
     */
    private static final boolean MODERN_PARTICLE_AVAILABLE;
    private static final boolean LEGACY_EFFECT_AVAILABLE;

    // Modern particle support
    private static Class<?> PARTICLE_ENUM;
    /**
     * Takes Particle, Location, int count, then offsetX, offsetY, offsetZ and speed, in the same
     * order spawnModern passes them.
     */
    private static Method SPAWN_PARTICLE_METHOD;

    // Legacy effect support
    private static Class<?> EFFECT_ENUM;
    /**
     * Takes Location, Effect and an Object data argument. spawnLegacy passes BlockFace.UP for
     * SMOKE and null otherwise.
     */
    private static Method PLAY_EFFECT_METHOD;

    static {
        // The probe results are held in locals so that each final flag is assigned exactly once,
        // after both probes.
        boolean modern = false;
        boolean legacy = false;

        try {
            PARTICLE_ENUM = Class.forName("org.bukkit.Particle");
            SPAWN_PARTICLE_METHOD = Class
                    .forName("org.bukkit.World")
                    .getMethod(
                            "spawnParticle",
                            PARTICLE_ENUM,
                            org.bukkit.Location.class,
                            int.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class
                    );
            modern = true;
        } catch (Throwable ignored) {
        }

        // Probed separately, so a missing modern API does not hide the legacy one.
        try {
            EFFECT_ENUM = Class.forName("org.bukkit.Effect");
            PLAY_EFFECT_METHOD = Class
                    .forName("org.bukkit.World")
                    .getMethod(
                            "playEffect",
                            org.bukkit.Location.class,
                            EFFECT_ENUM,
                            Object.class
                    );
            legacy = true;
        } catch (Throwable ignored) {
        }

        MODERN_PARTICLE_AVAILABLE = modern;
        LEGACY_EFFECT_AVAILABLE = legacy;

        DebugLogger.debug(
                "Particle support ready. Modern={0}, Legacy={1}, ServerModern={2}",
                modern,
                legacy,
                VersionSupport.isModern()
        );
    }

    private final String particleType;
    private final int count;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final double speed;
    private final boolean enabled;
    private final Conditions conditions;

    private ParticleAction(Builder b) {
        this.particleType = b.particleType == null ? "" : b.particleType;
        // Counts below one are raised to one, so 0 or -5 spawns a single particle.
        this.count = Math.max(1, b.count);
        this.offsetX = b.offsetX;
        this.offsetY = b.offsetY;
        this.offsetZ = b.offsetZ;
        this.speed = b.speed;
        // A null or empty type disables the action, which also keeps normalize from ever seeing a
        // null.
        this.enabled = b.enabled && !this.particleType.isEmpty();
        this.conditions = b.conditions == null ? Conditions.none() : b.conditions;
    }

    @Override
    public void execute(ActionContext context) {
        if (!enabled || context == null) return;
        if (!conditions.passes(context)) return;

        Player player = context.getPlayer();
        if (player == null || !player.isOnline()) return;

        org.bukkit.Location loc = player.getLocation();

        // spawnModern returns false on any failure, so the legacy path runs only when the modern
        // one is missing or fails.
        if (MODERN_PARTICLE_AVAILABLE && spawnModern(player, loc)) return;
        if (LEGACY_EFFECT_AVAILABLE) spawnLegacy(player, loc);
    }

    private boolean spawnModern(Player player, org.bukkit.Location loc) {
        try {
            String mapped = mapModern(particleType);
            // An unknown name makes Enum.valueOf throw, and the catch below turns that into a
            // false return and the legacy fallback. The raw Class cast is needed because
            // PARTICLE_ENUM is typed Class<?>.
            Object particle = Enum.valueOf((Class<Enum>) PARTICLE_ENUM, mapped);

            SPAWN_PARTICLE_METHOD.invoke(
                    player.getWorld(),
                    particle,
                    loc,
                    count,
                    offsetX,
                    offsetY,
                    offsetZ,
                    speed
            );

            DebugLogger.debug(
                    "Particle spawned. Type={0}, Player={1}",
                    mapped,
                    player.getName()
            );

            return true;
        } catch (Throwable ignored) {
            DebugLogger.debug(
                    "Modern particle not supported for {0}. Falling back if possible",
                    particleType
            );
        }
        return false;
    }

    private void spawnLegacy(Player player, org.bukkit.Location loc) {
        try {
            String mapped = mapLegacy(particleType);
            Object effect = Enum.valueOf((Class<Enum>) EFFECT_ENUM, mapped);

            // Repeated playEffect calls stand in for the particle count and are capped at 20, so
            // count 50 plays 20 effects and count 3 plays 3.
            int loops = Math.min(count, 20);
            // SMOKE takes a direction as its data; the other effects take none.
            Object data = mapped.equals("SMOKE") ? BlockFace.UP : null;

            for (int i = 0; i < loops; i++) {
                // Each call plays one effect at the same location; there is no spread or speed on
                // this path.
                PLAY_EFFECT_METHOD.invoke(player.getWorld(), loc, effect, data);
            }

            DebugLogger.debug(
                    "Legacy particle spawned. Type={0}, Player={1}",
                    mapped,
                    player.getName()
            );
        } catch (Throwable ignored) {
            // Failures are only logged, and nothing else is tried after the legacy path.
            DebugLogger.warn(
                    "Particle spawn failed for type {0}",
                    particleType
            );
        }
    }

    /**
     * Maps user-friendly input to modern enum
     */
    private String mapModern(String name) {
        // For example, "magic crit" normalizes to MAGIC_CRIT and maps to CRIT_MAGIC. Names with no
        // alias pass through unchanged, so an exact enum name such as FLAME also works.
        String n = normalize(name);

        if (n.equals("ENCHANT")) return "ENCHANTMENT_TABLE";
        if (n.equals("MAGIC_CRIT")) return "CRIT_MAGIC";
        if (n.equals("SMOKE")) return "SMOKE_NORMAL";
        if (n.equals("EXPLOSION")) return "EXPLOSION_NORMAL";

        return n;
    }

    /**
     * Maps input to legacy effect enum
     */
    private String mapLegacy(String name) {
        String n = normalize(name);

        // The checks run in this order and match substrings, so "large smoke" matches SMOKE and
        // "portal" becomes ENDER_SIGNAL. Anything that matches none of them also becomes SMOKE.
        if (n.contains("SMOKE")) return "SMOKE";
        if (n.contains("FLAME")) return "FLAME";
        if (n.contains("HEART")) return "HEART";
        if (n.contains("PORTAL")) return "ENDER_SIGNAL";
        if (n.contains("EXPLOSION")) return "EXPLOSION";

        return "SMOKE"; // safe fallback
    }

    private String normalize(String s) {
        // Spaces and hyphens both become underscores after upper-casing, so "smoke-normal" and
        // "smoke normal" both give SMOKE_NORMAL.
        return s.toUpperCase()
                .replace(" ", "_")
                .replace("-", "_");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public long getDelayTicks() {
        return 0L;
    }

    @Override
    public String getType() {
        return "particle";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String particleType;
        /**
         * Builder defaults are 10 particles, an offset of 0.5 on each axis, and speed 0.
         */
        private int count = 10;
        private double offsetX = 0.5;
        private double offsetY = 0.5;
        private double offsetZ = 0.5;
        private double speed = 0.0;
        private boolean enabled = true;
        private Conditions conditions;

        private Builder() {
        }

        public Builder type(String t) {
            this.particleType = t;
            return this;
        }

        public Builder count(int c) {
            this.count = c;
            return this;
        }

        public Builder offsetX(double v) {
            this.offsetX = v;
            return this;
        }

        public Builder offsetY(double v) {
            this.offsetY = v;
            return this;
        }

        public Builder offsetZ(double v) {
            this.offsetZ = v;
            return this;
        }

        public Builder speed(double v) {
            this.speed = v;
            return this;
        }

        public Builder enabled(boolean v) {
            this.enabled = v;
            return this;
        }

        public Builder conditions(Conditions c) {
            this.conditions = c;
            return this;
        }

        public ParticleAction build() {
            return new ParticleAction(this);
        }
    }
}
