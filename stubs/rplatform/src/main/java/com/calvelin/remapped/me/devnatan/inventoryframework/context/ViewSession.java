// Stand-in for the inventory framework's per-viewer view state (relocated framework).
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import com.calvelin.remapped.me.devnatan.inventoryframework.View;
import com.calvelin.remapped.me.devnatan.inventoryframework.ViewFrame;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One player's open view: its configuration, inventory and slot click handlers. Framework internal. */
public final class ViewSession {

    private final ViewFrame frame;
    private final View view;
    private final Player player;
    private final Map<String, ?> initialData;
    private final Map<Integer, Consumer<SlotClickContext>> handlers = new HashMap<>();
    Component title = Component.empty();
    int rows = 3;
    String[] layout = new String[0];
    private @Nullable Inventory inventory;

    /** Creates the state of {@code view} opened for {@code player}. */
    public ViewSession(@NotNull final ViewFrame frame, @NotNull final View view, @NotNull final Player player,
                       @NotNull final Map<String, ?> initialData) {
        this.frame = frame;
        this.view = view;
        this.player = player;
        this.initialData = initialData;
    }

    /** The frame that opened the view. */
    public @NotNull ViewFrame frame() { return this.frame; }

    /** The view. */
    public @NotNull View view() { return this.view; }

    /** The viewer. */
    public @NotNull Player player() { return this.player; }

    /** The data the view was opened with. */
    public @NotNull Map<String, ?> initialData() { return this.initialData; }

    /** The title configured on open. */
    public @NotNull Component title() { return this.title; }

    /** The number of rows configured on open. */
    public int rows() { return this.rows; }

    /** The inventory shown, once created. */
    public @Nullable Inventory inventory() { return this.inventory; }

    /** Sets the inventory shown. */
    public void attach(@NotNull final Inventory inventory) { this.inventory = inventory; }

    /** The click handler of {@code slot}, if any. */
    public @Nullable Consumer<SlotClickContext> handler(final int slot) { return this.handlers.get(slot); }

    void handle(final int slot, @NotNull final Consumer<SlotClickContext> handler) { this.handlers.put(slot, handler); }
}
