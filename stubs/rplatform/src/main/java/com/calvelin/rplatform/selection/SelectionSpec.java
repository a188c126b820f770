// Stand-in for the maker's platform library: the choices of a resolved tree.
package com.calvelin.rplatform.selection;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The choice nodes reachable under a plan, parents before their nested choices.
 *
 * @param nodes reachable choice nodes
 */
public record SelectionSpec(@NotNull List<SelectionNode> nodes) {

    private static final SelectionSpec EMPTY = new SelectionSpec(List.of());

    /** Copies the nodes. */
    public SelectionSpec {
        nodes = List.copyOf(nodes);
    }

    /**
     * Returns the spec without choices.
     *
     * @return empty spec
     */
    public static @NotNull SelectionSpec empty() {
        return EMPTY;
    }

    /**
     * Tells whether some node has fewer picks than it requires.
     *
     * @return true while a choice is still open
     */
    public boolean requiresSelection() {
        return nodes.stream().anyMatch(node -> node.selected().size() < node.requiredSelections());
    }
}
