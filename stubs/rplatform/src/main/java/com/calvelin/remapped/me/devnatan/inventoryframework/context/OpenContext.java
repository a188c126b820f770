// Stand-in for the inventory framework's OpenContext (relocated): configures a view as it opens.
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.NotNull;

/** The context of a view being opened: title, size and layout are set here before the inventory exists. */
public final class OpenContext extends IFContext {

    /** Creates the open context of {@code session}. */
    public OpenContext(@NotNull final ViewSession session) {
        super(session);
    }

    /** Sets the inventory title. */
    public void title(@NotNull final Component title) {
        this.session.title = title;
    }

    /** Sets the number of rows (1 to 6). */
    public void rows(final int rows) {
        this.session.rows = Math.clamp(rows, 1, 6);
    }

    /** Sets the layout: one string of up to nine characters per row; also sets the rows. */
    public void layout(@NotNull final String... layout) {
        this.session.layout = layout.clone();
        rows(layout.length);
    }
}
