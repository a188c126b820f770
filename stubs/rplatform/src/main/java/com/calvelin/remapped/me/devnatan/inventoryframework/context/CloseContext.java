// Stand-in for the inventory framework's CloseContext (relocated).
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import org.jetbrains.annotations.NotNull;

/** The context of a view that was closed. */
public final class CloseContext extends IFContext {

    /** Creates the close context of {@code session}. */
    public CloseContext(@NotNull final ViewSession session) {
        super(session);
    }
}
