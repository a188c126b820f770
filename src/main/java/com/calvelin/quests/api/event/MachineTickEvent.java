package com.calvelin.quests.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired on the main thread by the machine ticker whenever a machine's type interval
 * ({@code tick-interval-ticks}) passes. Cancelling it skips this machine's routine for the tick.
 */
public final class MachineTickEvent extends Event implements Cancellable {

    /**
     * Shared by every instance and returned by both the instance and static getters, as Bukkit
     * requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Snapshot snapshot;
    /**
     * Starts false. A listener that sets it makes the ticker skip this machine for the current
     * interval only.
     */
    private boolean cancelled;

    /**
     * Creates the event.
     *
     * @param snapshot the ticked machine
     */
    public MachineTickEvent(@NotNull final Snapshot snapshot) {
        // A synchronous event, so it is called on the main thread.
        this.snapshot = snapshot;
    }

    /** @return the ticked machine */
    public @NotNull Snapshot snapshot() {
        return this.snapshot;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return handlers of this event type */
    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Immutable view of the ticked machine.
     *
     * @param id machine row id
     */
    public record Snapshot(long id) {
    }
}
