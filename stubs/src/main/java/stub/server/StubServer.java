/*
 * Runs plug-in jars against one object that acts as server, plug-in manager and scheduler, fed by
 * console lines from standard input and a 50 ms tick loop. What players and the console receive is
 * printed to the output stream rather than sent to clients.
 */
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in game server, not a real one: it loads the plug-in jars of plugins/, runs 20 ticks a
 * second, takes console lines from standard input and prints what each player and the console
 * receive. The README lists the lines it takes.
 */
public final class StubServer implements Server, PluginManager, BukkitScheduler {

    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";
    private static final Pattern TYPED = Pattern.compile("(\\S+):\\s+(/.*)");

    /** Read by plug-ins through reflection, as on a real server. */
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final File folder;
    private final PrintStream out;
    private final CommandSender console = new Console();
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final Map<String, StubWorld> worlds = new HashMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private long currentTick;
    private long taskCount;

    public StubServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    /** Starts in the working folder; a line "wait N" holds the lines after it for N ticks. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."), System.out);
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long resumeAt = 0;
        long next = System.nanoTime();
        while (true) {
            server.tick(1);
            while (server.currentTick >= resumeAt && !lines.isEmpty()) {
                String line = lines.poll();
                String text = line.strip();
                try {
                    if (text.equals("stop")) {
                        server.print("Stopping the server");
                        return;
                    } else if (text.startsWith("wait ")) {
                        resumeAt = server.currentTick + Long.parseLong(text.substring(5).trim());
                    } else {
                        server.handle(line);
                    }
                } catch (RuntimeException e) {
                    server.print("[console] Could not run '" + line + "': " + e);
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    void print(String line) {
        out.println(line);
        out.flush();
    }

    /** Loads every jar of plugins/ in a class loader of its own. */
    public void loadPlugins() throws IOException, ReflectiveOperationException {
        File dir = new File(folder, "plugins");
        dir.mkdirs();
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
        }
        print("Done: " + jars.length + " plug-in(s) loaded; type console lines");
    }

    /**
     * Loads the plug-in whose plugin.yml the loader serves: creates its main class, gives it the
     * data folder plugins/NAME, registers its commands as its own and enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration yml = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            yml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = yml.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.initialize(this, new PluginDescriptionFile(name), new File(folder, "plugins" + File.separator + name));
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        if (commands != null) {
            for (String label : commands.getKeys(false)) {
                PluginCommand command = newCommand(label, plugin);
                command.setAliases(commands.getStringList(label + ".aliases"));
                commandMap.register(name, command);
            }
        }
        print("Enabling " + name);
        // onLoad is never called here, while Bukkit calls it on each plug-in when loading it,
        // before onEnable.
        plugin.onEnable();
        return plugin;
    }

    private static PluginCommand newCommand(String label, Plugin owner) throws ReflectiveOperationException {
        Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        constructor.setAccessible(true);
        return constructor.newInstance(label, owner);
    }

    /** Runs one console line, as the README describes them. */
    public void handle(String line) {
        String text = line.strip();
        Matcher typed = TYPED.matcher(text);
        if (typed.matches()) {
            type(player(typed.group(1)), typed.group(2));
            return;
        }
        String[] words = text.split("\\s+");
        switch (words[0]) {
            case "join" -> {
                StubPlayer player = new StubPlayer(this, words[1], world("world"));
                players.put(words[1].toLowerCase(Locale.ROOT), player);
                print(words[1] + " joined");
            }
            case "quit" -> {
                players.remove(words[1].toLowerCase(Locale.ROOT)).online = false;
                print(words[1] + " left");
            }
            case "perm" -> player(words[1]).addPermission(words[2]);
            case "op" -> player(words[1]).op = true;
            case "world" -> player(words[1]).world = world(words[2]);
            case "gamemode" -> player(words[1]).gameMode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
            case "hand" -> player(words[1]).hand = Material.valueOf(words[2].toUpperCase(Locale.ROOT));
            case "give" -> player(words[1]).getInventory().addItem(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT))));
            case "tab" -> tab(player(words[1]), line.replaceFirst("^\\s*tab\\s+\\S+\\s+/?", ""));
            case "plugin" -> otherPlugin(words[1], Arrays.copyOfRange(words, 2, words.length));
            default -> {
                if (!text.isEmpty() && !dispatchCommand(console, text)) console.sendMessage(UNKNOWN_COMMAND);
            }
        }
    }

    /** The player types a command: the listeners see it first, then the command map runs it. */
    private void type(StubPlayer player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        for (EventListener listener : listeners) {
            if (event.isCancelled() && listener.handler.ignoreCancelled()) continue;
            try {
                listener.method.invoke(listener.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                Logger.getLogger("Server").severe("Could not pass event to " + listener.listener + ": " + cause);
            }
        }
        if (!event.isCancelled() && !dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage(UNKNOWN_COMMAND);
        }
    }

    private void tab(StubPlayer player, String typed) {
        String[] parts = typed.split(" ", -1);
        Command command = commandMap.getCommand(parts[0]);
        List<String> options = command == null ? List.of()
                : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[" + player.getName() + "] tab: " + String.join(", ", options));
    }

    /** A plug-in other than the loaded ones, whose commands answer who ran them, with the args. */
    private void otherPlugin(String name, String[] labels) {
        Plugin owner = () -> name;
        for (String label : labels) {
            try {
                PluginCommand command = newCommand(label, owner);
                command.setExecutor((sender, cmd, used, args) -> {
                    sender.sendMessage(name + " ran /" + label + (args.length > 0 ? " " + String.join(" ", args) : ""));
                    return true;
                });
                commandMap.register(name, command);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private StubPlayer player(String name) {
        StubPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private StubWorld world(String name) {
        return worlds.computeIfAbsent(name, n -> new StubWorld(this, n));
    }

    void show(World world, String kind, String text) {
        for (StubPlayer player : players.values()) {
            if (player.getWorld() == world) player.receive(kind, text);
        }
    }

    /** Advances the clock by that many ticks, running each task on its tick. */
    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            while (!tasks.isEmpty() && tasks.peek().due <= currentTick) {
                try {
                    tasks.poll().task.run();
                } catch (RuntimeException e) {
                    Logger.getLogger("Server").warning("A task threw " + e);
                }
            }
        }
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1L, delay), taskCount++, task));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != PlayerCommandPreprocessEvent.class) continue;
            method.setAccessible(true);
            listeners.add(new EventListener(listener, method, handler));
        }
        listeners.sort(Comparator.comparing(l -> l.handler.priority()));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public org.bukkit.entity.Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    private record EventListener(Listener listener, Method method, EventHandler handler) {}

    private record Task(long due, long order, Runnable task) implements Comparable<Task> {
        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }

    private final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
