// Stand-in for Paper's org.bukkit.Server (only the members the project calls).
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The server. */
public interface Server {
    /** Bukkit version string. */
    @NotNull String getBukkitVersion();

    /** Minecraft version string. */
    @NotNull String getMinecraftVersion();

    /** Online player by id, or null. */
    @Nullable Player getPlayer(@NotNull UUID id);

    /** Online player by name, or null. */
    @Nullable Player getPlayerExact(@NotNull String name);

    /** All online players. */
    @NotNull Collection<? extends Player> getOnlinePlayers();

    /** Offline player by id. */
    @NotNull OfflinePlayer getOfflinePlayer(@NotNull UUID id);

    /** The Bukkit scheduler. */
    @NotNull BukkitScheduler getScheduler();

    /** The plugin manager. */
    @NotNull PluginManager getPluginManager();

    /** Whether the caller runs on the main thread. */
    boolean isPrimaryThread();

    /** Creates an inventory. */
    @NotNull Inventory createInventory(@Nullable InventoryHolder holder, int size, @NotNull Component title);

    /** World by name, or null. */
    @Nullable World getWorld(@NotNull String name);

    /** All worlds. */
    @NotNull List<World> getWorlds();

    /** The console. */
    @NotNull ConsoleCommandSender getConsoleSender();

    /** Dispatches a command line. */
    boolean dispatchCommand(@NotNull CommandSender sender, @NotNull String line);

    /** The command map (Paper API). */
    @NotNull CommandMap getCommandMap();

    /** Adds a recipe; false when its key is taken. */
    boolean addRecipe(@NotNull Recipe recipe);

    /** Iterates all recipes. */
    @NotNull Iterator<Recipe> recipeIterator();

    /** The crafting recipe matching a 3x3 grid (row-major), or null. */
    @Nullable Recipe getCraftingRecipe(@NotNull ItemStack[] grid, @NotNull World world);

    /** Paper's global region scheduler. */
    @NotNull GlobalRegionScheduler getGlobalRegionScheduler();

    /** Paper's async scheduler. */
    @NotNull AsyncScheduler getAsyncScheduler();
}
