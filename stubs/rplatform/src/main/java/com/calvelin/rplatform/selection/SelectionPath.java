// Stand-in for the maker's platform library: a path to a selection node.
package com.calvelin.rplatform.selection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Child indices from the root of a requirement or reward tree to a node; the root is the empty path.
 *
 * @param segments child index at each depth
 */
public record SelectionPath(@NotNull List<Integer> segments) {

    /** Copies the segments. */
    public SelectionPath {
        segments = List.copyOf(segments);
    }

    /**
     * Returns the path of a child of this node.
     *
     * @param index child index
     * @return the longer path
     */
    public @NotNull SelectionPath child(final int index) {
        final List<Integer> longer = new ArrayList<>(segments);
        longer.add(index);
        return new SelectionPath(longer);
    }
}
