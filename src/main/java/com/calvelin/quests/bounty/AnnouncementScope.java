package com.calvelin.quests.bounty;

/** Audience of bounty announcements. */
public enum AnnouncementScope {

    /** Every online player. */
    SERVER,

    /** Players within the configured radius of the kill (for a claim) or of the origin player. */
    NEARBY,

    /** Only the origin player. */
    TARGET
}
