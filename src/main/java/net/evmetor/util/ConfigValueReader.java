package net.evmetor.util;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Reads values from a configuration node that is either a ConfigurationSection or a plain Map, as
 * the items of a YAML list are. Any other node holds nothing.
 */
public final class ConfigValueReader {

    private ConfigValueReader() {}

    public static boolean has(Object node, String key) {
        if (node instanceof ConfigurationSection) return ((ConfigurationSection) node).contains(key);
        // containsKey counts a key that is present with a null value, so has can be true while get
        // returns null.
        return node instanceof Map && ((Map<?, ?>) node).containsKey(key);
    }

    public static Object get(Object node, String key) {
        if (node instanceof ConfigurationSection) return ((ConfigurationSection) node).get(key);
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    /** A number, or text holding one; anything else gives 0. */
    public static int asInt(Object value) {
        // The cast cuts toward zero, so "2.9" gives 2 and "-2.9" gives -2. Values past the int
        // range become Integer.MAX_VALUE or MIN_VALUE, and NaN becomes 0.
        return (int) asDouble(value);
    }

    public static double asDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            // The text is trimmed first, so " 1.5 " reads as 1.5.
            return value == null ? 0 : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Hands each item of a list, or a single string, to the consumer; null items are skipped. */
    public static void readStringList(Object value, Consumer<String> consumer) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // String.valueOf turns YAML numbers into text, so the list [1, 2] hands on "1" and
                // "2".
                if (item != null) consumer.accept(String.valueOf(item));
            }
        } else if (value instanceof String) {
            consumer.accept((String) value);
        }
    }
}
