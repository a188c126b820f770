// Stand-in for the maker's platform library: a reward made of several others.
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.calvelin.rplatform.reward.RewardService;
import com.calvelin.rplatform.selection.SelectionPlan;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Grants all of its children. */
public class CompositeReward extends AbstractReward {

    private final List<AbstractReward> children;

    /**
     * Creates the composite.
     *
     * @param children child rewards
     */
    public CompositeReward(final @NotNull List<? extends AbstractReward> children) {
        this.children = List.copyOf(children);
    }

    /** @return child rewards */
    public @NotNull List<AbstractReward> children() {
        return children;
    }

    /** Grants without picks; false when a nested choice is left open. */
    @Override
    public @NotNull CompletableFuture<Boolean> grant(final @NotNull Player player) {
        return new RewardService().grant(player, this, SelectionPlan.empty());
    }
}
