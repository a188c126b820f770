package com.calvelin.quests.bounty;

/** Audience of bounty announcements. */
public enum AnnouncementScope {

    /** Every online player. */
    SERVER,

    /** Players in the origin player's world within the configured radius. */
    NEARBY,

    /** Only the origin player. */
    TARGET
}
