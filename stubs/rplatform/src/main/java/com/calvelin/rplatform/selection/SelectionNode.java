// Stand-in for the maker's platform library: one choice in a resolved tree.
package com.calvelin.rplatform.selection;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A choice node of a requirement or reward tree.
 *
 * @param path node path
 * @param kind requirement or reward choice
 * @param requiredSelections how many options the choice takes
 * @param candidates options that may be picked now
 * @param selected options picked by the plan
 */
public record SelectionNode(
    @NotNull SelectionPath path,
    @NotNull SelectionKind kind,
    int requiredSelections,
    @NotNull Set<Integer> candidates,
    @NotNull Set<Integer> selected
) {

    /** Copies the sets. */
    public SelectionNode {
        candidates = Set.copyOf(candidates);
        selected = Set.copyOf(selected);
    }
}
