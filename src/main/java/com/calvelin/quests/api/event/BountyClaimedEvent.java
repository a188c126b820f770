package com.calvelin.quests.api.event;

import com.calvelin.quests.api.BountySnapshot;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired on the main thread after every payout of a bounty claim was delivered. */
public final class BountyClaimedEvent extends Event {

    /**
     * Bukkit reaches the handler list through the static getHandlerList, so both methods return
     * this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final BountySnapshot bounty;
    private final UUID hunter;

    /**
     * Creates the event.
     *
     * @param bounty claimed bounty
     * @param hunter first paid hunter
     */
    public BountyClaimedEvent(final @NotNull BountySnapshot bounty, final @NotNull UUID hunter) {
        // Event's no-argument constructor marks the event synchronous, so it must be constructed
        // and called on the main thread. With damage splitting, other hunters may also have been
        // paid.
        this.bounty = bounty;
        this.hunter = hunter;
    }

    /** @return the claimed bounty */
    public @NotNull BountySnapshot getBounty() {
        return this.bounty;
    }

    /** @return the first paid hunter */
    public @NotNull UUID getHunter() {
        return this.hunter;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return the handler list of this event type */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
