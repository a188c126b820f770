// Stand-in for the inventory framework's IFContext (relocated): what every view context offers.
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import com.calvelin.remapped.me.devnatan.inventoryframework.View;

import java.util.Map;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** A context of one player's open view. */
public abstract class IFContext {

    /** The view state this context belongs to. */
    protected final ViewSession session;

    IFContext(@NotNull final ViewSession session) {
        this.session = session;
    }

    /** The viewer. */
    public @NotNull Player getPlayer() {
        return this.session.player();
    }

    /** The data the view was opened with. */
    public @NotNull Map<String, ?> getInitialData() {
        return this.session.initialData();
    }

    /** Closes the viewer's inventory. */
    public void closeForPlayer() {
        this.session.player().closeInventory();
    }

    /** Opens the view of {@code type} for the viewer with {@code initialData}. */
    public void openForPlayer(@NotNull final Class<? extends View> type, @NotNull final Map<String, ?> initialData) {
        this.session.frame().open(type, this.session.player(), initialData);
    }
}
