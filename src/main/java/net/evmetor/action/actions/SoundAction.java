/*
 * Plays a named sound to a player at the player's own location. The name is resolved to a Sound
 * value through SoundResolver on each run rather than at build time, so an unknown name shows up
 * only when the action fires. Volume and pitch from the builder are passed through unchanged.
 * Instances are immutable and are created through Builder.
 */
package net.evmetor.action.actions;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionConditions;
import net.evmetor.action.api.ActionContext;
import net.evmetor.resolver.SoundResolver;
import net.evmetor.util.DebugLogger;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Action that plays a sound to the player.
 * Supports version-aware sound names via SoundResolver.
 */
public final class SoundAction implements Action {
    
    private final String soundName;
    private final float volume;
    private final float pitch;
    private final long delayTicks;
    private final boolean enabled;
    private final ActionConditions conditions;
    
    /**
     * A null or empty name disables the action; a negative delay becomes 0 and missing conditions
     * become ActionConditions.none().
     */
    private SoundAction(Builder builder) {
        this.soundName = builder.soundName != null ? builder.soundName : "";
        this.volume = builder.volume;
        this.pitch = builder.pitch;
        this.delayTicks = Math.max(0, builder.delayTicks);
        this.enabled = builder.enabled && !soundName.isEmpty();
        this.conditions = builder.conditions != null ? builder.conditions : ActionConditions.none();
    }
    
    @Override
    public void execute(ActionContext context) {
        if (!conditions.passes(context)) {
            DebugLogger.debug("Sound skipped - conditions not met");
            return;
        }
        
        if (!enabled || context == null) {
            return;
        }
        
        Player player = context.getPlayer();
        if (player == null) {
            return;
        }
        
        // Because the name is resolved on each run, an unknown name logs a warning every time the
        // action fires and plays nothing.
        Sound sound = SoundResolver.resolve(soundName);
        if (sound == null) {
            DebugLogger.warn("Unknown sound: {0}", soundName);
            return;
        }
        
        // The sound is played through the player, at the location read at this moment.
        player.playSound(player.getLocation(), sound, volume, pitch);
        
        DebugLogger.debug("Played sound {0} to {1}", soundName, player.getName());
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
        return "sound";
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Volume and pitch default to 1.0. build can be called more than once, and each call creates a
     * separate action.
     */
    public static final class Builder {
        private String soundName;
        private float volume = 1.0f;
        private float pitch = 1.0f;
        private long delayTicks = 0;
        private boolean enabled = true;
        private ActionConditions conditions;
        
        private Builder() {}
        
        public Builder name(String name) {
            this.soundName = name;
            return this;
        }
        
        public Builder volume(float volume) {
            this.volume = volume;
            return this;
        }
        
        public Builder pitch(float pitch) {
            this.pitch = pitch;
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
        
        public SoundAction build() {
            return new SoundAction(this);
        }
    }
}
