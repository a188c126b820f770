// Stand-in for the maker's platform library: what a selection node chooses.
package com.calvelin.rplatform.selection;

/** Whether a node chooses requirement or reward options. */
public enum SelectionKind {
    /** Options of a choice requirement. */
    REQUIREMENT_CHOICE,
    /** Options of a choice reward. */
    REWARD_CHOICE
}
