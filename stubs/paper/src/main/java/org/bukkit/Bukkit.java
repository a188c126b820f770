// Stand-in for Paper's org.bukkit.Bukkit facade: static calls forwarded to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Static access to the running {@link Server}. */
public final class Bukkit {
    /**
     * The server can be replaced or cleared at any time here; Bukkit's setServer throws once a
     * server is set.
     */
    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server. */
    public static Server getServer() { return server; }

    /** Sets the running server (the stand-in host replaces it per start). */
    public static void setServer(@Nullable final Server newServer) { server = newServer; }

    /** Online player by id, or null. */
    public static @Nullable Player getPlayer(@NotNull final UUID id) { return server.getPlayer(id); }

    /** All online players. */
    public static @NotNull Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    /** A known or unknown offline player. */
    public static @NotNull OfflinePlayer getOfflinePlayer(@NotNull final UUID id) { return server.getOfflinePlayer(id); }

    /** The Bukkit scheduler. */
    public static @NotNull BukkitScheduler getScheduler() { return server.getScheduler(); }

    /** The plugin manager. */
    public static @NotNull PluginManager getPluginManager() { return server.getPluginManager(); }

    /** Whether the caller runs on the main thread. */
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    /** Creates an inventory with a title. */
    public static @NotNull Inventory createInventory(@Nullable final InventoryHolder holder, final int size, @NotNull final Component title) {
        return server.createInventory(holder, size, title);
    }

    /** Minecraft version, e.g. {@code 1.21.4}. */
    public static @NotNull String getMinecraftVersion() { return server.getMinecraftVersion(); }

    /** Bukkit version, e.g. {@code 1.21.4-R0.1-SNAPSHOT}. */
    public static @NotNull String getBukkitVersion() { return server.getBukkitVersion(); }

    /** World by name, or null. */
    public static @Nullable World getWorld(@NotNull final String name) { return server.getWorld(name); }

    /** All worlds, the default first. */
    public static @NotNull List<World> getWorlds() { return server.getWorlds(); }

    /** Iterates all recipes. */
    public static @NotNull Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }

    /** The crafting recipe matching a 3x3 grid, or null. */
    public static @Nullable Recipe getCraftingRecipe(@NotNull final ItemStack[] grid, @NotNull final World world) {
        return server.getCraftingRecipe(grid, world);
    }
}
