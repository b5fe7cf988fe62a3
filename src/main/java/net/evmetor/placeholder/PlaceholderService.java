package net.evmetor.placeholder;

import java.util.Collections;
import java.util.Map;

import net.evmetor.util.TextUtils;

import org.bukkit.entity.Player;

/**
 * Fills {key} placeholders in texts sent outside an action chain, and colours the result.
 */
public final class PlaceholderService {

    private PlaceholderService() {}

    /**
     * Milliseconds left as text, rounded up to the second: 4200 gives "5s", 65000 gives "1m 5s"
     * and 3900000 gives "1h 5m".
     */
    public static String formatTime(long ms) {
        // Adding 999 before dividing rounds up: 1 ms gives "1s". Zero or a negative value gives
        // "0s".
        long seconds = (Math.max(0L, ms) + 999L) / 1000L;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        // Seconds are dropped from one hour on: 3599000 ms gives "59m 59s", and 3600000 gives "1h
        // 0m".
        if (minutes < 60) return minutes + "m " + seconds % 60 + "s";
        return minutes / 60 + "h " + minutes % 60 + "m";
    }

    /** Replaces each {key} of vars, then {player} when there is a player, and colours the text. */
    public static String replace(String text, Player player, Map<String, String> vars) {
        // Null becomes "" rather than null.
        if (text == null) return "";
        String result = text;
        // vars must not be null. They are replaced before {player}, so a "player" entry in vars
        // takes precedence.
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        if (player != null) {
            result = result.replace("{player}", player.getName());
        }
        // Colouring comes last, so colour codes inside inserted values are converted too.
        return TextUtils.colorize(result);
    }

    public static String apply(String text, Player player) {
        return replace(text, player, Collections.<String, String>emptyMap());
    }
}
