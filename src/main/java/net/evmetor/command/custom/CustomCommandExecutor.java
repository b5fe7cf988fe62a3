/*
 * Runs one custom command when it is invoked. The registry creates one instance per registered
 * command. onCommand checks in order: non-player sender, permission, per-player cooldown, argument
 * count. It then builds an ActionContext and runs the command's ActionSet if the command's
 * conditions pass. Every path returns true, so the server never prints its own usage text.
 * Cooldown times live in this instance only, so each command keeps its own, and a reload starts
 * fresh with new executors.
 */
package net.evmetor.command.custom;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.evmetor.EvmeTor;
import net.evmetor.action.api.ActionContext;
import net.evmetor.placeholder.PlaceholderService;
import net.evmetor.util.DebugLogger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CustomCommandExecutor implements CommandExecutor {
    private final EvmeTor plugin;
    private final CustomCommand custom;
    /**
     * Maps player UUID to the time of last use in epoch milliseconds. Entries are only ever
     * overwritten, never removed here.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<UUID, Long>();

    public CustomCommandExecutor(EvmeTor plugin, CustomCommand custom) {
        this.plugin = plugin;
        this.custom = custom;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every message below gets the prefix of messages.yml and its colours.
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("prefix", plugin.messages().getMessage("prefix"));

        // A non-player sender never runs actions. It gets the console message only when the
        // command is player-only; otherwise the call ends silently.
        if (!(sender instanceof Player)) {
            if (custom.isPlayerOnly()) {
                sender.sendMessage(PlaceholderService.replace(custom.getConsoleMessage(), null, vars));
            }
            return true;
        }

        Player player = (Player) sender;

        String perm = custom.getPermission();
        // An empty permission lets every player through.
        if (perm != null && !perm.isEmpty() && !player.hasPermission(perm)) {
            sender.sendMessage(PlaceholderService.replace(custom.getNoPermissionMessage(), player, vars));
            return true;
        }

        if (custom.getCooldownMs() > 0) {
            long now = System.currentTimeMillis();
            // With no earlier entry, last is 0, so the elapsed time is huge and the check passes.
            long last = cooldowns.containsKey(player.getUniqueId()) ? cooldowns.get(player.getUniqueId()) : 0;

            // Example: cooldown 5000, last use at 1000, now 3000. The elapsed time is 2000, which
            // is under 5000, so 3000 ms remaining is formatted into {time}.
            if (now - last < custom.getCooldownMs()) {
                long remaining = custom.getCooldownMs() - (now - last);
                vars.put("time", PlaceholderService.formatTime(remaining));
                sender.sendMessage(PlaceholderService.replace(custom.getCooldownMessage(), player, vars));
                return true;
            }

            // The time is stored before the arguments are checked and the actions run, so a call
            // later rejected for its argument count or blocked by conditions still starts the
            // cooldown.
            cooldowns.put(player.getUniqueId(), now);
        }

        int argCount = args.length;
        if (custom.getMinArgs() >= 0 && argCount < custom.getMinArgs()) {
            sendUsage(sender, player, vars);
            return true;
        }

        // A negative maximum skips this check. With a maximum of 2, three arguments show the
        // usage.
        if (custom.getMaxArgs() >= 0 && argCount > custom.getMaxArgs()) {
            sendUsage(sender, player, vars);
            return true;
        }

        String[] finalArgs = args;
        // For example, ["give","me","5"] becomes ["give me 5"].
        if (custom.isJoinArgs() && args.length > 0) {
            finalArgs = new String[]{ join(args, " ") };
        }

        try {
            Map<String, String> customVars = new HashMap<String, String>();
            // The arg0, arg1, ... variables come from the original split arguments even when
            // joining is on.
            for (int i = 0; i < args.length; i++) {
                customVars.put("arg" + i, args[i]);
            }

            ActionContext context = ActionContext.builder()
                    .plugin(plugin)
                    .player(player)
                    .pluginName("custom")
                    .commandLabel(label)
                    .fullCommand(buildFullCommand(label, finalArgs))
                    .args(finalArgs)
                    .variables(customVars)
                    .build();

            // Reached only after every check has passed, so a command without actions still
            // records its cooldown.
            if (custom.getActionSet() == null || custom.getActionSet().isEmpty()) {
                return true;
            }

            // The command's own conditions; the ActionSet checks its own again in execute.
            if (custom.getConditions().passes(context)) {
                custom.getActionSet().execute(context);
            } else {
                DebugLogger.debug("Custom command blocked by conditions -> {0}", custom.getName());
            }

        } catch (Exception e) {
            // Any exception from building the context, the conditions or the actions is logged
            // here instead of reaching the server. The method still returns true.
            DebugLogger.error("Custom command execution failed -> {0}", e, custom.getName());
        }

        return true;
    }

    /**
     * Stays silent when usage-on-invalid is off or no usage text is configured. {command} is
     * filled with the configured name, not the label or alias that was typed.
     */
    private void sendUsage(CommandSender sender, Player player, Map<String, String> vars) {
        if (!custom.isUsageOnInvalid()) return;

        String usage = custom.getUsage();
        if (usage == null || usage.isEmpty()) return;

        vars.put("command", custom.getName());

        sender.sendMessage(PlaceholderService.replace(usage, player, vars));
    }

    /**
     * For example, label "heal" with ["me"] gives "/heal me".
     */
    private String buildFullCommand(String label, String[] args) {
        StringBuilder sb = new StringBuilder("/");
        sb.append(label);
        if (args != null) {
            for (int i = 0; i < args.length; i++) sb.append(" ").append(args[i]);
        }
        return sb.toString();
    }

    /**
     * A null or empty array gives "". ["a","b"] with " " gives "a b".
     */
    private String join(String[] arr, String sep) {
        if (arr == null || arr.length == 0) return "";
        StringBuilder sb = new StringBuilder(arr[0]);
        for (int i = 1; i < arr.length; i++) sb.append(sep).append(arr[i]);
        return sb.toString();
    }
}
