// Stand-in for the inventory framework's State (relocated): a value read from a view's context.
package com.calvelin.remapped.me.devnatan.inventoryframework.state;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.IFContext;

import org.jetbrains.annotations.NotNull;

/** A value of one open view. */
@FunctionalInterface
public interface State<T> {

    /** The value in {@code context}. */
    T get(@NotNull IFContext context);
}
