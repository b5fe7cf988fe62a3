/*
 * Shows a named particle effect at the player's current location. spawnParticle loads the Particle
 * enum by name after mapping a few alias names, then calls the world's spawnParticle with count,
 * offsets and speed. Any failure there, including a missing Particle class, passes to
 * spawnLegacyParticle, which plays an Effect enum value up to ten times. Unlike the other actions,
 * execute checks the enabled flag and the player before it evaluates conditions.
 */
package net.evmetor.action.actions;

import java.lang.reflect.Method;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionConditions;
import net.evmetor.action.api.ActionContext;
import net.evmetor.util.DebugLogger;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Action that spawns particle effects at the player's location.
 * Uses reflection, with a legacy Effect fallback when the Particle API is unavailable.
 */
public final class ParticleAction implements Action {
    
    private final String particleType;
    private final int count;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final double speed;
    private final long delayTicks;
    private final boolean enabled;
    private final ActionConditions conditions;
    
    /**
     * Count, offsets and speed are copied without bounds checks; only the delay is clamped at 0.
     * An empty type disables the action.
     */
    private ParticleAction(Builder builder) {
        this.particleType = builder.particleType != null ? builder.particleType : "";
        this.count = builder.count;
        this.offsetX = builder.offsetX;
        this.offsetY = builder.offsetY;
        this.offsetZ = builder.offsetZ;
        this.speed = builder.speed;
        this.delayTicks = Math.max(0, builder.delayTicks);
        this.enabled = builder.enabled && !particleType.isEmpty();
        this.conditions = builder.conditions != null ? builder.conditions : ActionConditions.none();
    }
    
