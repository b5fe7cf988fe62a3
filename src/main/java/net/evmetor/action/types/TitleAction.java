/*
 * Shows a title and subtitle to the player in an action context. A Builder collects the texts, the
 * fade timings, the delay, the enabled flag and the conditions. The constructor replaces null
 * values and turns the action off when both texts are empty. On each execute call, the action
 * checks the flag, the conditions and that the player is online. It then fills in placeholders,
 * applies colour and sends the result through a sendTitle overload found by reflection, or as
 * plain chat lines if no overload can be used.
 */
package net.evmetor.action.types;

import java.lang.reflect.Method;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionContext;
import net.evmetor.conditions.Conditions;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.TextUtils;

import org.bukkit.entity.Player;

public final class TitleAction implements Action {

    /**
     * These are looked up once, when the class loads; each stays null when Player has no overload
     * with that signature.
     */
    private static final Method SEND_TITLE_FULL;
    private static final Method SEND_TITLE_SIMPLE;

    static {
        Method full = null;
        Method simple = null;

        // Throwable is caught so that a missing overload simply leaves the handle null.
        try {
            full = Player.class.getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class);
        } catch (Throwable ignored) {}

        try {
            simple = Player.class.getMethod("sendTitle", String.class, String.class);
        } catch (Throwable ignored) {}

        SEND_TITLE_FULL = full;
        SEND_TITLE_SIMPLE = simple;
    }

    private final String title;
    private final String subtitle;
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;
    private final long delayTicks;
    private final boolean enabled;
    private final Conditions conditions;

    private TitleAction(Builder b) {
        this.title = b.title == null ? "" : b.title;
        this.subtitle = b.subtitle == null ? "" : b.subtitle;
        this.fadeIn = b.fadeIn;
        this.stay = b.stay;
        this.fadeOut = b.fadeOut;
        // A negative delay is clamped to 0.
        this.delayTicks = Math.max(0, b.delayTicks);
        // An action whose title and subtitle are both empty is always off, even when the builder
        // said enabled(true).
        this.enabled = b.enabled && (!title.isEmpty() || !subtitle.isEmpty());
        this.conditions = b.conditions == null ? Conditions.none() : b.conditions;
    }

    @Override
    public void execute(ActionContext context) {
        if (!enabled || context == null) return;
        
        if (!conditions.passes(context)) return;

        Player player = context.getPlayer();
        if (player == null || !player.isOnline()) return;

        // Placeholders are replaced first, and colorize then runs on the whole substituted text.
        String finalTitle = TextUtils.colorize(context.replacePlaceholders(title));
        String finalSubtitle = TextUtils.colorize(context.replacePlaceholders(subtitle));

        // Texts that were non-empty at build time can still become null or empty here; if both do,
        // nothing is sent.
        if ((finalTitle == null || finalTitle.isEmpty()) &&
            (finalSubtitle == null || finalSubtitle.isEmpty())) return;

        sendTitle(player, finalTitle, finalSubtitle);
        DebugLogger.debug("Sent title to {0}", player.getName());
    }

    /**
     * The five-argument overload is tried first, so the fade timings are used when it exists. If
     * that invoke throws, the two-argument overload is skipped and control falls through to the
     * chat fallback, which sends each non-empty text as its own message.
     */
    private void sendTitle(Player player, String title, String subtitle) {
        try {
            if (SEND_TITLE_FULL != null) {
                SEND_TITLE_FULL.invoke(player, title, subtitle, fadeIn, stay, fadeOut);
                return;
            }
            if (SEND_TITLE_SIMPLE != null) {
                SEND_TITLE_SIMPLE.invoke(player, title, subtitle);
                return;
            }
        } catch (Throwable ignored) {}

        if (title != null && !title.isEmpty()) {
            player.sendMessage(title);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            player.sendMessage(subtitle);
        }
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
        return "title";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String title;
        private String subtitle;
        /**
         * The timing defaults are 10, 70 and 20. The builder does not check them; they reach the
         * five-argument sendTitle unchanged.
         */
        private int fadeIn = 10;
        private int stay = 70;
        private int fadeOut = 20;
        private long delayTicks = 0L;
        private boolean enabled = true;
        private Conditions conditions;

        private Builder() {}

        public Builder title(String v) { this.title = v; return this; }
        public Builder subtitle(String v) { this.subtitle = v; return this; }
        public Builder fadeIn(int v) { this.fadeIn = v; return this; }
        public Builder stay(int v) { this.stay = v; return this; }
        public Builder fadeOut(int v) { this.fadeOut = v; return this; }
        public Builder delay(long ticks) { this.delayTicks = ticks; return this; }
        public Builder enabled(boolean v) { this.enabled = v; return this; }
        public Builder conditions(Conditions c) { this.conditions = c; return this; }

        /**
         * Each call builds a new action from the builder's current values, so one builder can
         * produce several actions.
         */
        public TitleAction build() {
            return new TitleAction(this);
        }
    }
}
