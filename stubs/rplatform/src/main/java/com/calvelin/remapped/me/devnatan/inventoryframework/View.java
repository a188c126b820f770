// Stand-in for the inventory framework's View (relocated): one screen, shared by all its viewers.
package com.calvelin.remapped.me.devnatan.inventoryframework;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.state.State;

import org.jetbrains.annotations.NotNull;

/**
 * A screen. For each open the frame calls {@link #onConfigure}, creates and shows the inventory, calls
 * {@link #onOpen}, and, if the viewer still looks at it, {@link #onFirstRender}; {@link #onClose} follows
 * the close.
 */
public abstract class View {

    /** A state read from the initial data under {@code key}. */
    @SuppressWarnings("unchecked")
    protected final <T> @NotNull State<T> initialState(@NotNull final String key) {
        return context -> (T) context.getInitialData().get(key);
    }

    /** Sets title, rows and layout before the inventory is created. */
    public void onConfigure(@NotNull final OpenContext open) {
    }

    /** Called once the inventory is shown; closing the player's inventory here ends the view. */
    public void onOpen(@NotNull final OpenContext open) {
    }

    /** Draws the view. */
    public void onFirstRender(@NotNull final RenderContext render) {
    }

    /** Called after the viewer closed the view. */
    public void onClose(@NotNull final CloseContext close) {
    }

    /** Whether clicks while this view is open are cancelled (default true). */
    protected boolean cancelOnClick() {
        return true;
    }
}
