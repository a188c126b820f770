// Stand-in for the maker's platform library: a requirement where the player picks options.
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.RequirementService;
import com.calvelin.rplatform.selection.SelectionPlan;

import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * One selection node: met when exactly {@code requiredCount} picked children are met. When mutually
 * exclusive, a plan picking more than {@code requiredCount} options is invalid.
 */
public class ChoiceRequirement extends AbstractRequirement {

    private final List<AbstractRequirement> children;
    private final int requiredCount;
    private final boolean mutuallyExclusive;

    /**
     * Creates the choice.
     *
     * @param children the options
     * @param requiredCount how many options must be picked and met
     * @param mutuallyExclusive whether picking more than {@code requiredCount} is refused
     */
    public ChoiceRequirement(final @NotNull List<? extends AbstractRequirement> children,
                             final int requiredCount, final boolean mutuallyExclusive) {
        this.children = List.copyOf(children);
        this.requiredCount = requiredCount;
        this.mutuallyExclusive = mutuallyExclusive;
    }

    /** @return the options */
    public @NotNull List<AbstractRequirement> children() {
        return children;
    }

    /** @return how many options must be picked and met */
    public int requiredCount() {
        return requiredCount;
    }

    /** @return whether picking more than {@link #requiredCount()} is refused */
    public boolean isMutuallyExclusive() {
        return mutuallyExclusive;
    }

    /** Without a plan nothing is picked: met while enough options are eligible to complete the choice. */
    @Override
    public boolean isMet(final @NotNull Player player) {
        return new RequirementService().resolve(player, this, SelectionPlan.empty()).met();
    }
}
