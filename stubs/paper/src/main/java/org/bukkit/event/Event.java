// Stand-in for Paper's org.bukkit.event.Event.
package org.bukkit.event;

import org.jetbrains.annotations.NotNull;

/** An event fired through the plugin manager. */
public abstract class Event {
    private final boolean async;

    /** A synchronous event. */
    protected Event() {
        this(false);
    }

    /** An event that is fired off the main thread when {@code isAsync}. */
    protected Event(final boolean isAsync) {
        this.async = isAsync;
    }

    /** Whether fired off the main thread. */
    public final boolean isAsynchronous() { return async; }

    /** The simple class name. */
    public @NotNull String getEventName() { return getClass().getSimpleName(); }

    /** The event type's handler list. */
    public abstract @NotNull HandlerList getHandlers();
}
