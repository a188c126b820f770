// Stand-in for the maker's platform library: a requirement made of several others.
package com.calvelin.rplatform.requirement.impl;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.RequirementService;
import com.calvelin.rplatform.selection.SelectionPlan;

import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Met when enough children are met for its mode; not a choice itself. */
public class CompositeRequirement extends AbstractRequirement {

    private final List<AbstractRequirement> children;
    private final Mode mode;
    private final int minimum;

    /**
     * Creates the composite.
     *
     * @param children child requirements
     * @param mode how many children must be met
     * @param minimum children needed in {@link Mode#MINIMUM}
     */
    public CompositeRequirement(final @NotNull List<? extends AbstractRequirement> children,
                                final @NotNull Mode mode, final int minimum) {
        this.children = List.copyOf(children);
        this.mode = mode;
        this.minimum = minimum;
    }

    /** @return child requirements */
    public @NotNull List<AbstractRequirement> children() {
        return children;
    }

    /** @return the mode */
    public @NotNull Mode mode() {
        return mode;
    }

    /** @return children needed in {@link Mode#MINIMUM} */
    public int minimum() {
        return minimum;
    }

    @Override
    public boolean isMet(final @NotNull Player player) {
        return new RequirementService().resolve(player, this, SelectionPlan.empty()).met();
    }

    /** How many children a composite needs. */
    public enum Mode {
        /** Every child. */
        ALL,
        /** At least one child. */
        ANY,
        /** At least {@code minimum} children. */
        MINIMUM
    }
}
