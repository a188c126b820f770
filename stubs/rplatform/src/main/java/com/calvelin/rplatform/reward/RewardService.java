// Stand-in for the maker's platform library: resolves and grants reward trees with choices.
package com.calvelin.rplatform.reward;

import com.calvelin.rplatform.reward.impl.ChoiceReward;
import com.calvelin.rplatform.reward.impl.CompositeReward;
import com.calvelin.rplatform.selection.SelectionKind;
import com.calvelin.rplatform.selection.SelectionNode;
import com.calvelin.rplatform.selection.SelectionPath;
import com.calvelin.rplatform.selection.SelectionPlan;
import com.calvelin.rplatform.selection.SelectionSpec;
import com.calvelin.rplatform.selection.SelectionValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves reward trees: a {@link CompositeReward} grants all children, a {@link ChoiceReward} is one
 * selection node (every child a candidate) that grants its picked children.
 */
public final class RewardService {

    /**
     * Returns the choices reachable under a plan.
     *
     * @param reward the tree
     * @param plan picked options
     * @return the reachable choices
     * @throws SelectionValidationException when the plan picks a missing option or too many
     */
    public @NotNull SelectionSpec selectionSpec(final @NotNull AbstractReward reward, final @NotNull SelectionPlan plan) {
        return resolve(reward, plan, new ArrayList<>());
    }

    /**
     * Grants every leaf the plan reaches; nothing is granted while a choice is open.
     *
     * @param player the receiver
     * @param reward the tree
     * @param plan picked options
     * @return future of true when every granted leaf succeeded, false when a choice is open;
     *     fails with {@link SelectionValidationException} for an invalid plan
     */
    public @NotNull CompletableFuture<Boolean> grant(
        final @NotNull Player player,
        final @NotNull AbstractReward reward,
        final @NotNull SelectionPlan plan
    ) {
        final List<AbstractReward> leaves = new ArrayList<>();
        try {
            if (resolve(reward, plan, leaves).requiresSelection()) {
                return CompletableFuture.completedFuture(false);
            }
        } catch (final SelectionValidationException invalid) {
            return CompletableFuture.failedFuture(invalid);
        }
        final List<CompletableFuture<Boolean>> grants = leaves.stream().map(leaf -> leaf.grant(player)).toList();
        return CompletableFuture.allOf(grants.toArray(CompletableFuture[]::new))
            .thenApply(ignored -> grants.stream().allMatch(CompletableFuture::join));
    }

    private static @NotNull SelectionSpec resolve(
        final @NotNull AbstractReward reward,
        final @NotNull SelectionPlan plan,
        final @NotNull List<AbstractReward> leaves
    ) {
        final List<SelectionNode> nodes = new ArrayList<>();
        walk(reward, new SelectionPath(List.of()), plan, nodes, leaves);
        final SelectionSpec spec = new SelectionSpec(nodes);
        plan.requireWithin(spec);
        return spec;
    }

    private static void walk(
        final @NotNull AbstractReward reward,
        final @NotNull SelectionPath path,
        final @NotNull SelectionPlan plan,
        final @NotNull List<SelectionNode> nodes,
        final @NotNull List<AbstractReward> leaves
    ) {
        if (reward instanceof CompositeReward composite) {
            for (int index = 0; index < composite.children().size(); index++) {
                walk(composite.children().get(index), path.child(index), plan, nodes, leaves);
            }
            return;
        }
        if (!(reward instanceof ChoiceReward choice)) {
            leaves.add(reward);
            return;
        }
        final int size = choice.children().size();
        final Set<Integer> selected = plan.selectedAt(path);
        for (final int index : selected) {
            if (index < 0 || index >= size) {
                throw new SelectionValidationException("No option " + index + " at " + path);
            }
        }
        if (selected.size() > choice.requiredCount()) {
            throw new SelectionValidationException("Choose no more than " + choice.requiredCount() + " options at " + path);
        }
        final Set<Integer> candidates = IntStream.range(0, size).boxed().collect(Collectors.toSet());
        nodes.add(new SelectionNode(path, SelectionKind.REWARD_CHOICE, choice.requiredCount(), candidates, selected));
        for (int index = 0; index < size; index++) {
            if (selected.contains(index)) {
                walk(choice.children().get(index), path.child(index), plan, nodes, leaves);
            }
        }
    }
}
