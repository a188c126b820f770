// Stand-in for the maker's platform library: the options a player picked.
package com.calvelin.rplatform.selection;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Picked option indices per selection node.
 *
 * @param selections picked child indices by node path
 */
public record SelectionPlan(@NotNull Map<SelectionPath, Set<Integer>> selections) {

    private static final SelectionPlan EMPTY = new SelectionPlan(Map.of());

    /** Copies the map and its sets. */
    public SelectionPlan {
        selections = selections.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> Set.copyOf(entry.getValue())));
    }

    /**
     * Returns the plan that picks nothing.
     *
     * @return empty plan
     */
    public static @NotNull SelectionPlan empty() {
        return EMPTY;
    }

    /**
     * Returns the options picked at a node.
     *
     * @param path node path
     * @return picked indices, empty when none
     */
    public @NotNull Set<Integer> selectedAt(final @NotNull SelectionPath path) {
        return selections.getOrDefault(path, Set.of());
    }

    /**
     * Rejects picks at paths that are not nodes of the given spec.
     *
     * @param spec the nodes reachable under this plan
     * @throws SelectionValidationException when a pick lies outside the spec
     */
    public void requireWithin(final @NotNull SelectionSpec spec) {
        for (final Map.Entry<SelectionPath, Set<Integer>> entry : selections.entrySet()) {
            if (!entry.getValue().isEmpty()
                && spec.nodes().stream().noneMatch(node -> node.path().equals(entry.getKey()))) {
                throw new SelectionValidationException("Unknown selection path " + entry.getKey());
            }
        }
    }
}
