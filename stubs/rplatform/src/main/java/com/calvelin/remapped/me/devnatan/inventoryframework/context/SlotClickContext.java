// Stand-in for the inventory framework's SlotClickContext (relocated).
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import org.jetbrains.annotations.NotNull;

/** The context of a click on a view slot that has a handler. */
public final class SlotClickContext extends IFContext {

    /** Creates the click context of {@code session}. */
    public SlotClickContext(@NotNull final ViewSession session) {
        super(session);
    }
}
