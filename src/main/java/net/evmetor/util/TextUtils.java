/*
 * Colors chat text and sends action bars and titles by locating, through reflection, whatever APIs
 * the running server offers. Class loading runs four loaders in turn: a hex color method, the
 * Spigot action-bar path, Bukkit's five-argument sendTitle, and version-specific server packet
 * classes. Each loader leaves its fields null when a lookup fails. sendActionBar and sendTitle
 * first try the API path, which returns false when unavailable or failing, and only then build raw
 * packets; reflection errors in either path are swallowed. colorize either converts or removes
 * &#RRGGBB codes, depending on whether hex support was found, and runLater wraps the Bukkit
 * scheduler.
 */
package net.evmetor.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * General-purpose text & scheduling utilities for EvmeTor.
 *
 * Provides:
 * - Modern hex & legacy color support
 * - Runtime safe ActionBar support (Spigot + NMS fallback)
 * - Runtime safe Title support (Modern + NMS fallback)
 * - Scheduler helper
 */
public final class TextUtils {


    /**
     * Private constructor to prevent instantiation.
     * This is a static utility class.
     */
    private TextUtils() {
        // Throwing also stops creation through reflection, not just through ordinary calls.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /* ========================================================= 
       NMS / VERSION CACHE
       ========================================================= */

    /**
     * NMS package version (1_8_R3, 1_12_R1, etc) or null if it cannot be determined.
     */
    private static final String NMS_VERSION = getNmsVersion();


    /* ========================================================= 
       HEX COLOR SUPPORT
       ========================================================= */

    private static Method BUNGEE_CHATCOLOR_OF;


    /* ========================================================= 
       ACTION BAR / TITLE SUPPORT
       ========================================================= */

    private static Method SPIGOT_METHOD;
    private static Method SPIGOT_SEND_MESSAGE;

    private static Class<?> BUNGEE_CHAT_MESSAGE_TYPE;
    /**
     * Holds the enum constant passed as the message type on the Spigot action-bar path; stays null
     * if the enum has fewer than three constants.
     */
    private static Object BUNGEE_GAME_INFO;
    private static Constructor<?> BUNGEE_TEXT_COMPONENT_CTOR;

    /**
     * Null when Player has no five-argument sendTitle, which sends titles down the packet path.
     */
    private static Method PLAYER_SEND_TITLE_MODERN;

    private static Class<?> CRAFT_PLAYER_CLASS;
    private static Method CRAFT_GET_HANDLE;

    /**
     * Used as the parameter type when looking up sendPacket on the player connection.
     */
    private static Class<?> NMS_PACKET;
    private static Class<?> NMS_ICHAT_BASE;
    private static Class<?> NMS_CHAT_SERIALIZER;
    private static Method NMS_CHAT_SERIALIZER_A;
    private static Class<?> NMS_PACKET_PLAY_OUT_CHAT;


    /* ========================================================= 
       NMS PACKET SUPPORT
       ========================================================= */

    private static Constructor<?> NMS_PACKET_CHAT_BYTE;
    private static Constructor<?> NMS_PACKET_CHAT_INT;

    private static Class<?> NMS_PACKET_PLAY_OUT_TITLE;
    private static Class<?> NMS_ENUM_TITLE_ACTION;
    private static Constructor<?> NMS_TITLE_TIMES_CTOR;
    private static Constructor<?> NMS_TITLE_TEXT_CTOR;
    /**
     * Not filled during class initialization; the first packet send looks it up and caches it for
     * both action bars and titles.
     */
    private static Method NMS_SEND_PACKET;

    static {

        // Static initializers run in textual order, so NMS_VERSION is already computed when
        // tryInitNmsPackets reads it. Each loader catches its own errors, so one failure does not
        // stop the others.
        tryInitHex();
        tryInitSpigotActionbar();
        tryInitModernTitle();
        tryInitNmsPackets();
    }


    /* ========================================================= 
       COLORIZE
       ========================================================= */

    /**
     * Apply modern hex & legacy & color codes.
     */
    public static String colorize(String text) {

        // Null or empty input returns "" rather than null.
        if (text == null || text.isEmpty()) {
            return "";
        }

        String result = text;

        // With hex support, &#RRGGBB codes become real colors; without it they are removed so they
        // do not show as raw text.
        if (BUNGEE_CHATCOLOR_OF != null) {
            result = applyHex(result);
        }
        else {
            result = stripHex(result);
        }

        // Legacy & codes such as &a are converted last, after the hex pass.
        return ChatColor.translateAlternateColorCodes('&', result);
    }


    /* ========================================================= 
       SCHEDULER
       ========================================================= */

    public static void runLater(
            JavaPlugin plugin,
            long delay,
            Runnable task
    ) {

        // A null plugin or task is ignored without any error.
        if (plugin == null || task == null) {
            return;
        }

        // A zero or negative delay runs the task at once, on the calling thread, instead of
        // scheduling it.
        if (delay <= 0) {
            task.run();
            return;
        }

        // Bukkit measures the delay in server ticks.
        Bukkit.getScheduler()
              .runTaskLater(plugin, task, delay);
    }


    /* ========================================================= 
       ACTION BAR (MODERN + NMS)
       ========================================================= */

    public static void sendActionBar(Player player, String message) {

        if (player == null) {
            return;
        }

        // A null message is sent as empty text.
        String coloured = colorize(message == null ? "" : message);


        /* -------- Modern Spigot API -------- */

        if (sendSpigotActionbar(player, coloured)) {
            // Returning here keeps the packet path from sending a second copy.
            return;
        }


        /* -------- NMS Fallback -------- */

        sendNmsActionbar(player, coloured);
    }


    /* ========================================================= 
       TITLE (MODERN + NMS)
       ========================================================= */

    public static void sendTitle(
            Player player,
            String title,
            String subtitle,
            int fadeIn,
            int stay,
            int fadeOut
    ) {

        if (player == null) {
            return;
        }

        // colorize returns "" for null or empty input, so both strings are non-null for the
        // isEmpty checks in sendNmsTitle.
        String t = colorize(title == null ? "" : title);
        String s = colorize(subtitle == null ? "" : subtitle);


        /* -------- Modern Bukkit API -------- */

        if (sendModernTitle(player, t, s, fadeIn, stay, fadeOut)) {
            return;
        }


        /* -------- NMS Fallback -------- */

        sendNmsTitle(player, t, s, fadeIn, stay, fadeOut);
    }


    /* ========================================================= 
       STRIP COLOR
       ========================================================= */

    public static String stripColor(String text) {

        // Unlike colorize, null or empty input is returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }

        // Colorizing first turns & codes into real color codes that stripColor can then remove;
        // for example, "&aHi" becomes "Hi".
        return ChatColor.stripColor(colorize(text));
    }


    /* ========================================================= 
       ACTION BAR IMPLEMENTATIONS
       ========================================================= */

    private static boolean sendSpigotActionbar(
            Player player,
            String message
    ) {

        // Returns false when any cached piece is missing or a call throws, so sendActionBar falls
        // back to packets.
        try {

            if (SPIGOT_METHOD == null
                    || SPIGOT_SEND_MESSAGE == null) {
                return false;
            }

            // A loader that fails partway leaves some fields set and later ones null, so all of
            // them are checked.
            if (BUNGEE_TEXT_COMPONENT_CTOR == null
                    || BUNGEE_CHAT_MESSAGE_TYPE == null
                    || BUNGEE_GAME_INFO == null) {
                return false;
            }

            Object spigot =
                    SPIGOT_METHOD.invoke(player);

            // The whole colorized string, color codes included, becomes the text of one
            // TextComponent.
            Object component =
                    BUNGEE_TEXT_COMPONENT_CTOR
                            .newInstance(message);

            // The method was looked up with BaseComponent as its parameter type; a TextComponent
            // is accepted as a subclass.
            SPIGOT_SEND_MESSAGE.invoke(
                    spigot,
                    BUNGEE_GAME_INFO,
                    component
            );

            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }


    private static boolean sendModernTitle(
            Player player,
            String title,
            String subtitle,
            int fadeIn,
            int stay,
            int fadeOut
    ) {

        try {

            if (PLAYER_SEND_TITLE_MODERN == null) {
                return false;
            }

            // The int arguments are boxed for invoke.
            PLAYER_SEND_TITLE_MODERN.invoke(
                    player,
                    title,
                    subtitle,
                    fadeIn,
                    stay,
                    fadeOut
            );

            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Builds a raw chat packet: CraftPlayer, then its server handle, then the playerConnection
     * field, then a JSON component, then the packet, then sendPacket. Every failure along the
     * chain is swallowed, so no action bar is shown and nothing is reported.
     */
    private static void sendNmsActionbar(
            Player player,
            String message
    ) {

        try {

            if (!isNmsReady()) {
                return;
            }

            // Throws ClassCastException for a Player that is not a CraftPlayer; the catch below
            // absorbs it.
            Object craftPlayer =
                    CRAFT_PLAYER_CLASS.cast(player);

            Object entityPlayer =
                    CRAFT_GET_HANDLE.invoke(craftPlayer);

            // The public field is looked up by name on each call.
            Object connection =
                    entityPlayer.getClass()
                            .getField("playerConnection")
                            .get(entityPlayer);

            if (connection == null) {
                return;
            }

            // Wraps the text as a JSON object for the serializer. For example, He said "hi"
            // becomes {"text":"He said \"hi\""}.
            Object cbc =
                    NMS_CHAT_SERIALIZER_A.invoke(
                            null,
                            "{\"text\":\""
                                    + escapeJson(message)
                                    + "\"}"
                    );

            Object packet;

            // The byte constructor is preferred; the int one is used only when the byte form was
            // not found. With neither, nothing is sent.
            if (NMS_PACKET_CHAT_BYTE != null) {

                packet =
                        NMS_PACKET_CHAT_BYTE.newInstance(
                                cbc,
                                (byte) 2
                        );
            }
            else if (NMS_PACKET_CHAT_INT != null) {

                packet =
                        NMS_PACKET_CHAT_INT.newInstance(
                                cbc,
                                2
                        );
            }
            else {
                return;
            }

            Method send =
                    NMS_SEND_PACKET;

            // The lookup uses the connection's runtime class and is stored in the static field, so
            // later sends, titles included, reuse it.
            if (send == null) {

                send =
                        connection.getClass()
                                .getMethod(
                                        "sendPacket",
                                        NMS_PACKET
                                );

                NMS_SEND_PACKET = send;
            }

            send.invoke(connection, packet);
        }
        catch (Throwable ignored) {
        }
    }


    /**
     * Follows the same CraftPlayer-to-connection chain as sendNmsActionbar, but also needs the
     * title packet class, its action enum, and both title constructors.
     */
    private static void sendNmsTitle(
            Player player,
            String title,
            String subtitle,
            int fadeIn,
            int stay,
            int fadeOut
    ) {

        try {

            if (!isNmsReady()) {
                return;
            }

            if (NMS_PACKET_PLAY_OUT_TITLE == null
                    || NMS_ENUM_TITLE_ACTION == null) {
                return;
            }

            if (NMS_TITLE_TIMES_CTOR == null
                    || NMS_TITLE_TEXT_CTOR == null) {
                return;
            }

            Object craftPlayer =
                    CRAFT_PLAYER_CLASS.cast(player);

            Object entityPlayer =
                    CRAFT_GET_HANDLE.invoke(craftPlayer);

            Object connection =
                    entityPlayer.getClass()
                            .getField("playerConnection")
                            .get(entityPlayer);

            if (connection == null) {
                return;
            }

            // Enum.valueOf throws if the enum lacks one of these names; the catch below then drops
            // the whole title.
            Object times =
                    Enum.valueOf(
                            (Class<Enum>) NMS_ENUM_TITLE_ACTION,
                            "TIMES"
                    );

            Object action =
                    Enum.valueOf(
                            (Class<Enum>) NMS_ENUM_TITLE_ACTION,
                            "TITLE"
                    );

            Object subAction =
                    Enum.valueOf(
                            (Class<Enum>) NMS_ENUM_TITLE_ACTION,
                            "SUBTITLE"
                    );


            // The timing packet carries no text, so null is passed for the component argument.
            Object timesPacket =
                    NMS_TITLE_TIMES_CTOR.newInstance(
                            times,
                            null,
                            fadeIn,
                            stay,
                            fadeOut
                    );

            Object cbcTitle =
                    NMS_CHAT_SERIALIZER_A.invoke(
                            null,
                            "{\"text\":\""
                                    + escapeJson(title)
                                    + "\"}"
                    );

            Object cbcSub =
                    NMS_CHAT_SERIALIZER_A.invoke(
                            null,
                            "{\"text\":\""
                                    + escapeJson(subtitle)
                                    + "\"}"
                    );


            Object titlePacket =
                    NMS_TITLE_TEXT_CTOR.newInstance(
                            action,
                            cbcTitle
                    );

            Object subPacket =
                    NMS_TITLE_TEXT_CTOR.newInstance(
                            subAction,
                            cbcSub
                    );

            Method send =
                    NMS_SEND_PACKET;

            if (send == null) {

                send =
                        connection.getClass()
                                .getMethod(
                                        "sendPacket",
                                        NMS_PACKET
                                );

                NMS_SEND_PACKET = send;
            }


            // The timing packet is always sent, even when both title and subtitle are empty.
            send.invoke(connection, timesPacket);

            // The title and subtitle packets are built in any case but sent only when their text
            // is non-empty.
            if (!title.isEmpty()) {
                send.invoke(connection, titlePacket);
            }

            if (!subtitle.isEmpty()) {
                send.invoke(connection, subPacket);
            }
        }
        catch (Throwable ignored) {
        }
    }


    /**
     * tryInitNmsPackets assigns these in order and stops at the first failure, so the later fields
     * are null whenever an earlier lookup failed.
     */
    private static boolean isNmsReady() {

        return NMS_VERSION != null
                && CRAFT_PLAYER_CLASS != null
                && CRAFT_GET_HANDLE != null
                && NMS_PACKET != null
                && NMS_CHAT_SERIALIZER_A != null;
    }


    /* ========================================================= 
       HEX HELPERS
       ========================================================= */

    private static void tryInitHex() {

        // On a server without net.md_5.bungee.api.ChatColor.of(String), the method stays null and
        // colorize removes hex codes instead of converting them.
        try {

            Class<?> clazz =
                    Class.forName(
                            "net.md_5.bungee.api.ChatColor"
                    );

            BUNGEE_CHATCOLOR_OF =
                    clazz.getMethod(
                            "of",
                            String.class
                    );
        }
        catch (Throwable ignored) {
            BUNGEE_CHATCOLOR_OF = null;
        }
    }


    /**
     * Scans for each "&#" followed by six hex digits. For example, "&#FF0000Hi" has "FF0000"
     * replaced by the string form of ChatColor.of("#FF0000"), leaving that color followed by "Hi".
     */
    private static String applyHex(String text) {

        if (text == null || text.isEmpty()) {
            return "";
        }

        String result = text;

        int i = 0;

        while ((i = result.indexOf("&#", i)) != -1) {

            // Fewer than six characters remain after "&#". For example, "ab&#FFF" has length 7 and
            // i is 2, so 10 > 7 ends the scan.
            if (i + 8 > result.length()) {
                break;
            }

            String hex =
                    result.substring(
                            i + 2,
                            i + 8
                    );

            if (!isValidHex(hex)) {
                // An invalid sequence such as "&#ZZ0000" is left in the text, and the scan moves
                // past its "&#".
                i += 2;
                continue;
            }

            String replacement;

            try {

                Object color =
                        BUNGEE_CHATCOLOR_OF.invoke(
                                null,
                                "#" + hex
                        );

                replacement =
                        color == null
                                ? ""
                                : color.toString();
            }
            catch (Throwable ignored) {

                i += 2;
                continue;
            }

            result =
                    result.substring(
                            0,
                            i
                    )
                            + replacement
                            + result.substring(
                            i + 8
                    );

            // Skipping past the inserted text keeps the scan from reading its own output.
            i += replacement.length();
        }

        return result;
    }


    /**
     * Removes every valid &#RRGGBB code completely; for example, "&#00FF00Go" becomes "Go".
     * Invalid or truncated sequences stay.
     */
    private static String stripHex(String text) {

        if (text == null || text.isEmpty()) {
            return "";
        }

        String result = text;

        int i = 0;

        while ((i = result.indexOf("&#", i)) != -1) {

            if (i + 8 > result.length()) {
                break;
            }

            String hex =
                    result.substring(
                            i + 2,
                            i + 8
                    );

            if (!isValidHex(hex)) {
                i += 2;
                continue;
            }

            /*
             * The index stays in place: the removed characters
             * shift the rest of the text to the left.
             */
            result =
                    result.substring(
                            0,
                            i
                    )
                            + result.substring(
                            i + 8
                    );
        }

        return result;
    }


    /**
     * Accepts exactly six ASCII hex digits, in either case.
     */
    private static boolean isValidHex(String hex) {

        if (hex == null || hex.length() != 6) {
            return false;
        }

        for (int i = 0; i < 6; i++) {

            char c = hex.charAt(i);

            boolean valid =
                    (c >= '0' && c <= '9')
                            || (c >= 'a' && c <= 'f')
                            || (c >= 'A' && c <= 'F');

            if (!valid) {
                return false;
            }
        }

        return true;
    }


    /* ========================================================= 
       LOADERS
       ========================================================= */

    private static void tryInitSpigotActionbar() {

        // Fields are set one at a time, so a failure leaves the earlier ones set and the later
        // ones null.
        try {

            SPIGOT_METHOD =
                    Player.class.getMethod(
                            "spigot"
                    );

            BUNGEE_CHAT_MESSAGE_TYPE =
                    Class.forName(
                            "net.md_5.bungee.api.ChatMessageType"
                    );

            Object[] values =
                    BUNGEE_CHAT_MESSAGE_TYPE
                            .getEnumConstants();

            // Takes the third constant of ChatMessageType only when the enum has at least three.
            if (values != null
                    && values.length >= 3) {

                BUNGEE_GAME_INFO =
                        values[2];
            }

            Class<?> componentClass =
                    Class.forName(
                            "net.md_5.bungee.api.chat.BaseComponent"
                    );

            Class<?> textClass =
                    Class.forName(
                            "net.md_5.bungee.api.chat.TextComponent"
                    );

            BUNGEE_TEXT_COMPONENT_CTOR =
                    textClass.getConstructor(
                            String.class
                    );

            // Builds the name of Player's nested Spigot class, "org.bukkit.entity.Player$Spigot".
            Class<?> spigotProxy =
                    Class.forName(
                            Player.class.getName()
                                    + "$Spigot"
                    );

            SPIGOT_SEND_MESSAGE =
                    spigotProxy.getMethod(
                            "sendMessage",
                            BUNGEE_CHAT_MESSAGE_TYPE,
                            componentClass
                    );
        }
        catch (Throwable ignored) {
        }
    }


    /**
     * If the five-argument sendTitle is missing, the field stays null and titles go through
     * packets.
     */
    private static void tryInitModernTitle() {

        try {

            PLAYER_SEND_TITLE_MODERN =
                    Player.class.getMethod(
                            "sendTitle",
                            String.class,
                            String.class,
                            int.class,
                            int.class,
                            int.class
                    );
        }
        catch (Throwable ignored) {
        }
    }


    private static void tryInitNmsPackets() {

        try {

            if (NMS_VERSION == null) {
                return;
            }


            // Class names are built from the version segment. For example, "v1_8_R3" gives
            // "org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer".
            CRAFT_PLAYER_CLASS =
                    Class.forName(
                            "org.bukkit.craftbukkit."
                                    + NMS_VERSION
                                    + ".entity.CraftPlayer"
                    );

            CRAFT_GET_HANDLE =
                    CRAFT_PLAYER_CLASS.getMethod(
                            "getHandle"
                    );


            NMS_PACKET =
                    Class.forName(
                            "net.minecraft.server."
                                    + NMS_VERSION
                                    + ".Packet"
                    );

            NMS_ICHAT_BASE =
                    Class.forName(
                            "net.minecraft.server."
                                    + NMS_VERSION
                                    + ".IChatBaseComponent"
                    );

            NMS_CHAT_SERIALIZER =
                    Class.forName(
                            "net.minecraft.server."
                                    + NMS_VERSION
                                    + ".IChatBaseComponent$ChatSerializer"
                    );

            NMS_CHAT_SERIALIZER_A =
                    NMS_CHAT_SERIALIZER.getMethod(
                            "a",
                            String.class
                    );


            NMS_PACKET_PLAY_OUT_CHAT =
                    Class.forName(
                            "net.minecraft.server."
                                    + NMS_VERSION
                                    + ".PacketPlayOutChat"
                    );

            // Each chat packet constructor is tried in its own block, so missing one does not keep
            // the other from loading.
            try {

                NMS_PACKET_CHAT_BYTE =
                        NMS_PACKET_PLAY_OUT_CHAT
                                .getConstructor(
                                        NMS_ICHAT_BASE,
                                        byte.class
                                );
            }
            catch (Throwable ignored) {
            }

            try {

                NMS_PACKET_CHAT_INT =
                        NMS_PACKET_PLAY_OUT_CHAT
                                .getConstructor(
                                        NMS_ICHAT_BASE,
                                        int.class
                                );
            }
            catch (Throwable ignored) {
            }


            // Title classes are loaded in their own block, so their absence still leaves the
            // action-bar packet fields usable.
            try {

                NMS_PACKET_PLAY_OUT_TITLE =
                        Class.forName(
                                "net.minecraft.server."
                                        + NMS_VERSION
                                        + ".PacketPlayOutTitle"
                        );

                NMS_ENUM_TITLE_ACTION =
                        Class.forName(
                                "net.minecraft.server."
                                        + NMS_VERSION
                                        + ".PacketPlayOutTitle$EnumTitleAction"
                        );

                NMS_TITLE_TIMES_CTOR =
                        NMS_PACKET_PLAY_OUT_TITLE
                                .getConstructor(
                                        NMS_ENUM_TITLE_ACTION,
                                        NMS_ICHAT_BASE,
                                        int.class,
                                        int.class,
                                        int.class
                                );

                NMS_TITLE_TEXT_CTOR =
                        NMS_PACKET_PLAY_OUT_TITLE
                                .getConstructor(
                                        NMS_ENUM_TITLE_ACTION,
                                        NMS_ICHAT_BASE
                                );
            }
            catch (Throwable ignored) {
            }
        }
        catch (Throwable ignored) {
        }
    }


    /* ========================================================= 
       UTIL
       ========================================================= */

    private static String getNmsVersion() {

        // Takes the fourth dot-separated part of the server's package name. For example,
        // "org.bukkit.craftbukkit.v1_8_R3" gives "v1_8_R3".
        try {

            String packageName =
                    Bukkit.getServer()
                            .getClass()
                            .getPackage()
                            .getName();

            return packageName.split("\\.")[3];
        }
        catch (Throwable ignored) {
            // A package with fewer than four parts, or no server yet, ends here, and the whole
            // packet path is disabled.
            return null;
        }
    }


    private static String escapeJson(String s) {

        if (s == null || s.isEmpty()) {
            return "";
        }

        // Backslashes are escaped before quotes; in the reverse order the backslash added before a
        // quote would be doubled, so a"b would become a\\"b instead of a\"b.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

}
