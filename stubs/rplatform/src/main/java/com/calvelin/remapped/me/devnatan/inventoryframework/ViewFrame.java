// Stand-in for the inventory framework's ViewFrame (relocated): opens views and routes their events.
package com.calvelin.remapped.me.devnatan.inventoryframework;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.ViewSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Opens views as real inventories and routes their clicks and closes; one instance of each view added with
 * {@link #with} serves all viewers.
 */
public final class ViewFrame implements Listener {

    private final Plugin plugin;
    private final Map<Class<? extends View>, View> views = new ConcurrentHashMap<>();
    private final Map<UUID, ViewSession> open = new ConcurrentHashMap<>();

    private ViewFrame(@NotNull final Plugin plugin) {
        this.plugin = plugin;
    }

    /** A frame for {@code plugin}. */
    public static @NotNull ViewFrame create(@NotNull final Plugin plugin) {
        return new ViewFrame(plugin);
    }

    /** Adds view instances. */
    public @NotNull ViewFrame with(@NotNull final View... added) {
        for (final View view : added) {
            this.views.put(view.getClass(), view);
        }
        return this;
    }

    /** Registers the frame's listener with the plug-in manager. */
    public @NotNull ViewFrame register() {
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
        return this;
    }

    /** Opens the view of {@code type} for {@code player} with {@code initialData} (main thread). */
    public void open(@NotNull final Class<? extends View> type, @NotNull final Player player,
                     @NotNull final Map<String, ?> initialData) {
        final View view = this.views.get(type);
        final ViewSession session = new ViewSession(this, view, player, Map.copyOf(initialData));
        final OpenContext context = new OpenContext(session);
        view.onConfigure(context);
        final Inventory inventory = Bukkit.createInventory(null, session.rows() * 9, session.title());
        session.attach(inventory);
        player.openInventory(inventory);
        this.open.put(player.getUniqueId(), session);
        view.onOpen(context);
        if (player.getOpenInventory().getTopInventory() == inventory) {
            view.onFirstRender(new RenderContext(session));
        }
    }

    /** Cancels clicks on views that ask for it and runs the clicked slot's handler. */
    @EventHandler
    public void onClick(@NotNull final InventoryClickEvent event) {
        final ViewSession session = this.open.get(event.getWhoClicked().getUniqueId());
        if (session == null || session.inventory() != event.getView().getTopInventory()) {
            return;
        }
        if (session.view().cancelOnClick()) {
            event.setCancelled(true);
        }
        final Consumer<SlotClickContext> handler = session.handler(event.getRawSlot());
        if (handler != null) {
            handler.accept(new SlotClickContext(session));
        }
    }

    /** Ends the viewer's view when its inventory closes. */
    @EventHandler
    public void onClose(@NotNull final InventoryCloseEvent event) {
        final ViewSession session = this.open.get(event.getPlayer().getUniqueId());
        if (session != null && session.inventory() == event.getInventory()
                && this.open.remove(event.getPlayer().getUniqueId(), session)) {
            session.view().onClose(new CloseContext(session));
        }
    }
}
