package com.calvelin.quests.bounty;

/** Who is paid when a bountied player dies. */
public enum ClaimMode {

    /** The killer takes the whole amount. */
    LAST_HIT,

    /** The hunter with the most tracked damage takes the whole amount, else the killer. */
    MOST_DAMAGE,

    /** The amount is split by tracked damage share. */
    SPLIT_BY_DAMAGE
}
