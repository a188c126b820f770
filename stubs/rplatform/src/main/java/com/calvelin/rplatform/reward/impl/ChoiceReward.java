// Stand-in for the maker's platform library: a reward where the player picks options.
package com.calvelin.rplatform.reward.impl;

import com.calvelin.rplatform.reward.AbstractReward;
import com.calvelin.rplatform.reward.RewardService;
import com.calvelin.rplatform.selection.SelectionPlan;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** One selection node: grants the {@code requiredCount} picked children. */
public class ChoiceReward extends AbstractReward {

    private final List<AbstractReward> children;
    private final int requiredCount;

    /**
     * Creates the choice.
     *
     * @param children the options
     * @param requiredCount how many options are picked
     */
    public ChoiceReward(final @NotNull List<? extends AbstractReward> children, final int requiredCount) {
        this.children = List.copyOf(children);
        this.requiredCount = requiredCount;
    }

    /** @return the options */
    public @NotNull List<AbstractReward> children() {
        return children;
    }

    /** @return how many options are picked */
    public int requiredCount() {
        return requiredCount;
    }

    /** Grants without picks: true only for a choice of zero options, else false and nothing granted. */
    @Override
    public @NotNull CompletableFuture<Boolean> grant(final @NotNull Player player) {
        return new RewardService().grant(player, this, SelectionPlan.empty());
    }
}