    @Override
    public void execute(ActionContext context) {
        // Conditions are evaluated only for an enabled action whose context has a player.
        if (!enabled || context == null || context.getPlayer() == null) {
            return;
        }
        
        if (!conditions.passes(context)) {
            DebugLogger.debug("Particle skipped - conditions not met");
            return;
        }
        
        Player player = context.getPlayer();
        spawnParticle(player, particleType, count, offsetX, offsetY, offsetZ, speed);
        DebugLogger.debug("Spawned particle {0} for {1}", particleType, player.getName());
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void spawnParticle(Player player, String particleName, int count, double offsetX, double offsetY, double offsetZ, double speed) {
        Location loc = player.getLocation();
        
        try {
            String mappedName = mapParticleName(particleName);
            
            Class<?> particleClass = Class.forName("org.bukkit.Particle");
            // Enum.valueOf throws IllegalArgumentException for a name the enum lacks; the generic
            // catch below sends that case to the legacy path too.
            Object particle = Enum.valueOf((Class<Enum>) particleClass, mappedName);
            
            // The method is looked up on the world's runtime class with the exact parameter list
            // of Particle, Location, int and four doubles. Reflection unboxes the arguments to
            // match.
            Method spawnMethod = player.getWorld().getClass()
                .getMethod("spawnParticle", particleClass, Location.class, int.class, double.class, double.class, double.class, double.class);
            spawnMethod.invoke(player.getWorld(), particle, loc, count, offsetX, offsetY, offsetZ, speed);
            
            DebugLogger.debug("Particle spawned successfully: {0}", mappedName);
            
        } catch (ClassNotFoundException e) {
            // Both catches fall back the same way and differ only in their debug message. The
            // legacy call receives the raw name, not the mapped one.
            DebugLogger.debug("Particle class not found (1.8), trying legacy");
            spawnLegacyParticle(player, particleName, count);
        } catch (Exception e) {
            DebugLogger.debug("Particle {0} failed: {1}", particleName, e.getMessage());
            spawnLegacyParticle(player, particleName, count);
        }
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void spawnLegacyParticle(Player player, String name, int count) {
        try {
            Class<?> effectClass = Class.forName("org.bukkit.Effect");
            String mappedName = mapLegacyParticleName(name);
            
            Object effect = Enum.valueOf((Class<Enum>) effectClass, mappedName);
            
            Location loc = player.getLocation();
            
            // Naming Object.class matches the declared type of the effect's data parameter.
            Method playEffectMethod = player.getWorld().getClass()
                .getMethod("playEffect", Location.class, effectClass, Object.class);
            
            // SMOKE takes a direction as its data; the other effects take none.
            Object data = mappedName.equals("SMOKE") ? BlockFace.UP : null;
            
            // At most ten plays: a count of 25 plays ten times, and a count of 0 or below plays
            // none. Offsets and speed are not used on this path.
            for (int i = 0; i < Math.min(count, 10); i++) {
                playEffectMethod.invoke(player.getWorld(), loc, effect, data);
            }
            
            DebugLogger.debug("Legacy particle spawned: {0}", mappedName);
        } catch (Exception e) {
            // A failure here is only logged, and nothing is shown.
            DebugLogger.warn("Legacy particle {0} failed: {1}", name, e.getMessage());
        }
    }
    
    /**
     * Upper-cases the name and turns spaces and hyphens into underscores before checking aliases;
     * for example, magic-crit becomes MAGIC_CRIT and then CRIT_MAGIC. A name that matches no alias
     * passes through unchanged and must name a Particle constant.
     */
    private String mapParticleName(String name) {
        String upper = name.toUpperCase().replace(" ", "_").replace("-", "_");
        
        if (upper.equals("ENCHANT")) return "ENCHANTMENT_TABLE";
        if (upper.equals("MAGIC_CRIT")) return "CRIT_MAGIC";
        if (upper.equals("SMOKE")) return "SMOKE_NORMAL";
        if (upper.equals("EXPLOSION")) return "EXPLOSION_NORMAL";
        if (upper.equals("SPLASH")) return "WATER_SPLASH";
        
        return upper;
    }
    
    /**
     * Hyphens are not converted here. The checks are substring matches tried in order, so a name
     * containing both SMOKE and FLAME yields SMOKE, and a name matching none of them also yields
     * SMOKE.
     */
    private String mapLegacyParticleName(String name) {
        String upper = name.toUpperCase().replace(" ", "_");
        
        if (upper.contains("SMOKE")) return "SMOKE";
        if (upper.contains("FLAME")) return "FLAME";
        if (upper.contains("HEART")) return "HEART";
        if (upper.contains("PORTAL")) return "ENDER_SIGNAL";
        if (upper.contains("EXPLOSION")) return "EXPLOSION";
        
        return "SMOKE";
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public long getDelayTicks() {
        return delayTicks;
    }
    
    @Override
    public String getType() {
        return "particle";
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Defaults are ten particles, a 0.5 spread on each axis and zero speed.
     */
    public static final class Builder {
        private String particleType;
        private int count = 10;
        private double offsetX = 0.5;
        private double offsetY = 0.5;
        private double offsetZ = 0.5;
        private double speed = 0.0;
        private long delayTicks = 0;
        private boolean enabled = true;
        private ActionConditions conditions;
        
        private Builder() {}
        
        public Builder type(String particleType) {
            this.particleType = particleType;
            return this;
        }
        
        public Builder count(int count) {
            this.count = count;
            return this;
        }
        
        public Builder offsetX(double offsetX) {
            this.offsetX = offsetX;
            return this;
        }
        
        public Builder offsetY(double offsetY) {
            this.offsetY = offsetY;
            return this;
        }
        
        public Builder offsetZ(double offsetZ) {
            this.offsetZ = offsetZ;
            return this;
        }
        
        public Builder speed(double speed) {
            this.speed = speed;
            return this;
        }
        
        public Builder delay(long ticks) {
            this.delayTicks = ticks;
            return this;
        }
        
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        
        public Builder conditions(ActionConditions conditions) {
            this.conditions = conditions;
            return this;
        }
        
        public ParticleAction build() {
            return new ParticleAction(this);
        }
    }
}
