// Stand-in for RPlatform's MutableContainerView: a free container whose clicks the plug-in handles.
package com.calvelin.rplatform.view;

import com.calvelin.remapped.me.devnatan.inventoryframework.View;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.state.State;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/**
 * A view drawn by the {@link Session} passed as initial data {@code "session"}. Clicks are not cancelled:
 * the plug-in's own listener decides what they do.
 */
public class MutableContainerView extends View {

    private final State<Session> session = initialState("session");

    @Override
    public void onConfigure(@NotNull final OpenContext open) {
        open.rows(this.session.get(open).size());
        open.title(this.session.get(open).title());
    }

    @Override
    public void onFirstRender(@NotNull final RenderContext render) {
        this.session.get(render).render(render.getInventory());
    }

    @Override
    protected boolean cancelOnClick() {
        return false;
    }

    /** What one open container shows. */
    public interface Session {

        /** Number of rows. */
        int size();

        /** Inventory title. */
        @NotNull Component title();

        /** Fills the freshly shown inventory. */
        void render(@NotNull Inventory inventory);
    }
}
