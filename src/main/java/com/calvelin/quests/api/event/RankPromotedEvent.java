package com.calvelin.quests.api.event;

import com.calvelin.quests.api.RankPromotionSnapshot;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired on the main thread after a player reached a new rank; fired by the rank system, not by RDQ. */
public final class RankPromotedEvent extends Event {

    /**
     * The single handler list for this event type, returned by both getHandlers and
     * getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final RankPromotionSnapshot snapshot;

    /**
     * Creates the event.
     *
     * @param snapshot the promotion
     */
    public RankPromotedEvent(final @NotNull RankPromotionSnapshot snapshot) {
        // The no-argument Event constructor makes this synchronous, so it is called on the main
        // thread.
        this.snapshot = snapshot;
    }

    /** @return the promotion */
    public @NotNull RankPromotionSnapshot snapshot() {
        return this.snapshot;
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
