package net.evmetor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for parsing and handling command arguments with placeholders.
 *
 * Supports placeholders like:
 * - {arg0} - Full argument string as single string
 * - {arg1} - First argument
 * - {arg2} - Second argument
 * - {arg3} - Third argument
 * - ... up to {arg10}, and further if more arguments are given
 */
public class ArgumentParser {

    private final String[] args;
    private final Map<String, String> placeholders;

    /**
     * Creates an ArgumentParser with the given arguments array.
     */
    public ArgumentParser(String[] args) {
        // A null array is treated as no arguments.
        this.args = args != null ? args : new String[0];
        this.placeholders = buildPlaceholders();
    }

    /**
     * Builds the placeholder map from arguments
     */
    private Map<String, String> buildPlaceholders() {
        // With args ["a","b"] the map holds {arg0}="a b", {arg1}="a", {arg2}="b" and {arg3} to
        // {arg10}="". Placeholders past the argument count and above 10 are absent and stay in the
        // text as written.
        Map<String, String> map = new HashMap<>();

        // {arg0} is the full arguments string as a single string
        if (args.length > 0) {
            StringBuilder fullArgs = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    fullArgs.append(" ");
                }
                fullArgs.append(args[i]);
            }
            map.put("{arg0}", fullArgs.toString());
        } else {
            map.put("{arg0}", "");
        }

        // {arg1}, {arg2}, {arg3}, etc. for individual arguments
        for (int i = 0; i < args.length; i++) {
            String placeholder = "{arg" + (i + 1) + "}";
            // A null element becomes "" here but is written as "null" in {arg0}, since
            // StringBuilder.append writes null that way.
            map.put(placeholder, args[i] != null ? args[i] : "");
        }

        // Missing arguments up to {arg10} are replaced with an empty string
        for (int i = args.length; i < 10; i++) {
            String placeholder = "{arg" + (i + 1) + "}";
            map.put(placeholder, "");
        }

        return map;
    }

    /**
     * Replaces all argument placeholders in the given text.
     *
     * @param text The text containing placeholders like {arg0}, {arg1}, etc.
     * @return The text with all placeholders replaced with their values
     */
    public String replace(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        String result = text;
        // HashMap order is unspecified. A value that itself contains a placeholder may or may not
        // be replaced again.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Gets a specific argument by index.
     *
     * @param index The argument index (0-based)
     * @return The argument at the given index, or null if out of range
     */
    public String getArg(int index) {
        if (index >= 0 && index < args.length) {
            return args[index];
        }
        return null;
    }

    /**
     * Gets the number of arguments.
     *
     * @return The number of arguments
     */
    public int getArgCount() {
        return args.length;
    }

    /**
     * Gets all arguments as an array.
     *
     * @return The array of arguments
     */
    public String[] getArgs() {
        // This returns the internal array itself, so changes by the caller show through.
        return args;
    }

    /**
     * Gets the full arguments as a single string.
     *
     * @return The arguments joined by spaces
     */
    public String getFullArgs() {
        return placeholders.get("{arg0}");
    }

    /**
     * Checks if there are any arguments.
     *
     * @return true if arguments exist, false otherwise
     */
    public boolean hasArgs() {
        return args.length > 0;
    }

    /**
     * Gets all placeholder mappings.
     *
     * @return A map of placeholder to value
     */
    public Map<String, String> getPlaceholders() {
        // This returns a copy, so changes do not reach replace().
        return new HashMap<>(placeholders);
    }

    /**
     * Static factory method to create an ArgumentParser.
     *
     * @param args The command arguments
     * @return A new ArgumentParser instance
     */
    public static ArgumentParser parse(String[] args) {
        return new ArgumentParser(args);
    }

    /**
     * Static convenience method to parse and replace in one step.
     *
     * @param text The text with placeholders
     * @param args The command arguments
     * @return The text with placeholders replaced
     */
    public static String replacePlaceholders(String text, String[] args) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        ArgumentParser parser = new ArgumentParser(args);
        return parser.replace(text);
    }
}
