// Stand-in for the maker's platform library: a resolved requirement tree.
package com.calvelin.rplatform.requirement;

import com.calvelin.rplatform.selection.SelectionSpec;

import org.jetbrains.annotations.NotNull;

/**
 * Result of resolving a requirement tree under a plan.
 *
 * @param met whether the tree is met (open choices count as met while enough options are eligible)
 * @param progress progress from 0 to 1
 * @param selectionSpec the choices reachable under the plan
 */
public record RequirementResolution(boolean met, double progress, @NotNull SelectionSpec selectionSpec) {
}
