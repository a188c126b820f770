// Stand-in for the maker's platform library: resolves requirement trees with choices.
package com.calvelin.rplatform.requirement;

import com.calvelin.rplatform.requirement.impl.ChoiceRequirement;
import com.calvelin.rplatform.requirement.impl.CompositeRequirement;
import com.calvelin.rplatform.selection.SelectionKind;
import com.calvelin.rplatform.selection.SelectionNode;
import com.calvelin.rplatform.selection.SelectionPath;
import com.calvelin.rplatform.selection.SelectionPlan;
import com.calvelin.rplatform.selection.SelectionSpec;
import com.calvelin.rplatform.selection.SelectionValidationException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves requirement trees: composites pass paths through to nested choices, each
 * {@link ChoiceRequirement} is one selection node whose candidates are its children met now, and
 * choices nested in a choice count only under its picked children.
 */
public final class RequirementService {

    /**
     * Resolves a tree, evaluating its own leaves.
     *
     * @param player the player
     * @param requirement the tree
     * @param plan picked options
     * @return met-ness, progress and the reachable choices
     * @throws SelectionValidationException when the plan picks a missing or ineligible option
     */
    public @NotNull RequirementResolution resolve(
        final @NotNull Player player,
        final @NotNull AbstractRequirement requirement,
        final @NotNull SelectionPlan plan
    ) {
        return resolve(player, requirement, plan, requirement);
    }

    /**
     * Resolves a tree whose structure comes from {@code requirement} and whose met-ness comes from
     * {@code evaluated}, a tree of the same shape (e.g. with leaves bound to fetched values).
     *
     * @param player the player
     * @param requirement the tree giving the structure
     * @param plan picked options
     * @param evaluated same-shaped tree whose leaves are evaluated
     * @return met-ness, progress and the reachable choices
     * @throws SelectionValidationException when the plan picks a missing or ineligible option
     */
    public @NotNull RequirementResolution resolve(
        final @NotNull Player player,
        final @NotNull AbstractRequirement requirement,
        final @NotNull SelectionPlan plan,
        final @NotNull AbstractRequirement evaluated
    ) {
        final List<SelectionNode> nodes = new ArrayList<>();
        final Outcome outcome = walk(player, requirement, evaluated, new SelectionPath(List.of()), plan, nodes);
        final SelectionSpec spec = new SelectionSpec(nodes);
        plan.requireWithin(spec);
        return new RequirementResolution(outcome.met(), outcome.progress(), spec);
    }

    /** Evaluates one node; adds reachable choice nodes to {@code nodes} unless it is null. */
    private static @NotNull Outcome walk(
        final @NotNull Player player,
        final @NotNull AbstractRequirement structure,
        final @NotNull AbstractRequirement evaluated,
        final @NotNull SelectionPath path,
        final @NotNull SelectionPlan plan,
        final @Nullable List<SelectionNode> nodes
    ) {
        if (structure instanceof CompositeRequirement composite) {
            final List<AbstractRequirement> children = composite.children();
            final List<AbstractRequirement> evaluatedChildren = ((CompositeRequirement) evaluated).children();
            final List<Outcome> outcomes = new ArrayList<>();
            for (int index = 0; index < children.size(); index++) {
                outcomes.add(walk(player, children.get(index), evaluatedChildren.get(index), path.child(index), plan, nodes));
            }
            final int needed = switch (composite.mode()) {
                case ALL -> children.size();
                case ANY -> 1;
                case MINIMUM -> composite.minimum();
            };
            final long met = outcomes.stream().filter(Outcome::met).count();
            return new Outcome(met >= needed, progress(outcomes, needed));
        }
        if (structure instanceof ChoiceRequirement choice) {
            return choose(player, choice, (ChoiceRequirement) evaluated, path, plan, nodes);
        }
        return new Outcome(evaluated.isMet(player), Math.clamp(evaluated.calculateProgress(player), 0.0D, 1.0D));
    }

    private static @NotNull Outcome choose(
        final @NotNull Player player,
        final @NotNull ChoiceRequirement choice,
        final @NotNull ChoiceRequirement evaluated,
        final @NotNull SelectionPath path,
        final @NotNull SelectionPlan plan,
        final @Nullable List<SelectionNode> nodes
    ) {
        final List<AbstractRequirement> children = choice.children();
        final Set<Integer> selected = plan.selectedAt(path);
        for (final int index : selected) {
            if (index < 0 || index >= children.size()) {
                throw new SelectionValidationException("No option " + index + " at " + path);
            }
        }
        final int required = choice.requiredCount();
        if (choice.isMutuallyExclusive() && selected.size() > required) {
            throw new SelectionValidationException("Choose no more than " + required + " options at " + path);
        }
        // The node goes before its nested choices; only picked children lead to nested nodes.
        final int position = nodes == null ? 0 : nodes.size();
        final Set<Integer> candidates = new LinkedHashSet<>();
        final List<Outcome> picked = new ArrayList<>();
        for (int index = 0; index < children.size(); index++) {
            final boolean pick = selected.contains(index);
            final Outcome outcome = walk(player, children.get(index), evaluated.children().get(index),
                path.child(index), plan, pick ? nodes : null);
            if (outcome.met()) {
                candidates.add(index);
            } else if (pick) {
                throw new SelectionValidationException("Option " + index + " at " + path + " is not eligible");
            }
            if (pick) {
                picked.add(outcome);
            }
        }
        if (nodes != null) {
            nodes.add(position, new SelectionNode(path, SelectionKind.REQUIREMENT_CHOICE, required, candidates, selected));
        }
        // Every pick is met here. A complete choice is met when exactly `required` picks are met;
        // an open one while enough eligible options remain to complete it.
        final boolean met = selected.size() >= required
            ? selected.size() == required
            : candidates.size() >= required;
        return new Outcome(met, progress(picked, required));
    }

    /** Mean of the best {@code needed} child progresses. */
    private static double progress(final @NotNull List<Outcome> outcomes, final int needed) {
        if (needed <= 0) {
            return 1.0D;
        }
        return outcomes.stream().map(Outcome::progress).sorted(Comparator.reverseOrder()).limit(needed)
            .mapToDouble(Double::doubleValue).sum() / needed;
    }

    private record Outcome(boolean met, double progress) {
    }
}
