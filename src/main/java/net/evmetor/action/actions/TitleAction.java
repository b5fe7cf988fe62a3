/*
 * Shows a title and subtitle to the context's player; each text is placeholder-substituted and
 * colorized before it is sent. sendTitle tries the timed sendTitle method, then the two-argument
 * form, then plain chat, and moves on whenever the lookup or the call throws. The action is
 * enabled when either text is non-empty, so a subtitle alone is enough.
 */
package net.evmetor.action.actions;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionConditions;
import net.evmetor.action.api.ActionContext;
import net.evmetor.util.DebugLogger;
import net.evmetor.util.TextUtils;

import org.bukkit.entity.Player;

/**
 * Action that sends title and subtitle to the player.
 */
public final class TitleAction implements Action {
    
    private final String title;
    private final String subtitle;
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;
    private final long delayTicks;
    private final boolean enabled;
    private final ActionConditions conditions;
    
    /**
     * Null texts become empty strings, so the later isEmpty checks and substitution never see
     * null. Timing values are copied unchecked; only the delay is clamped at 0.
     */
    private TitleAction(Builder builder) {
        this.title = builder.title != null ? builder.title : "";
        this.subtitle = builder.subtitle != null ? builder.subtitle : "";
        this.fadeIn = builder.fadeIn;
        this.stay = builder.stay;
        this.fadeOut = builder.fadeOut;
        this.delayTicks = Math.max(0, builder.delayTicks);
        this.enabled = builder.enabled && (!title.isEmpty() || !subtitle.isEmpty());
        this.conditions = builder.conditions != null ? builder.conditions : ActionConditions.none();
    }
    
    @Override
    public void execute(ActionContext context) {
        if (!conditions.passes(context)) {
            DebugLogger.debug("Title skipped - conditions not met");
            return;
        }
        
        if (!enabled || context == null) {
            return;
        }
        
        Player player = context.getPlayer();
        if (player == null) {
            return;
        }
        
        // Each text is substituted separately, and an empty title stays empty but is still sent.
        String finalTitle = context.replacePlaceholders(this.title);
        String finalSubtitle = context.replacePlaceholders(this.subtitle);
        
        finalTitle = TextUtils.colorize(finalTitle);
        finalSubtitle = TextUtils.colorize(finalSubtitle);
        
        sendTitle(player, finalTitle, finalSubtitle, fadeIn, stay, fadeOut);
        
        DebugLogger.debug("Sent title to {0}: {1} / {2}", player.getName(), finalTitle, finalSubtitle);
    }
    
    /**
     * Methods are looked up on the player's runtime class. The first form passes fade-in, stay and
     * fade-out; the second drops them, so the timings are lost where only that form exists. As a
     * last resort the title goes out as a chat line as it is, and the subtitle follows only when
     * it is non-empty.
     */
    private void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        try {
            player.getClass().getMethod("sendTitle", String.class, String.class, int.class, int.class, int.class)
                .invoke(player, title, subtitle, fadeIn, stay, fadeOut);
        } catch (Exception e) {
            try {
                player.getClass().getMethod("sendTitle", String.class, String.class)
                    .invoke(player, title, subtitle);
            } catch (Exception e2) {
                player.sendMessage(title);
                if (subtitle != null && !subtitle.isEmpty()) {
                    player.sendMessage(subtitle);
                }
            }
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
    
    /**
     * Defaults are 10 ticks of fade-in, 70 ticks on screen and 20 ticks of fade-out, 100 ticks in
     * all, which is five seconds at 20 ticks per second.
     */
    public static final class Builder {
        private String title;
        private String subtitle;
        private int fadeIn = 10;
        private int stay = 70;
        private int fadeOut = 20;
        private long delayTicks = 0;
        private boolean enabled = true;
        private ActionConditions conditions;
        
        private Builder() {}
        
        public Builder title(String title) {
            this.title = title;
            return this;
        }
        
        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }
        
        public Builder fadeIn(int ticks) {
            this.fadeIn = ticks;
            return this;
        }
        
        public Builder stay(int ticks) {
            this.stay = ticks;
            return this;
        }
        
        public Builder fadeOut(int ticks) {
            this.fadeOut = ticks;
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
        
        public TitleAction build() {
            return new TitleAction(this);
        }
    }
}
