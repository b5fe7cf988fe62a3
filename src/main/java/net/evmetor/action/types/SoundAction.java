/*
 * Plays a configured sound at the player's own location. The sound name is resolved once, when the
 * action is built, rather than on each execution. A name that SoundResolver cannot map leaves the
 * action disabled and logs a warning during construction. As a result execute reaches playSound
 * only with a non-null sound, and only after the conditions pass and the player is online.
 */
package net.evmetor.action.types;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.conditions.Conditions;
import net.evmetor.resolver.SoundResolver;
import net.evmetor.util.DebugLogger;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Plays a sound to the player.
 */
public final class SoundAction implements Action {

    private final Sound resolvedSound; // may be null -> disabled
    private final String originalName;
    private final float volume;
    private final float pitch;
    private final boolean enabled;
    private final Conditions conditions;

    private SoundAction(Builder b) {
        // Trimmed, so a name of only spaces counts as empty and never reaches the resolver; null
        // also becomes empty.
        this.originalName = b.soundName == null ? "" : b.soundName.trim();

        Sound sound = null;

        // An empty name skips both resolution and the warning below, and still leaves the action
        // disabled.
        if (!originalName.isEmpty()) {
            sound = SoundResolver.resolve(originalName);
        }

        this.resolvedSound = sound;
        this.volume = b.volume;
        this.pitch = b.pitch;
        // Being enabled guarantees that resolvedSound is non-null, which execute relies on when it
        // calls playSound and name().
        this.enabled = b.enabled && sound != null;
        this.conditions = b.conditions == null ? Conditions.none() : b.conditions;

        if (sound == null && !originalName.isEmpty()) {
            DebugLogger.warn("Sound could not be resolved during load: {0}", originalName);
        }
    }

    @Override
    public void execute(ActionContext context) {
        if (!enabled || context == null) return;
        if (!conditions.passes(context)) return;

        Player player = context.getPlayer();
        if (player == null || !player.isOnline()) return;

        try {
            // Volume and pitch are passed to Bukkit as given; the builder does no range checks.
            player.playSound(player.getLocation(), resolvedSound, volume, pitch);
            DebugLogger.debug("Played sound {0} for player {1}",
                    resolvedSound.name(),
                    player.getName());
        } catch (Throwable ex) {
            // Any throwable is logged with the configured name rather than the resolved sound.
            DebugLogger.warn("Failed to play sound {0}. Reason: {1}",
                    originalName,
                    ex.getMessage());
        }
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
        return "sound";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String soundName;
        /**
         * Volume and pitch both default to 1.0 when the builder sets neither.
         */
        private float volume = 1.0f;
        private float pitch = 1.0f;
        private boolean enabled = true;
        private Conditions conditions;

        private Builder() {
        }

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

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder conditions(Conditions conditions) {
            this.conditions = conditions;
            return this;
        }

        public SoundAction build() {
            return new SoundAction(this);
        }
    }
}
