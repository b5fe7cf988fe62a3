/*
 * Runs a fixed set of commands: first each player command as the context's player, then each
 * console command through the console sender. Each command is placeholder-substituted from the
 * context and loses one leading slash before it is dispatched. The command lists are copied at
 * build time, and the action is disabled when both lists are empty.
 */
package net.evmetor.action.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evmetor.action.api.Action;
import net.evmetor.action.api.ActionConditions;
import net.evmetor.action.api.ActionContext;
import net.evmetor.util.DebugLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Action that executes commands as player or console.
 */
public final class CommandAction implements Action {
    
    private final List<String> playerCommands;
    private final List<String> consoleCommands;
    private final long delayTicks;
    private final boolean enabled;
    private final ActionConditions conditions;
    
    /**
     * The copies are wrapped as unmodifiable lists, so commands added to the builder after build
     * do not change this action. The action is enabled only if either list has a command; a
     * negative delay becomes 0.
     */
    private CommandAction(Builder builder) {
        this.playerCommands = builder.playerCommands != null ? 
            Collections.unmodifiableList(new ArrayList<>(builder.playerCommands)) : Collections.emptyList();
        this.consoleCommands = builder.consoleCommands != null ? 
            Collections.unmodifiableList(new ArrayList<>(builder.consoleCommands)) : Collections.emptyList();
        this.delayTicks = Math.max(0, builder.delayTicks);
        this.enabled = builder.enabled && (!playerCommands.isEmpty() || !consoleCommands.isEmpty());
        this.conditions = builder.conditions != null ? builder.conditions : ActionConditions.none();
    }
    
    @Override
    public void execute(ActionContext context) {
        if (!conditions.passes(context)) {
            DebugLogger.debug("Command skipped - conditions not met");
            return;
        }
        
        if (!enabled || context == null) {
            return;
        }
        
        Player player = context.getPlayer();
        
        // Without a player, every player command is skipped, while the console commands below
        // still run.
        for (String cmd : playerCommands) {
            if (player != null) {
                String finalCmd = context.replacePlaceholders(cmd);
                
                // Only one slash is removed: //say hi becomes /say hi and is dispatched with that
                // slash.
                if (finalCmd.startsWith("/")) {
                    finalCmd = finalCmd.substring(1);
                }
                
                player.performCommand(finalCmd);
                DebugLogger.debug("Player {0} executed: {1}", player.getName(), finalCmd);
            }
        }
        
        // Console commands run after all player commands, in the order they were added.
        for (String cmd : consoleCommands) {
            String finalCmd = context.replacePlaceholders(cmd);
            
            if (finalCmd.startsWith("/")) {
                finalCmd = finalCmd.substring(1);
            }
            
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
            DebugLogger.debug("Console executed: {0}", finalCmd);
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
        return "command";
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static final class Builder {
        private List<String> playerCommands;
        private List<String> consoleCommands;
        private long delayTicks = 0;
        private boolean enabled = true;
        private ActionConditions conditions;
        
        private Builder() {}
        
        /**
         * The list is created on first use; duplicate commands are kept and run once per entry.
         */
        public Builder playerCommand(String command) {
            if (playerCommands == null) {
                playerCommands = new ArrayList<>();
            }
            playerCommands.add(command);
            return this;
        }
        
        /**
         * Alias of playerCommand with the same effect; addConsoleCommand mirrors consoleCommand in
         * the same way.
         */
        public Builder addPlayerCommand(String command) {
            return playerCommand(command);
        }
        
        public Builder consoleCommand(String command) {
            if (consoleCommands == null) {
                consoleCommands = new ArrayList<>();
            }
            consoleCommands.add(command);
            return this;
        }
        
        public Builder addConsoleCommand(String command) {
            return consoleCommand(command);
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
        
        public CommandAction build() {
            return new CommandAction(this);
        }
    }
}
