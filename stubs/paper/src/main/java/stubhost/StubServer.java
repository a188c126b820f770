// Stand-in for the Paper server: an in-memory host with a ticking main thread, for tests and the launcher.
package stubhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/** The in-memory server. */
public final class StubServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private final StubScheduler scheduler = new StubScheduler();
    private final StubPluginManager pluginManager = new StubPluginManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Recipe> recipes = new LinkedHashMap<>();
    private final BlockingQueue<Runnable> immediate = new LinkedBlockingQueue<>();
    private final AtomicInteger syncCount = new AtomicInteger();
    private final Object tickLock = new Object();
    private final Console console = new Console();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile boolean echo;
    private long ticks;

    private StubServer() {
        worlds.put("world", new StubWorld(this, "world"));
    }

    /** Starts a fresh server (shutting down a previous stub server) and makes it {@link Bukkit}'s. */
    public static @NotNull StubServer start() {
        if (Bukkit.getServer() instanceof StubServer old) old.shutdown();
        final StubServer server = new StubServer();
        Bukkit.setServer(server);
        server.mainThread.setDaemon(true);
        server.mainThread.start();
        return server;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next = Math.max(next + TICK_NANOS, System.nanoTime());
            try {
                for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                    final Runnable r = immediate.poll(wait, TimeUnit.NANOSECONDS);
                    if (r != null) r.run();
                }
            } catch (final InterruptedException e) {
                return;
            }
            scheduler.tick();
            synchronized (tickLock) {
                ticks++;
                tickLock.notifyAll();
            }
        }
    }

    /** Disables the plug-ins, then stops the main thread and the async pool. */
    public void shutdown() {
        if (!running) return;
        callSync(() -> {
            for (final Plugin plugin : pluginManager.plugins().reversed()) pluginManager.disablePlugin(plugin);
            return null;
        });
        running = false;
        mainThread.interrupt();
        try {
            mainThread.join(5000);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
    }

    /** Prints what players and the console receive to stdout (the launcher). */
    public void echo(final boolean value) { echo = value; }

    void deliver(@NotNull final CommandSender to, @NotNull final List<String> inbox, @NotNull final String text) {
        inbox.add(text);
        if (echo) System.out.println("[" + to.getName() + "] " + text);
    }

    /** The scheduler implementation. */
    @NotNull StubScheduler scheduler() { return scheduler; }

    /* ----- test helpers ----- */

    /** Runs the call on the main thread (directly when already on it), waits, and rethrows its failure. */
    public <T> T callSync(@NotNull final Callable<T> call) {
        if (isPrimaryThread()) {
            try {
                return call.call();
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) throw new IllegalStateException("Server is stopped");
        final FutureTask<T> task = new FutureTask<>(call);
        immediate.add(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (final ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (final InterruptedException | TimeoutException e) {
            throw new IllegalStateException("Main thread did not run the call", e);
        }
    }

    /** Fires the event on the main thread and returns it. */
    public <E extends Event> @NotNull E fire(@NotNull final E event) {
        return callSync(() -> {
            pluginManager.callEvent(event);
            return event;
        });
    }

    /** Waits until {@code n} more ticks have passed (not from the main thread). */
    public void awaitTicks(final int n) {
        if (isPrimaryThread()) throw new IllegalStateException("awaitTicks on the main thread");
        synchronized (tickLock) {
            final long target = ticks + n;
            while (ticks < target && running) {
                try {
                    tickLock.wait(1000);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Logs a player in (the same object again after a quit) in "world" at 0,64,0, firing PlayerJoinEvent. */
    public @NotNull StubPlayer addPlayer(@NotNull final String name) {
        return callSync(() -> {
            final StubPlayer known = players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
            final StubPlayer player = known != null ? known : new StubPlayer(this, name, new Location(getWorld("world"), 0, 64, 0));
            if (player.isOnline()) throw new IllegalStateException(name + " is already online");
            players.put(player.getUniqueId(), player);
            player.setOnline(true);
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /** Logs a player out: closes the view, fires PlayerQuitEvent, then the player goes offline. */
    public void removePlayer(@NotNull final Player player) {
        callSync(() -> {
            final StubPlayer p = (StubPlayer) player;
            p.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(p));
            p.setOnline(false);
            return null;
        });
    }

    /** Loads the plug-in named by {@code plugin.yml} on the classpath with the data folder and enables it. */
    public @NotNull JavaPlugin loadPlugin(@NotNull final File dataFolder) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
            final Map<String, Object> description = new Yaml().load(in);
            final JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
            return loadPlugin(plugin, String.valueOf(description.get("name")), dataFolder);
        } catch (final IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plugin", e);
        }
    }

    /** Loads a plug-in instance under the name with the data folder and enables it on the main thread. */
    public <P extends JavaPlugin> @NotNull P loadPlugin(@NotNull final P plugin, @NotNull final String name, @NotNull final File dataFolder) {
        dataFolder.mkdirs();
        plugin.init(this, name, dataFolder);
        pluginManager.add(plugin);
        callSync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (final RuntimeException | Error e) {
                pluginManager.disablePlugin(plugin);
                throw e;
            }
            return null;
        });
        return plugin;
    }

    /** Disables the plug-in on the main thread (handlers and tasks removed). */
    public void disablePlugin(@NotNull final Plugin plugin) {
        callSync(() -> {
            pluginManager.disablePlugin(plugin);
            return null;
        });
    }

    /** Paper's Brigadier rebuild (counted). */
    public void syncCommands() { syncCount.incrementAndGet(); }

    /** How often {@link #syncCommands()} ran. */
    public int syncCount() { return syncCount.get(); }

    /* ----- Server ----- */

    @Override public @NotNull String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    @Override public @NotNull String getMinecraftVersion() { return "1.21.4"; }

    @Override public @Nullable Player getPlayer(@NotNull final UUID id) {
        final StubPlayer p = players.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    @Override public @Nullable Player getPlayerExact(@NotNull final String name) {
        return players.values().stream().filter(p -> p.isOnline() && p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public @NotNull Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StubPlayer::isOnline).toList();
    }

    @Override public @NotNull OfflinePlayer getOfflinePlayer(@NotNull final UUID id) {
        final StubPlayer p = players.get(id);
        return p != null ? p : new Unknown(id);
    }

    /** A player never seen on this server. */
    private record Unknown(@NotNull UUID getUniqueId) implements OfflinePlayer {
        @Override public @Nullable String getName() { return null; }

        @Override public boolean isOnline() { return false; }
    }

    @Override public @NotNull StubScheduler getScheduler() { return scheduler; }

    @Override public @NotNull StubPluginManager getPluginManager() { return pluginManager; }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override public @NotNull Inventory createInventory(@Nullable final InventoryHolder holder, final int size, @NotNull final Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StubInventory(size, holder, title);
    }

    @Override public @Nullable World getWorld(@NotNull final String name) { return worlds.get(name); }

    @Override public @NotNull List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    @Override public @NotNull ConsoleCommandSender getConsoleSender() { return console; }

    @Override public boolean dispatchCommand(@NotNull final CommandSender sender, @NotNull final String line) {
        return commandMap.dispatch(sender, line);
    }

    @Override public @NotNull SimpleCommandMap getCommandMap() { return commandMap; }

    @Override public @NotNull GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    @Override public @NotNull AsyncScheduler getAsyncScheduler() { return scheduler; }

    @Override public synchronized boolean addRecipe(@NotNull final Recipe recipe) {
        // Only shaped and shapeless recipes fit here: any other Recipe fails the cast with
        // ClassCastException, while Paper also accepts furnace, smithing and other recipe types.
        final String key = recipe instanceof ShapedRecipe s ? s.getKey().toString() : ((ShapelessRecipe) recipe).getKey().toString();
        return recipes.putIfAbsent(key, recipe) == null;
    }

    @Override public synchronized @NotNull Iterator<Recipe> recipeIterator() { return List.copyOf(recipes.values()).iterator(); }

    @Override public synchronized @Nullable Recipe getCraftingRecipe(@NotNull final ItemStack[] grid, @NotNull final World world) {
        if (grid.length != 9) throw new IllegalArgumentException("Must be 9 items");
        for (final Recipe recipe : recipes.values()) {
            if (recipe instanceof ShapedRecipe s && (shapedMatch(s, grid, false) || shapedMatch(s, grid, true))) return recipe;
            if (recipe instanceof ShapelessRecipe s && shapelessMatch(s.getChoiceList(), listOf(grid), 0)) return recipe;
        }
        return null;
    }

    private static boolean empty(final ItemStack item) { return item == null || item.isEmpty(); }

    private static List<ItemStack> listOf(final ItemStack[] grid) {
        final List<ItemStack> items = new ArrayList<>();
        for (final ItemStack item : grid) if (!empty(item)) items.add(item);
        return items;
    }

    /** Shaped: the shape (mirrored when asked) at some offset, every other cell empty. */
    private static boolean shapedMatch(final ShapedRecipe recipe, final ItemStack[] grid, final boolean mirror) {
        final String[] shape = recipe.getShape();
        final Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        final int rows = shape.length;
        final int cols = shape[0].length();
        for (int oy = 0; oy + rows <= 3; oy++) {
            offsets:
            for (int ox = 0; ox + cols <= 3; ox++) {
                for (int i = 0; i < 9; i++) {
                    final int y = i / 3 - oy;
                    final int x = i % 3 - ox;
                    final boolean inside = y >= 0 && y < rows && x >= 0 && x < cols;
                    final RecipeChoice choice = inside ? choices.get(shape[y].charAt(mirror ? cols - 1 - x : x)) : null;
                    if (choice == null ? !empty(grid[i]) : empty(grid[i]) || !choice.test(grid[i])) continue offsets;
                }
                return true;
            }
        }
        return false;
    }

    /** Shapeless: each ingredient takes a distinct item, nothing left over. */
    private static boolean shapelessMatch(final List<RecipeChoice> choices, final List<ItemStack> items, final int index) {
        if (index == choices.size()) return items.isEmpty();
        for (int i = 0; i < items.size(); i++) {
            if (choices.get(index).test(items.get(i))) {
                final List<ItemStack> rest = new ArrayList<>(items);
                rest.remove(i);
                if (shapelessMatch(choices, rest, index + 1)) return true;
            }
        }
        return false;
    }

    /** The server console. */
    private final class Console implements ConsoleCommandSender {
        private final List<String> inbox = new CopyOnWriteArrayList<>();

        @Override public void sendMessage(@NotNull final Component message) {
            deliver(this, inbox, PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override public @NotNull String getName() { return "CONSOLE"; }

        @Override public boolean hasPermission(@NotNull final String permission) { return true; }

        @Override public boolean isOp() { return true; }

        @Override public void setOp(final boolean value) {
            throw new UnsupportedOperationException("Cannot change operator status of server console");
        }
    }
}
